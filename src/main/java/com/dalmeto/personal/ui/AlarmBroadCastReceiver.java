/*
 * Runs a daily 20:00 reminder on AlarmManager, driven by three kinds of broadcast. An ALARM_ACTION
 * alarm posts a notification that opens AlarmChangeImgActivity, but only during the 20:00 hour and
 * only if more than a day has passed since the time stored in AppConfig, and then asks for the
 * next alarm. ACTION_TIME_CHANGED only asks for rescheduling. Any other action, NOTIFY_ACTION
 * among them, sets the next alarm when notifications are enabled in AppConfig and cancels it
 * otherwise.
 */
package com.dalmeto.personal.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmeto.R;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.Calendar;

public class AlarmBroadCastReceiver extends BroadcastReceiver  {
	
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(AlarmBroadCastReceiver.class);
	public static final String ALARM_ACTION = "android.intent.action.AlarmBroadCastReceiver";
	public static final String NOTIFY_ACTION = "com.dalmeto.personal.ui.AlarmBroadCastReceiver";
	private static final int HOUROFDAY = 20;
	private static final int NOTIFY_ID = 2002;
	private static final int ALARM_REQUESTCODE = 1000;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(ALARM_ACTION.equals(intent.getAction())){
			LOGGER.i("ALARM_ACTION");
			// 在ALARM_ACTION中判断时间是否在通知的小时内
			Calendar calendar = Calendar.getInstance();
			
			// The alarm can be delivered late, so the notification is shown only while the clock
			// is still between 20:00 and 20:59.
			if(HOUROFDAY==calendar.get(Calendar.HOUR_OF_DAY)){
				
				long nowTime = System.currentTimeMillis();
				
				long setTime = AppConfig.getInstance().getEnableSetImgTime();
				
				// 24 * 60 * 60 * 1000 is 86,400,000 ms: with the stored time at 20:10 yesterday
				// and now 20:05, 23h55m have passed and no notification is posted.
				if(nowTime - setTime > 24 * 60 * 60 * 1000){
					
					NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					String tickerText = context.getString(R.string.notify_text);
					long when = System.currentTimeMillis();
					Notification notification = new Notification(R.drawable.icon, tickerText, when);
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_VIBRATE;
					Context contextapp = context;
					Intent notificationIntent = new Intent(contextapp, AlarmChangeImgActivity.class);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
					CharSequence contentTitle = context.getString(R.string.notify_title);
					CharSequence contentText = context.getString(R.string.notify_text);
					notification.setLatestEventInfo(contextapp, contentTitle, contentText, contentIntent);
					nm.notify(NOTIFY_ID, notification);
					
				}
				
			}
			// The extra makes the scheduling branch below push the alarm to tomorrow whatever the
			// current hour, so one alarm cannot fire twice on the same day.
			Intent i = new Intent(NOTIFY_ACTION);
			i.putExtra("isNotify", true);
			context.sendBroadcast(i);
		}else if(Intent.ACTION_TIME_CHANGED.equals(intent.getAction())){
			LOGGER.i("ACTION_TIME_CHANGED");
			// 在时间改变的时候，发送设置通知的时间
			Intent i = new Intent(NOTIFY_ACTION);
			context.sendBroadcast(i);
			
		}else{
			LOGGER.i("NOTIFY_ACTION = " + AppConfig.getInstance().getEnableIsNotify());
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			boolean isNotify=AppConfig.getInstance().getEnableIsNotify();
			if(isNotify){
				Intent i = new Intent(ALARM_ACTION);
				// Set and cancel both build the same intent with ALARM_REQUESTCODE, so they refer
				// to one PendingIntent and a new set replaces the pending alarm.
				PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_REQUESTCODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
				Calendar timeSet = Calendar.getInstance();
				int currentHour = timeSet.get(Calendar.HOUR_OF_DAY);
				boolean isEdit = intent.getBooleanExtra("isNotify", false);
				// At 14:30 with no extra the alarm goes to today at 20:00; at 21:00, or with the
				// extra set, it goes to tomorrow at 20:00. Seconds and milliseconds are not
				// cleared, so the trigger keeps the current second.
				if(HOUROFDAY <= currentHour || isEdit){
					LOGGER.i("NOTIFY_ACTION > HOUROFDAY");
					timeSet.add(Calendar.DAY_OF_MONTH, 1);
				}
				timeSet.set(Calendar.HOUR_OF_DAY, 20);
				
				timeSet.set(Calendar.MINUTE, 0);
				am.set(AlarmManager.RTC_WAKEUP, timeSet.getTimeInMillis(), pi);
			}else{
				Intent i = new Intent(ALARM_ACTION);
				PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_REQUESTCODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
				am.cancel(pi);
			}
		}	
	}
}
