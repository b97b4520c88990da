/*
 * Downloads one DownloadEntity from a URL into a ".tmp" file under the save path, then renames it
 * to the final name when the byte count checks out. run() drives the steps in order:
 * createTempFile() decides whether to resume from an existing temp file with an HTTP Range
 * request, prepareDownload() opens the connection and positions the file, readData() copies the
 * stream, and checkDownloadFile() chooses between downloadSuccess() and tmpFileError(). Socket
 * errors are retried up to mRetry times, and a main-thread Handler reports progress once a second
 * while the worker thread runs. Every outcome is reported through DownloadManager.sendMessage with
 * the task's listener.
 */
package com.dalmeto.logic.mgr.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 下载任务
 */
public class DownloadTask extends DownloadThread {

	private static final DalmeToLogger logger = DalmeToLoggerFactory
			.getDalmeToLogger(DownloadTask.class);
	private URL mDownloadURL;
	/** 下载路径 */
	private String mSavePath = "";
	/** 保存的文件名 */
	private String mSaveFileName = "";
	/** 文件大小 */
	private long mFileSize = 0;
	/** 若支持断点续传、记录开始进度 */
	private long mRange = 0;
	/** if support Breakpoint Resume Transmission?? */
	private boolean mIsSupported = true;
	/** 是否下载成功 */
	private boolean mIsSuccess = false;
	private RandomAccessFile mRndFile = null;
	private File mTmpFile = null;
	private HttpURLConnection mConn;
	private BufferedInputStream mBis = null;
	/**
	 * True when mConn is still the open Range connection from createTempFile; prepareDownload then
	 * reuses it instead of opening a plain connection from byte 0.
	 */
	private boolean mIsConnecting = false;
	/** 本次连接已下载的大小 */
	private int mDownloadedSize;
	/**
	 * 重试次数
	 */
	private int mRetry = 3;
	/**
	 * task id
	 */
	private String mTaskId = null;
	
