/*
 * Plays short sounds through one reused MediaPlayer, either from a file path or from a raw
 * resource. The public playback and state methods are synchronized on the instance, so loading,
 * stopping and state checks on the shared player never overlap. stopAudio releases and clears the
 * player, and the next play call then builds a fresh one.
 */
package com.dalmeto.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MediaPlayerUtils implements MediaPlayer.OnPreparedListener {
	private static final DalmeToLogger LOG = DalmeToLoggerFactory
			.getDalmeToLogger(ActionDataHandler.class);
	
	private MediaPlayer mMediaPlayer = null;
	private Context mContext = null;
	
	/**
	 * <p>
	 * 构造方法.
	 * </p>
	 * @param context 上下文.
	 */
	public MediaPlayerUtils(Context context){
		mContext = context;
	}
	
	/** 放音 */
	public synchronized void playAudio(String fileName){
		// getRingMode always returns false, so only a null name skips playback.
		if (fileName == null || getRingMode()) {
			return ;
		}
		FileInputStream fis = null;
		try {
			// A path ending in .mp3 is switched to the same stem with .lps, so a/b.mp3 becomes
			// a/b.lps. A name that is only .mp3 (four characters) is left as it is.
			if(fileName.endsWith(".mp3") && fileName.length() > 4){
				fileName = fileName.substring(0, fileName.length() - 4) + ".lps";
			}
			LOG.d("playAudio--path="+fileName);
			// A reused player must be reset to idle before a new data source can be set.
			if(mMediaPlayer != null){
				mMediaPlayer.reset();
			}else{
				mMediaPlayer = new MediaPlayer();
			}
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);  
			mMediaPlayer.setOnPreparedListener(this);
			File file = new File(fileName);
			// prepare runs synchronously, so start can follow at once and the onPrepared callback
			// has nothing to do. A missing file leaves the player reset and silent.
			if (file != null && file.exists()) {
				fis = new FileInputStream(file);
				mMediaPlayer.setDataSource(fis.getFD());
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}finally{
			// The stream is closed after the source is set and prepared, and also when any step
			// failed.
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * <p>
	 * 播放资源音频.
	 * </p>
	 * @param resid 音频资源ID.
	 */
	public synchronized void playAudioRes(int resid){
		// On first use, MediaPlayer.create returns a player that is already prepared, or null; if
		// it returns null, the next call tries create again.
		if (!getRingMode()) {
			if (mMediaPlayer == null) {
				mMediaPlayer = MediaPlayer.create(mContext, resid);
				if (mMediaPlayer != null) {
					mMediaPlayer.start();
				}
			} else { 
				mMediaPlayer.reset();
				try {
					// A raw resource is read through a descriptor with an offset and length. The
					// descriptor is closed right after setDataSource, before prepare.
					AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resid);
					mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
	                 mMediaPlayer.prepare();
					mMediaPlayer.start();
	            } catch (IllegalStateException e) {
	                 e.printStackTrace();
	            } catch (IOException e) {
	                 e.printStackTrace();
	            }
			}
		}
	}
	
	private boolean getRingMode() {
		return false;
	}

	/** 停止放音 */
	public synchronized void stopAudio(){
		if(mMediaPlayer != null){
			if(mMediaPlayer.isPlaying()){
				mMediaPlayer.stop();
			}
			// Releasing and clearing the player means isPlaying then reports false, and the next
			// play call creates a new player.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	}
	
	public synchronized boolean isPlaying(){
		return (mMediaPlayer == null) ? false : mMediaPlayer.isPlaying();
	}
	
}
