/*
 * Captures microphone audio, detects when someone starts and stops speaking, passes the spoken
 * frames through SoundTouch and plays them back once the speech ends. doStart asks the handler to
 * truncate a private file, builds the recorder, track and SoundTouch in initSoundData, and starts
 * a RecordThread; doStop clears mIsRun so that thread leaves its loop, and releases the track. The
 * thread reads frames and gets a smoothed level from checkVoice, which also calibrates the start
 * and end thresholds. It buffers processed frames until the level falls or ten seconds pass. The
 * first frame of each utterance goes to the handler, which writes it at zero volume and clears
 * mIsWhisht before the buffered frames are played.
 */
package com.dalmeto.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.ixtenix.soundtouch.SoundTouch;

import java.io.DataOutputStream;
import java.util.ArrayList;

public final class SpeakingChangedUtil {
	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(SpeakingChangedUtil.class);
	private static SpeakingChangedUtil mSpeakingUtil = null;
	private static final String TAG = "SpeakingUtil";
	/** 录音对象 */
	private AudioRecord mAudioRecord;
	private static final int CHECK_TIME = 3;
	/** 录制最长时间 */
	private static final int MAX_REC_TIME = 10000;
	/** 录音回放对象 播放器*/
	private AudioTrack mAudioTrack;
	/** 开始录音阀值 */
	private int mBeginRecordVoice = 130;
	/** 结束录音阀值 */
	private int mEndRecordVoice = 125;
	/** 是否循环运行 */
	private volatile boolean mIsRun = false;
	/** 采样率 */
	private static final int SAMPLE_RATE_IN_HZ = 44100;
	/** 录音周期 跟采样率有关 */
	private int mRecBufSize;
	/** 播放周期 跟采样率有关 */
	private int mPlayBufSize;
	/**
	 * Start time in ms of the current utterance; 0 means no utterance is being timed, which
	 * checkEndRecordTime tests.
	 */
	private long mTime = 0;
	/**
	 * True from the first captured frame of an utterance until its buffered frames are played
	 * back; while set, the gate uses the end threshold and allows extra quiet frames.
	 */
	private boolean mIsRecording = false;
	/** 设置语音变调工具类 */
	private SoundTouch mSoundTouch;
	private Context mContext; // 上下文

	private SpeakingChangedUtil(Context context) {
		mContext = context;
	}

	/**
	 * 单例 获取语音处理工具类
	 * 
	 * @return
	 */
	public static SpeakingChangedUtil getInstance(Context context) {
		// Created on the first call only; later calls return the same object and ignore their
		// context argument.
		if (mSpeakingUtil == null) {
			mSpeakingUtil = new SpeakingChangedUtil(context);
		}
		return mSpeakingUtil;
	}

	/**
	 * 开始变调
	 */
	public void doStart() {
		logger.i("---------------------doStart()---------------------------");
		// Only queued here: the handler truncates the file later, on its own looper thread.
		mSoundHandler.sendEmptyMessage(0);
		initSoundData();
		// Set before the thread starts so its waiting loop may rebuild the objects if the recorder
		// stays uninitialised.
		mIsRun = true;
		new RecordThread().start();
	}