	/**
	 * Runs on the main looper, so listener progress calls happen on the UI thread while run()
	 * works on this task's own thread; message 50000 reports and reschedules itself, and 50001
	 * drops any pending 50000.
	 */
	private Handler mProgressRefreshHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case 50000: {
					int progress = 0;
					long testSize = 0;
					if (0 != mFileSize) {
						// Progress counts resumed bytes too, e.g. mRange 4000 + mDownloadedSize
						// 1000 with mFileSize 10000 gives 50.
						progress = (int) ((mRange + mDownloadedSize) * 100 / mFileSize);
					} else {
						testSize = (mRange + mDownloadedSize);
					}
					if (null != mDownloadListener) {
						mDownloadListener.setProgress(mDownloadEntity, progress);
					}

					// With an unknown size (mFileSize 0) progress stays 0, so the refresh repeats
					// every second until run() stops it in its finally block.
					if (progress < 100) {
						sendEmptyMessageDelayed(50000, 1000);
					}

					if (0 != mFileSize) {
						logger.d(getName() + "; progress:  " + progress + "   %");
					} else {
						logger.d(getName() + "; progress:  " + testSize);
					}
					break;
				}
				case 50001: {
					this.removeMessages(50000);
					break;
				}
			}
		}
	};
	
	/** 内容id */
	private String mContentId;
	/**
	 * 下载任务监听器
	 */
	private IDownloadTaskListener mDownloadListener;
	/** 该线程对应的任务的状态 */
	private volatile int mDownloadState;
	
	private DownloadEntity mDownloadEntity;
	
	/**
	 * 下载资源
	 * @param entity
	 * @param downloadListener
	 * @param downloadURL
	 */
	public DownloadTask(DownloadEntity entity, IDownloadTaskListener downloadListener,URL downloadURL){
		// The same generateTaskId call, with the same content id and entity type, is made again
		// below to fill mTaskId.
		super(DownloadManager.getInstance().generateTaskId(entity.getmContentId(), entity.getEntityType()));
		this.mSavePath = entity.getmSavePath();
		this.mSaveFileName = entity.getSaveFileName();
		this.mFileSize = entity.getmFileSize();
		this.mContentId = entity.getmContentId();
		this.mDownloadURL = downloadURL;
		this.mDownloadListener =  downloadListener;
		this.mDownloadState = 40003;
		
		if(null == mSavePath || mSavePath.trim().length() == 0){
			mSavePath = DownloadConst.DOWNLOAD_PATH;
		}
		this.setPriority(entity.getmTaskPriority());
		this.mDownloadEntity = entity;
		// Overrides the field initializer; only a 206 reply in createTempFile turns resume support
		// back on.
		mIsSupported = false;
		this.mDownloadedSize = 0;
		this.mTaskId = DownloadManager.getInstance().generateTaskId(mContentId, getDownloadEntity().getEntityType());
	}

	/**
	 * 创建临时文件，方便于下载完重命名
	 * @throws Exception
	 */
	private void createTempFile() throws Exception {
		// 创建文件所在目录
		File fileDir = new File(mSavePath);
		if (!fileDir.exists()) {
			
			logger.i(getName() + "; create dir: " + mSavePath 
					+ ";  contentId: " + mContentId);
			boolean isSuccess = fileDir.mkdirs();
			// Another task may have made the same folder meanwhile: only a folder still missing fails.
			if (!isSuccess && !fileDir.isDirectory()) {
				logger.e(getName() + "; create dir fialed: " + mSavePath);
				throw new IOException("create dir fialed");
			}
		}
		// 创建临时文件
		String fileName = mSavePath + mSaveFileName + ".tmp";
		// Save path and file name are joined with no separator added, so mSavePath must already
		// end with one.
		mTmpFile = new File(fileName);
		/**
		 * 如果临时文件存在，则进行断点续传
		 * 如果临时文件不存在，则新建temp文件.
		 */
		boolean needDelete = false;
		if (!mTmpFile.exists()) {

			try {
				mTmpFile.createNewFile();
			} catch (IOException e) {
				logger.e(getName() + "; fail to create temp file:" + mTmpFile.getAbsolutePath(), e);
				throw new IOException("create temp file fialed");
			}
		
		} else {
			
			// 若文件存在
			mRange = mTmpFile.length();
			// The existing temp file's length is taken as the resume offset; a zero-length file is
			// kept and the download starts from byte 0.
			if(mRange > 0){
				
				logger.i(getName() + "; temp file size > 0" + " ,request the server to check broken transfer!");
				/**
				 * 如果header中有RANGE:bytes = xxx，表示要断点续传。
				 * http返回206 表示支持断点续传,其他返回码表示不支持断点续传。
				 * 
				 * 如果返回206。文件下载总大小=已经下载到本地的temp文件大小+这次连接返回的HttpURLConnection.getContentLength();
				 */
				mConn = (HttpURLConnection) mDownloadURL.openConnection();
				mConn.setConnectTimeout(10000);
				mConn.setReadTimeout(20000);

				// Asks the server for everything from byte mRange onward; a reply of 206 means
				// only that tail is sent.
				mConn.setRequestProperty("RANGE", "bytes=" + mRange + "-");
				int responseCode = mConn.getResponseCode();
				// Total size is the rest plus what is on disk, e.g. 4000 bytes local + content
				// length 6000 = 10000; an unknown length (-1) gives mRange - 1, which is below
				// mRange and leads to deletion.
				long remoteFileSize = mConn.getContentLength() + mRange;
				mIsConnecting = true;
				logger.i(getName() + ": http Response code:" + responseCode);
				// On 206 the connection is left open and mIsConnecting stays true, so
				// prepareDownload reads the tail from this same response.
				if ( HttpURLConnection.HTTP_PARTIAL == responseCode) {
					mIsSupported = true;
				} else {
					
					logger.i(getName() + "; temp file exist, but do not support broken transfer!");
					mIsSupported = false;
					needDelete = true;
					// Without 206 the server would resend the whole file, so the temp file is
					// dropped and a fresh connection is opened later.
					mConn.disconnect();
					mIsConnecting = false;
				}

				if (mIsSupported) {// 判断是否需要重新创建文件

					logger.i(getName() + ";  download temp file exists : " + fileName);
					logger.i(getName() + ";  temp file localFileSzie＝" + mRange + ";  remoteFileSize=" + remoteFileSize );
					
					if(remoteFileSize == this.mFileSize){
						logger.i(getName() + " remoteFileSize == this.mFileSize; " + this.mFileSize);
					}else{
						logger.i(getName() + " remoteFileSize ！= this.mFileSize"
								+ "; this.mFileSize:  " + this.mFileSize
								+ "; remoteFileSize:  " + remoteFileSize);
					}
					// Local bytes below the remote total resume normally; more local bytes than
					// the server has means the temp file cannot be part of this file.
					if (mRange < remoteFileSize) {

						logger.i(getName() + "; createTempFile() Breakpoint Resume Transmission, mRange=" + mRange);

					} else if ( mRange > remoteFileSize ) {
						/**
						 * tempFile > remoteFile, it's an exception, Delete the
						 * temp file
						 */
						needDelete = true;
					}

				}

				if (needDelete) {

					// The Range connection is closed on this path so prepareDownload opens a new
					// request without a Range header and writes from offset 0.
					mRange = 0;

					if (!mTmpFile.delete()) {
						logger.e(getName() + "; temp file exception! delete failed! mIsSupported: " + mIsSupported);
						throw new IOException("delete temp file fialed");
					} else if (mIsSupported) {

						mConn.disconnect();
						mIsConnecting = false;
						logger.d(getName() + "; temp file exception! Supporte Breakpoint Resume "
								+ "Transmission! delete success!(tempFile > remoteFile)");

					} else {

						logger.d(getName() + "; temp file exception! do not Supporte Breakpoint "
								+ "Resume Transmission! delete success!");
					}

					try {
						mTmpFile.createNewFile();
					} catch (IOException e) {
						logger.e(getName() + "; createTempFile() Fail to create temp file:" + mTmpFile.getAbsolutePath(), e);
						throw new IOException("create temp file fialed");
					}
				}
			} else {
				
				logger.i(getName() + "; temp file exists,but its size is 0,So do not create temp file again!");
			}
		}
	}
	
	/**
	 * 释放资源
	 */
	private void releaseResource() {
		if (null != mRndFile) {
			try {
				mRndFile.close();
			} catch (IOException e) {
				logger.e(getName() + "; rand access file close failed," + mTmpFile.getAbsolutePath(), e);
			}
		}
		if (null != mBis) {
			try {
				mBis.close();
			} catch (IOException e) {
				logger.e(getName() + "; buffer input stream close failed,", e);
			}
		}
		if (null != mConn) {
			mConn.disconnect();
		}
	}
	/**
	 * prepare to download files ,connect server socket,handle data stream.
	 * 
	 * @throws Exception
	 */
	private void prepareDownload() throws Exception {
		// 创建临时file文件,并且如果已经存在文件，进行与服务器大小比较，如果本地大小大于网络大小，下载时删除本地文件重新下载
		this.createTempFile();
		logger.i(getName() + "; mRange:" + mRange);
		// Opens a plain connection only when createTempFile did not leave a 206 Range connection
		// open.
		if (!mIsConnecting) {
			mConn = (HttpURLConnection) mDownloadURL.openConnection();
			mConn.setConnectTimeout(10000);
			mConn.setReadTimeout(20000);
		}
		logger.i(getName() + "; connected to server!");
		mRndFile = new RandomAccessFile(mTmpFile, "rw");
		// Seeking to the old length makes new bytes follow the ones already in the temp file
		// instead of overwriting them.
		if (mRange > 0) {
			mRndFile.seek(mRange);
		}
	}

	/**
	 * read the data from net and write to file.
	 * 
	 * @throws IOException
	 */
	private void readData() throws IOException {
		
		mBis = new BufferedInputStream(mConn.getInputStream());
		// mDownloadedSize counts only this connection's bytes; mRange holds what was on disk
		// before it.
		byte[] buffer = new byte[65535];
		int length = -1;

		logger.i(getName() + "; while begin!");
		while ( isCanDownload()) {

			length = mBis.read(buffer);
			// The second check keeps a chunk read after cancellation from being written to the
			// file.
			if (length > 0 && isCanDownload()) {
				try {
					mRndFile.write(buffer, 0, length);
					mDownloadedSize += length;
				} catch (IOException e) {
					logger.e(getName() + "; write file error!" , e);
					throw e;
				}
			}
			// A negative read count is end of stream, the only normal way out besides
			// cancellation.
			if (length < 0) {
				logger.i(getName() + "; while(); download finish!");
				break;
			}

		}
		
		mDownloadState = 40001;
		logger.i(getName() + "; while end! ");
		logger.i(getName() + "; mDownloadedSize= " + mDownloadedSize);
	}

	/**
	 * check if this file downloaded is completed.
	 * 
	 * @return true means the file download successfully,false means failed
	 */
	private boolean checkDownloadFile() {

		boolean checkResult = false;

		// With a known size the sum must match exactly, e.g. mRange 4000 + mDownloadedSize 6000 ==
		// 10000.
		if (mFileSize > 0) {
			if ((mDownloadedSize + mRange) == mFileSize) {
				checkResult = true;
				logger.i(getName() + "; (this.mDownloadedSize + this.mRange == this.mFileSize)");
			}
		} else {

			// With mFileSize at 0 or less, any byte at all counts as success.
			if (mDownloadedSize + mRange <= mFileSize) {
				logger.i(getName() + "; download failed; (this.mDownloadedSize + this.mRange <= this.mFileSize),"
						+ "fileSize: " +  mFileSize);
			} else {
				checkResult = true;
			}
		}

		return checkResult;
	}

	/**
	 * download failed.
	 */
	private void downloadFailed() {
		
		logger.d(getName() + "; download failed !");
		mDownloadState = 40001;
		Context context = AppContext.getInstance().getApplication();
		// With a network up the failure is reported as 20011; otherwise DownloadManager handles
		// the broken network first and 20003 is sent.
		if(NetworkUtil.isnetWorkAvilable( context)){
			
			logger.i(getName() + "; deal request out!");
			DownloadManager.getInstance()
				.sendMessage(this, mDownloadEntity, mDownloadListener, 20011);
			
		} else if(!NetworkUtil.isnetWorkAvilable(context)){
			
			logger.d(getName() + "; network has been broken!");
			DownloadManager.getInstance().dealNetBroken(getDownloadEntity());
			DownloadManager.getInstance()
				.sendMessage(this, mDownloadEntity, mDownloadListener, 20003);
		
		}
	}

	/**
	 * download success.
	 */
	private void downloadSuccess() {
		
		mIsSuccess = true;

		// The final file sits next to the temp file under the same name without ".tmp".
		File newFile = new File(mSavePath + mSaveFileName);
		logger.i(getName() + "; download success; temp file size : " + mTmpFile.length());
		
		// A failed rename is reported as a temp file error (20014) and the data stays in the
		// .tmp file.
		if (!mTmpFile.renameTo(newFile)) {
			logger.e(getName() + "; rename tempfile fialed:" + mSavePath + mSaveFileName);
			mIsSuccess = false;
			mDownloadState = 40001;
			DownloadManager.getInstance()
					.sendMessage(this, getDownloadEntity(), mDownloadListener, 20014);
			return;
		}

		logger.d(getName() + "; success to download the resouce!");
		mDownloadState = 40001;
		DownloadManager.getInstance()
				.sendMessage(this, getDownloadEntity(), mDownloadListener, 20017);

	}
	
	/**
	 * temp file error.
	 */
	private void tmpFileError() {
	
		if(mTmpFile != null ){
			if(mTmpFile.exists()){
				// The random access file is closed before the temp file is deleted.
				if(null != mRndFile){
					try {
						mRndFile.close();
					} catch (IOException e) {
						logger.e(getName() + "; rand access file close failed," + mTmpFile.getAbsolutePath(), e);
					}
				}
				if(mTmpFile.delete()){
					logger.i(getName() + "; download failed tmpFileError delete success!");
				}else{
					logger.i(getName() + "; download failed tmpFileError delete error!");
				}
			}
		}

		// 20014 is sent whether or not the delete worked.
		mDownloadState = 40001;
		DownloadManager.getInstance()
				.sendMessage(this, getDownloadEntity(), mDownloadListener, 20014);
	}
	
	/**
	 * 重试次数
	 * @param retry
	 */
	public synchronized void setmRetry(int retry) {
		this.mRetry = retry;
	}
	
	public Handler getmProgressRefreshHandler() {
		return mProgressRefreshHandler;
	}

	public long getFilesize(){
		return mFileSize;
	}

	public String getFilePath(){
		return mSavePath;
	}

	public String getTaskId(){
		return mTaskId;
	}

	public String getContentId(){
		return mContentId;
	}
	
	public IDownloadTaskListener getDownloadListener() {
		return mDownloadListener;
	}

	public void setDownloadListener(IDownloadTaskListener downloadListener) {
		this.mDownloadListener = downloadListener;
	}
	
	public int getDownloadState() {
		return mDownloadState;
	}

	public void setDownloadState(int downloadState) {
		this.mDownloadState = downloadState;
	}

	public DownloadEntity getDownloadEntity() {
		return mDownloadEntity;
	}
	
	@Override
	public void run() {
		// mLock is held for the whole body and released on both branches, so a second run() of
		// this task waits until the first ends.
		mLock.lock();
		logger.i(getName() + "; lock this thread!");
		// A task already renamed to its final file is not downloaded again.
		if (mIsSuccess) {
			mLock.unlock();
			logger.i(getName() 
					+ "; this task is success! do not execute again, unlock this thread!");
		} else {
			try {
				if (isCanDownload()) {
					logger.i(getName() + "; this thread starts running.");

					mDownloadState = 40000;
					DownloadManager.getInstance()
							.sendMessage(this, mDownloadEntity, mDownloadListener, 20018);
					
					mProgressRefreshHandler.sendEmptyMessage(50000);//发送进度刷新消息
					// With mRetry at 3 there are at most three attempts; each failed one goes
					// through the decrement below.
					while (mRetry  > 0 && isCanDownload()) {

						try {
							
							prepareDownload();
							readData();

							// Cancellation during readData leaves the partial temp file in place
							// for a later resume.
							if (!isCanDownload()) {
								logger.d(getName() + "; cancel download task.");
							} else {

								if (checkDownloadFile()) {
									downloadSuccess();
								} else {
									tmpFileError();
								}
							}
							// One pass that reaches here ends the loop, whatever checkDownloadFile
							// decided.
							break;

						} catch (SocketTimeoutException e) {

							logger.w(getName() + "; download task SocketTimeoutException", e);
						
						} catch (SocketException e) {

							logger.w(getName() + "; download task Socket Exception,", e);
							
							logger.w(getName() + "; block to prepare net. ");
							long beforeBlock = System.currentTimeMillis();
							// Waits up to 10200 ms; DownloadTaskNetChangeReceiver calls notifyAll
							// on this lock when the network comes back, which ends the wait early.
							synchronized (DownloadManager.THREADLOCK) {
								DownloadManager.THREADLOCK.wait(10200);
							}
							// Only a wait that ran past 10000 ms, meaning no notify came, is taken
							// as a lost network and ends the task with downloadFailed().
							long afterBlock = System.currentTimeMillis();
							long blockTime = afterBlock - beforeBlock;
							logger.i(getName() + "; time differences is: " + blockTime );

							// 如果阻塞超过10秒还是一直接收不到广播信息，说明网络已经断开了,退出重试
							if (blockTime > 10000) {
							
								logger.i(getName() + "; time differences is bigger than "
										+ "DownloadConst.THREAD_BLOCK_TIME"
										+ " seconds which indicates there is no network. ");
								downloadFailed();
								break;
							}
						}

						if (!isCanDownload()) {
							logger.i(getName() + "; cancel download task.");
							break;
						}
						
						// E.g. 3 becomes 2, then 1, and after the third failed attempt 0 stops the
						// loop with downloadFailed().
						setmRetry(mRetry -1);
						if (mRetry <= 0) {
							logger.w(getName() + "; retry over time! end run()");
							downloadFailed();
							break;
						} else {
							logger.i(getName() + "; reading data occurs time out ! retrying; retry: " + mRetry);
						}

						// Closes the failed connection and file and clears the per-connection
						// count; the next createTempFile reads mRange again from the temp file's
						// length.
						releaseResource();
						mDownloadedSize = 0;
					}
				} else {

					logger.i(getName()
							+ "; this thread has been cancled before running.");
					mDownloadState = 40001;
				}
			} catch (IOException e) {

				// IOExceptions other than the two socket cases caught in the loop end the task at
				// once with 20013, without retrying.
				logger.w(getName() + "; download task IOException  " + e);
				DownloadManager.getInstance()
						.sendMessage(this, mDownloadEntity, getDownloadListener(),
								20013);
			
			} catch (Exception e) {
				
				// Any other exception, including an InterruptedException from the THREADLOCK wait,
				// ends the task with 20015.
				logger.w(getName() + "; other exception ! ", e);
				DownloadManager.getInstance()
						.sendMessage(this, mDownloadEntity, getDownloadListener(),
								20015);
			
			} finally {

				// Stops the progress refresh and drops its pending messages before closing the
				// stream, file and connection and releasing the lock.
				mProgressRefreshHandler.sendEmptyMessage(50001);
				mProgressRefreshHandler.removeCallbacksAndMessages(null);
				releaseResource();
				mLock.unlock();
				logger.i(getName() + "; thread is over, unlock this thread!");
			}
		}
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality is identity, so two tasks for the same content are never equal.
		return this == o;
	}

	public void setDownloadType(int downloadType) {
		// Writes through to the shared entity object.
		if(null != mDownloadEntity){
			this.mDownloadEntity.setmDownloadType(downloadType);
		}
	}
	
}
