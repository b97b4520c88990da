/*
 * Watches the radio log buffer and calls CallThreadListener.onAnswer once, when the call it
 * watches becomes active. run clears the radio buffer, then streams it through logcat with
 * timestamps. It parses each line's time with LogTimeResolver and fires on the first
 * GET_CURRENT_CALLS line containing ACTIVE whose time is at or after the thread's start. It gives
 * up without calling back after two minutes, or when a call that was off-hook at the start goes
 * idle.
 */
package com.dalmeto.call;

import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CallThread implements Runnable {

	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(CallThread.class);
	
	TelephonyManager mTelManager;
	
	CallThreadListener mListener;
	
	public CallThread(TelephonyManager telManager,CallThreadListener listener){
		this.mTelManager=telManager;
		this.mListener=listener;
	}

	@Override
	public void run() {
		// Captured only once, so the idle exit below applies only if the phone was already
		// off-hook when run began.
		int callState = mTelManager.getCallState();
		logger.i("run():开始.........."+Thread.currentThread().getName());
		long threadStart=System.currentTimeMillis();
		//信息输入流
		InputStream in = null;
		BufferedReader br = null;
		Process process = null;
		try {
			//清空日志
			process = Runtime.getRuntime().exec("logcat -c -b radio");  
			// The clear must finish before the reader starts, or older radio lines would be
			// streamed as well.
			process.waitFor();
			process.destroy();
			//获取日志
			process = Runtime.getRuntime().exec("logcat -b radio -v time");
			//信息输入流
			in = process.getInputStream();  
			InputStreamReader isr = new InputStreamReader(in);  
			br = new BufferedReader(isr); 
			String line= null;
			logger.i("run():will in to while=================================");
			// The exit checks run only when a line arrives, so a quiet log delays both the idle
			// exit and the timeout exit.
			while((line = br.readLine())!=null){
				if(callState==TelephonyManager.CALL_STATE_OFFHOOK&&mTelManager.getCallState()==TelephonyManager.CALL_STATE_IDLE){
					Log.e("CallThread", "idle over");
					break;
				}
				
				// 2*60*1000 = 120000 ms after the thread started.
				if(System.currentTimeMillis()-threadStart>2*60*1000){
					Log.e("CallThread", "timeout over");
					break;
				}
				
				if(line.contains("GET_CURRENT_CALLS")){
					Log.e("CallThread", "thread = " + line);
				}else{
					Log.d("CallThread", "thread = " + line);
				}
					
				//只处理线程启动时间点以后的日志
				long time=LogTimeResolver.resolve(line);
				if(time>=threadStart){
					
					if(line.contains("GET_CURRENT_CALLS")&&line.contains("ACTIVE")){
						if(mListener!=null){
							mListener.onAnswer();
						}
						Log.e("CallThread", "onAnswer() okok");
						break;
					}
				}
			}
			logger.i("run()结束.........."+Thread.currentThread().getName());
			Log.e("lalala", "out of while");
		} catch (Exception e) {
			logger.e("run() Exception()", e);
		}finally{
			// Closes the stream and reader and destroys the logcat process, which would otherwise
			// keep streaming after the loop exits.
			try {
				if(in != null){
					in.close();
				}
	            if(br != null){
	                br.close();
	            }
	            if(process != null){
	            	process.destroy();
	            }
			} catch (IOException e) {
				logger.e("run() IOException()", e);
			}
		}
	}
	
	
}
