/*
 * Downloads a file by handing DownloadUtil a ResponseInterceptor whose getData returns the
 * wrapper's mFilePath, and whose execute treats its code argument as the destination path for
 * inputStreamToFile. The Handler variant posts one message before writing and another afterwards,
 * choosing that message's what value by whether a non-empty file was written.
 */
package com.dalmeto.util.protocol.http.helper;

import android.os.Handler;
import android.os.Message;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.http.HttpFailure;
import com.dalmeto.util.protocol.http.response.ResponseInterceptor;
import com.dalmeto.util.protocol.http.util.DownloadUtil;
import com.dalmeto.util.protocol.wraper.DownloadWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpDownloadHelper extends HttpHelper {
	
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(HttpDownloadHelper.class);

	/**
	 * Copies the stream in 4096-byte chunks and flushes, then treats a zero-length file as a
	 * failure by deleting it and returning false. mResult is set to filePath in finally, so it is
	 * filled even when false is returned. IOExceptions other than FileNotFoundException reach the
	 * caller after both streams are closed.
	 */
	public boolean inputStreamToFile(InputStream inputStream, String filePath,
			HttpFailure httpFailuer) throws IOException {
		byte[] buffer = new byte[4096];
		int bytesRead = -1;
		BufferedInputStream bis = new BufferedInputStream(inputStream);
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(filePath));
			while ((bytesRead = bis.read(buffer, 0, buffer.length)) != -1) {
				bos.write(buffer, 0, bytesRead);
			}
			// 写入磁盘后再检查文件长度
			bos.flush();
			File fileOld = new File(filePath);
			if (fileOld.exists() && fileOld.length() <= 0) {
				boolean ret = fileOld.delete();
				LOGGER.w("The length of  downloaded file is 0, so delete it:" + ret);
				return false;
			}

		} catch (FileNotFoundException e) {
			LOGGER.e("Fail to parse response to file[" + filePath + "]:", e);
			return false;
		} finally {
			httpFailuer.mResult = filePath;
			if (bis != null)
				try {
					bis.close();
				} catch (IOException e) {
				}
			if (bos != null)
				try {
					bos.close();
				} catch (IOException e) {
				}
		}

		return true;
	}

	public void download(final DownloadWrapper downloadQWrapper) {
		DownloadUtil.getInstance().download(downloadQWrapper,
				new ResponseInterceptor<String>() {

					@Override
					public void execute(InputStream inputStream,
							HttpFailure failure, String code) throws IOException {
						inputStreamToFile(inputStream, code, failure);
					}

					@Override
					public String getData() {
						return downloadQWrapper.mFilePath;
						
					}
				});

	}
	
	/**
	 * With a null handler nothing is written to disk, because all the work sits inside the null
	 * check. Messages are sent from whichever thread runs execute, and the Handler delivers them
	 * on its own looper.
	 */
	public void download(final DownloadWrapper downloadQWrapper, final Handler handler) {
		DownloadUtil.getInstance().download(downloadQWrapper,
				new ResponseInterceptor<String>() {

					@Override
					public void execute(InputStream inputStream,
							HttpFailure failure, String code)
							throws IOException {
						if (handler != null) {
							
							// 下载进行中
							Message message = handler.obtainMessage();
							message.what = 20020;
							message.arg1 = 50;
							handler.sendMessage(message);
							
							// False covers both an empty file and a destination that could not be
							// opened; any other IO error propagates, and no result message is
							// sent.
							boolean invertFlag = inputStreamToFile(inputStream, code, failure);
							if (invertFlag) {
								// 下载成功
								Message successMsg = handler.obtainMessage();
								successMsg.what = 20021;
								handler.sendMessage(successMsg);
							}
							else {
								// 下载出错
								Message errorMsg = handler.obtainMessage();
								errorMsg.what = 20019;
								handler.sendMessage(errorMsg);
							}
						}
					}

					@Override
					public String getData() {
						return downloadQWrapper.mFilePath;
					}
				});

	}
}
