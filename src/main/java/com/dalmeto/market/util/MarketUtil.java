/*
 * Downloads an image over HTTP on a new thread and decodes it into a Bitmap, then passes it to the
 * callback together with the target view. Every call starts its own thread.
 */
package com.dalmeto.market.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.dalmeto.market.logic.BitmapCallback;

import java.net.HttpURLConnection;
import java.net.URL;

public final class MarketUtil {
	
	public static void getBitmap(String url,BitmapCallback bc,ImageView view){
		
			GetBitmapThread t=new GetBitmapThread(url,bc,view);
			t.start();
		
	}
	
	public static class GetBitmapThread extends Thread{
		private BitmapCallback mBc;
		private String mUrl;
		private ImageView mView;
		public GetBitmapThread(String  url,BitmapCallback bc,ImageView iv) {
			mUrl=url;
			mBc=bc;
			mView=iv;
		}
		@Override
		public void run() {
			super.run();
			HttpURLConnection  conn=null;
			Bitmap bm=null;
			try {
			if(mUrl!=null){
				URL mapurl = new URL(mUrl.trim());
				conn =(HttpURLConnection) mapurl.openConnection();
				conn.setRequestProperty("Content-type", "application/x-java-serialized-object");
				conn.setRequestMethod("GET");
				conn.setDoOutput(false);
				conn.setConnectTimeout(3000);
				if(conn.getResponseCode()==200){
					bm=BitmapFactory.decodeStream(conn.getInputStream());
				}
			}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Running in finally means the callback fires on every outcome: with a null bitmap
				// for a null URL, a non-200 reply or an exception. It runs on the worker thread,
				// and the connection is disconnected only after the callback returns.
				mBc.getBitmap(mView, bm);
				if(conn!=null){
					conn.disconnect();
				}
		    }
			
		}
		
	}
}