	/**
	 * 停止变调
	 */
	public void doStop() {
		// Clearing the flag ends the record loop at its next check; the recorder is stopped and
		// released by that thread's finally block, not here.
		mIsRun = false;
		logger.i("---------------------doStop()---------------------------");
		if (mSoundHandler != null) {
			// Drops queued truncate or first-frame writes so they do not run after the track is
			// released.
			mSoundHandler.removeCallbacksAndMessages(null);
		}
		if (mAudioTrack != null) // 检测播放对象会否被销毁
		{
			// State 0 is AudioTrack.STATE_UNINITIALIZED; only an initialised track is stopped and
			// released.
			if (mAudioTrack.getState() != 0) {
				if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) // 检测是否正在播放，正在播放就先停止播放
				{
					mAudioTrack.stop();
				}
				mAudioTrack.release(); // 释放所占用的资源
			}
			// Nulled so the next doStart builds a new track and the handler's null check skips
			// writes meanwhile.
			mAudioTrack = null;
		}
	}

	/**
	 * 变调RUN
	 * 
	 */
	class RecordThread extends Thread {
		/**
		 * Polls every 200 ms while the recorder is uninitialised, then streams frames until mIsRun
		 * is cleared; on a stalled recorder it rebuilds everything, starts a new RecordThread and
		 * returns.
		 */
		public void run() {
			super.run();
			// 录音初始化等待次数
			int tempI = 0;
			AudioRecord record = null;
			try {
				while (true) {
					// State 0 is AudioRecord.STATE_UNINITIALIZED; a null recorder leaves the loop
					// and hits the null check below.
					if (mAudioRecord != null && mAudioRecord.getState() == 0) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						tempI++;
						// After ten polls, about two seconds, the objects are rebuilt and a fresh
						// thread retries.
						if (tempI == 10) // 录音初始化 失败，重新初始化
						{
							if (mIsRun) // 消息处于运行态 才去初始化
							{
								initSoundData();
								new RecordThread().start();
								return;
							}
						}
						continue;
					} else {
						break;
					}
				}
				if (mAudioRecord == null || mAudioTrack == null)
					return;
				// The local reference lets the finally block release this recorder even after
				// initSoundData has replaced mAudioRecord.
				record = mAudioRecord;
				mAudioRecord.startRecording();
				mAudioTrack.play();
				mIsRun = true;
				mIsRecording = false;
				long time = 0, time1 = 0;
				ArrayList<short[]> tempBuf = new ArrayList<short[]>();
				int k = 0;
				short[] buffer = new short[mRecBufSize];
				while (mIsRun) {
					int bufferReadResult = mAudioRecord.read(buffer, 0,
							mRecBufSize);
					if (bufferReadResult == 0) {
						// time marks when the current run of empty reads began; any non-empty read
						// resets it to 0.
						if (time == 0) {
							time = System.currentTimeMillis();
						}
						Thread.sleep(200);
					} else {
						time = 0;
					}
					// 如果3秒内没有读取到数据也会重新录制
					if (bufferReadResult == 0 && mIsRun) {
						// More than 3000 ms of empty reads: both objects are released and rebuilt,
						// buffered frames dropped, and a new thread takes over.
						if ((System.currentTimeMillis() - time) > 3000) {
							record.release();
							mAudioTrack.release();
							initSoundData();
							tempBuf.clear();
							new RecordThread().start();
							return;
						}
					}
					// -1 means checkVoice is still calibrating, so frames are ignored until its
					// third call.
					float temp = checkVoice(buffer, bufferReadResult);
					if (temp != -1) {
						boolean isCanSoundTouch = false;
						// The gate opens above the start threshold, or while recording above both
						// the end threshold and 1.0; otherwise four more quiet frames are still
						// taken (mCheckIndex 0 to 3) before it closes.
						if ((temp > mBeginRecordVoice)
								|| ((mIsRecording && (temp > mEndRecordVoice) && (temp > 1.0)))) {
							mCheckIndex = 0;
							isCanSoundTouch = true;
						} else if (mIsRecording && mCheckIndex < 4) {
							mCheckIndex++;
							isCanSoundTouch = true;
						}
						// The utterance ends when the gate closes or more than ten seconds have
						// passed since its first frame.
						if (mIsRecording && (!isCanSoundTouch ||checkEndRecordTime()) ) {
							mRankValue = mHighestRecord / 8;
							// Waits until the handler has written the first frame at zero volume,
							// so the buffered frames follow it in the track's stream.
							while (mIsWhisht) {
								Thread.sleep(50);
							}
							// Restores full volume after the zero volume set for the first frame.
							mAudioTrack.setStereoVolume(1, 1);
							for (int i = 0; i < tempBuf.size(); i++) {
								short[] bf = tempBuf.get(i);
								int level = (int) checkVoice(bf, bf.length);
								if (mRankValue > 0) {
									level /= mRankValue;
								}
								mAudioTrack.write(tempBuf.get(i), 0, tempBuf.get(i).length);
							}
							tempBuf.clear();
							k = 0;
							// mTimes and mDiffsnd at zero make the next three checkVoice calls
							// recalibrate both thresholds.
							mTimes = 0;
							mDiffsnd = 0f;
							mCheckIndex = 0;
							mHighestRecord = 0;
							mIsRecording = false;
							// time1 blocks new capture for 600 ms after playback, tested in the
							// branch below.
							time1 = System.currentTimeMillis();
						} else {
							if (isCanSoundTouch
									&& System.currentTimeMillis() - time1 > 600) {
								if (temp > mHighestRecord)
									mHighestRecord = (int) temp;
								// A raw copy taken before SoundTouch overwrites buffer; this is
								// what the handler writes silently.
								short[] tmpBuf = new short[bufferReadResult];
								System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
								// k limits the utterance start to its first frame: start time, the
								// mIsWhisht handshake and message 3 carrying the raw frame.
								if (k < 1) {
									k++;
									mIsRecording = true;
									setBeginRecordTime();
									// Set before sending, not only in the handler, so the playback
									// wait cannot pass before the message is handled.
									mIsWhisht = true;
									Message msg = Message.obtain();
									msg.what = 3;
									msg.obj = tmpBuf;
									mSoundHandler.sendMessage(msg);
								}
								// 声音变调优化
								mSoundTouch.putSamples(buffer, bufferReadResult);
								// Output is written back into buffer; only the tempLength samples
								// returned are copied into the frame kept in tempBuf.
								int tempLength = mSoundTouch.receiveSamples(buffer, buffer.length);
								short[] sbuffer = new short[tempLength];
								for (int i = 0; i < sbuffer.length; i++) {
									sbuffer[i] = buffer[i];
								}
								tempBuf.add(sbuffer);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs whenever this thread ends; the recorder it used is stopped before release.
				if (record != null) {
					// Skips stop and release for a recorder already released, as on the
					// stalled-read restart path.
					if (record.getState() != 0) // 检测录音对象否被销毁
					{
						if (record.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) // 检测是否在录音中，在录音就先停止录音
						{
							record.stop();
						}
						record.release(); // 释放所占用的资源
					}
					// Clears the field only when no restart has already installed a newer
					// recorder.
					if (mAudioRecord == record) {
						mAudioRecord = null;
					}
				}
			}

		}
	}

	/**
	 * 录音与播放对象初始化
	 */
	public void initSoundData() {
		logger.d("initSoundData");
		// A new SoundTouch on each call, configured by setSoundTouch at the end.
		mSoundTouch = new SoundTouch(mContext);
		// Minimum byte sizes for 44100 Hz stereo 16-bit; mRecBufSize also sets the read length and
		// frame buffer size in the record loop.
		mRecBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
				AudioFormat.CHANNEL_IN_STEREO,
				AudioFormat.ENCODING_PCM_16BIT); // 录音组件
		mPlayBufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE_IN_HZ,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				SAMPLE_RATE_IN_HZ,
				AudioFormat.CHANNEL_IN_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, mRecBufSize);// 设置录音组件
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, mPlayBufSize,
				AudioTrack.MODE_STREAM);// 设置播放组件
		mAudioTrack.setStereoVolume(1, 1);
		setSoundTouch();
	}

	/**
	 * short2byte
	 * 
	 * @param s
	 * @param asc
	 * @return
	 */
	public static byte[] getBytes(short s, boolean asc) {
		// asc true fills from the last byte back, giving big-endian order; false gives
		// little-endian. For 0x1234, false yields {0x34, 0x12} and true yields {0x12, 0x34}.
		byte[] buf = new byte[2];
		if (asc)
			for (int i = buf.length - 1; i >= 0; i--) {
				buf[i] = (byte) (s & 0x00ff);
				s >>= 8;
			}
		else
			for (int i = 0; i < buf.length; i++) {
				buf[i] = (byte) (s & 0x00ff);
				s >>= 8;
			}
		return buf;
	}

	private int mTempIndex = 0; // 循环下标
	private float[] mTempFloatBuffer = new float[3]; // 统计三个音量的平均数
	private int mHighestRecord = 0; // 录音最高音量

	private int mRankValue = 0; // 等级
	private int mTimes = 0; // 阀值初始化已统计次数
	private int mCheckIndex = 0; // 低于阀值后继续录制的次数
	private float mDiffsnd = 0.0f; // 阀值统计累计值

	/**
	 * 计算音量平均数
	 * 
	 * @param buffer
	 * @param bufferReadResult
	 * @return
	 */
	private float checkVoice(short[] buffer, int bufferReadResult) {
		// Each sample is split into little-endian bytes and rebuilt; its absolute value, divided
		// by half the frame length (integer division), is added to totalAbsValue.
		byte[] bBuffer = new byte[bufferReadResult * 2];
		for (int i = 0; i < bufferReadResult; i++) {
			byte[] bTempBuffer = getBytes(buffer[i], false);
			bBuffer[i * 2] = bTempBuffer[0];
			bBuffer[i * 2 + 1] = bTempBuffer[1];
		}
		//声音总值
		float totalAbsValue = 0.0f;
		for (int i = 0; i < bufferReadResult * 2; i += 2) {
			totalAbsValue += Math.abs(((short) (((int) bBuffer[i]) | (((int) bBuffer[i + 1]) << 8)))) / (float) (bufferReadResult / 2);
		}
		// A ring of the last three frame levels; temp is their sum, not their mean.
		mTempFloatBuffer[mTempIndex % 3] = totalAbsValue;
		mTempIndex = (mTempIndex + 1) % 3;
		float temp = 0;
		for (int i = 0; i < 3; i++) {
			temp += mTempFloatBuffer[i];
		}
		// 初始化状态下 循环3次，计算开始与结束录音阀值
		if (mTimes < 3) {
			mDiffsnd += temp;
			mTimes += 1;
			if (mTimes < 3) {
				return -1;
			} else {
				mDiffsnd /= mTimes;
				mBeginRecordVoice = (int) (mDiffsnd + ((mDiffsnd * 105) / 100));
				mEndRecordVoice = (int) (mDiffsnd - ((mDiffsnd * 110) / 100));
			}
		}
		return temp;
	}

	/**
	 * 变调
	 * 
	 */
	public void setSoundTouch() {
		// Configures the SoundTouch created in initSoundData, so it can only run after mSoundTouch
		// is assigned.
		mSoundTouch.setRateChange();
		mSoundTouch.setNChannels();
		mSoundTouch.setPitchSemiTones();
		mSoundTouch.setRateChange();
		mSoundTouch.setSampleRate(8000);
		mSoundTouch.setSetting(2);
		mSoundTouch.setSetting(0);
		mSoundTouch.setSetting(3);
		mSoundTouch.setSetting(4);
		mSoundTouch.setSetting(5);
	}

	/**
	 * 设置录音开始时间
	 */
	private void setBeginRecordTime() {
		mTime = System.currentTimeMillis();
	}

	/**
	 * 检测录音结束时间 @return boolean true为可以停止录制 false为不可停止录制
	 */
	private boolean checkEndRecordTime() {
		boolean result = false;
		// Once over 10000 ms, mTime is reset to 0, so true is returned once per utterance.
		if (0 != mTime) {
			if ((System.currentTimeMillis() - mTime) > MAX_REC_TIME) {
				mTime = 0;
				result = true;
			}
		}
		return result;
	}

	/**
	 * Handshake between the record thread and the handler: true while the first frame awaits its
	 * silent write.
	 */
	private boolean mIsWhisht = false; // 检测是否可录制

	/**
	 * 声音处理消息：清空声音文件、静音写入首段录音
	 */
	private Handler mSoundHandler = new Handler() {
		// Built with the no-argument Handler constructor, so messages run on the looper of the
		// thread that created this object, which therefore needs a Looper.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				logger.d("clearSoundBuffer");
				clearSoundBuffer();
				break;
			case 3:
				mIsWhisht = true;
				if (mAudioTrack != null) {
					// Zero volume so the first raw frame passes through the track unheard.
					mAudioTrack.setStereoVolume(0, 0);
					short[] tmpBuf = (short[]) msg.obj;
					mAudioTrack.write(tmpBuf, 0, tmpBuf.length);
					mIsWhisht = false;
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 设置声音文件为空
	 */
	private void clearSoundBuffer() {
		DataOutputStream oDos = null;
		try {
			// MODE_PRIVATE opens without append, so the file's existing content is discarded.
			oDos = new DataOutputStream(mContext.openFileOutput("test.pcm",
					Context.MODE_PRIVATE));
			oDos.write("".getBytes());
			oDos.flush();
			oDos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
