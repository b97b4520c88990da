/*
 * Holds constants for audio recording, playback and the recording file's location; the private
 * constructor keeps the class from being instantiated.
 */
package com.dalmeto.util;

public final class AudioConst {
	public static final int FREQUENCY = 44100;
	public static final int CHANNEL_CONFIGURATION = 12;
	public static final int ENCODING_BIT_RATE = 2;
	public static final String AUDIO_RECORDER_FOLDER = "AudioRecorder";
	/**
	 * Built from the folder name and ends with "/", so file names can be appended directly.
	 */
	public static final String FILE_PATH = "/sdcard/" + AUDIO_RECORDER_FOLDER + "/";
	public static final String AUDIO_RECORDER_TEMP_FILE = "record_temp.raw";
	/**
	 * These four state codes are distinct, numbered 0 to 3.
	 */
	public static final int START_RECORD = 0;		//开始录音
	public static final int END_RECORD = 1;			//结束录音
	public static final int START_PLAY_RECORD = 2;  //播放录音
	public static final int END_PLAY_RECORD = 3;    //停止播放录音
	public static final int RECORDER_BPP = 16;		//采样位数
	public static final String FILE_NAME = "session.wav";
	public static final int RECORD_TIME = 5000;
	private AudioConst(){
	}
}
