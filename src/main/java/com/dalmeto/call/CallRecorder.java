/*
 * Records a call's audio into a 3GPP/AMR-NB file under the external storage root and reports each
 * outcome as an integer state code to a single listener. startRecording checks that storage is
 * mounted, configures and starts the MediaRecorder, and then binds StorageVolumeService. On
 * connection that service is handed mHandler, so storage problems during recording come back as
 * STATE_STORAGE_UNMOUNTED or STATE_SPACE_NOT_ENOUGH. stopRecording stops and releases the
 * recorder, reports success unless setIsException flagged a failure, and unbinds. The recorder is
 * created only in the constructor and nulled after a stop or a failed prepare, so an instance
 * records at most once.
 */
package com.dalmeto.call;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.io.IOException;

public class CallRecorder {
	private static final String RECORD_DIRECTORY = "/recording";
	private static final String ACTION_STORAGE_CHECKING = "com.dalmeto.call.storagevolumeservcie";
	/**
	 * Codes passed to StateChangedListener.onStateChanged: 2 and 4 can also arrive from the
	 * storage service through mHandler, and the rest are raised by this class itself.
	 */
	public static final int STATE_INTERNAL_ERROR = 0;
	public static final int STATE_STORAGE_ERROR = 1;
	public static final int STATE_SPACE_NOT_ENOUGH = 2;
	public static final int STATE_RECORD_SUCCESS = 3;
	public static final int STATE_STORAGE_UNMOUNTED = 4;
	
	private MediaRecorder mRecorder = null; //录音机

	private boolean mRecorderOn = false; //录音机的开关
	
	private boolean mIsException = false; //录音时错误标识
	
	private Context mContext = null;
	
	
	private StorageVolumeService mStorageServcie = null;
	
	/**
	 * Created without a Looper argument, so this Handler binds to the constructing thread, which
	 * must have one. STATE_STORAGE_UNMOUNTED and STATE_SPACE_NOT_ENOUGH from the storage service
	 * reach the listener; other codes are dropped.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case STATE_STORAGE_UNMOUNTED:
			case STATE_SPACE_NOT_ENOUGH:
				setState(what);
				break;
			default:
				break;
			}
		}
	};
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With the connection nulled, stopRecording skips unbindService once the service has
			// disconnected.
			mServiceConn = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds only if the service runs in this process and returns its LocalBinder;
			// from then on the service posts its storage codes to mHandler.
			StorageVolumeService.LocalBinder binder = (StorageVolumeService.LocalBinder) service;
			mStorageServcie = binder.getLocalService();
			mStorageServcie.setTargetHandler(mHandler);
		}
	};
	
	public CallRecorder(Context context) {
		this.mContext = context;
		// The only place the recorder is created; after stopRecording or a failed prepare it stays
		// null, so a later start reports STATE_INTERNAL_ERROR.
		mRecorder = new MediaRecorder();
	}
    
	public interface StateChangedListener {
		void onStateChanged(int state);
	}
	
	private StateChangedListener mStateListener = null;
	
	public void setStateChangedListener(StateChangedListener listener) {
		this.mStateListener = listener;
	}
	
	/**
	 * 开启录音
	 * @param fileName 录音文件名
	 */
	public void startRecording(String fileName) {
		//没有异常
		mIsException = false;
		//录音文件名
		if(null == fileName || "".equals(fileName)) {
			throw new IllegalArgumentException("recording file must be named");
		}
		// Storage that is not mounted is reported as STATE_STORAGE_ERROR before the recorder is
		// touched.
		if(!isSdcardMounted()) {
			setState(STATE_STORAGE_ERROR);
			return;
		}
		//获得 外部SD卡的路劲
		String path = getStoragePath();
		// The path is plain concatenation: with root /sdcard and fileName "/a.3gp" the file is
		// /sdcard/recording/a.3gp, while "a.3gp" would give /sdcard/recordinga.3gp, so names need
		// a leading slash to land in the folder.
		File recordingFile = new File(path + RECORD_DIRECTORY + fileName);
		recordingFile.getParentFile().mkdirs();
		if(mRecorder == null) {
			setState(STATE_INTERNAL_ERROR);
			return;
		}
		// MediaRecorder needs source, then format, then encoder, then output file, all set before
		// prepare; changing this order makes the setters fail.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(recordingFile.getAbsolutePath());
        try {
            mRecorder.prepare();
        } catch (IOException exception) {
        	// After a failed prepare the recorder is released and nulled, so the null check below
        	// skips start and no further session can start on this instance.
        	setState(STATE_INTERNAL_ERROR);
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            return;
        }
        if(mRecorder != null) {
        	mRecorder.start();
        }
        mRecorderOn = true;
        
        // Storage monitoring is bound only after recording has started, so the service's codes
        // always concern a running recording.
        Intent intent = new Intent(ACTION_STORAGE_CHECKING).setClass(mContext, StorageVolumeService.class);
        mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * 关闭录音
	 */
	public void stopRecording() {
		// Requires a preceding successful startRecording, because mRecorder is null otherwise.
		mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        mRecorderOn = false;
        // Success is withheld when setIsException(true) was called during this session; the flag
        // is cleared at each start.
        if(!mIsException) {
        	setState(STATE_RECORD_SUCCESS);
        }
        if (mServiceConn != null) {
        	mContext.unbindService(mServiceConn);
        }
	}

	/**
	 * 是否处于录音状态
	 * @return
	 */
	public boolean isRecording() {
		return mRecorderOn;
	}
	
	
	/**
	 * Lets the caller mark the current session as failed so that stopRecording does not report
	 * STATE_RECORD_SUCCESS.
	 */
	public void setIsException(boolean isException) {
		this.mIsException = isException;
	}
	
	/**
	 * 设置状态
	 * @param state
	 */
	private void setState(int state) {
		// With no listener set, every state code is silently dropped.
		if(mStateListener != null) {
			mStateListener.onStateChanged(state);
		}
	}
	
	/**
	 * 判断SD卡是否插入
	 * @return
	 */
	private boolean isSdcardMounted() {
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 获得外部存储的路劲
	 * @return
	 */
	private String getStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
}
