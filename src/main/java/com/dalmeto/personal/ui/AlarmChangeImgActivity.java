/*
 * Screen opened from the reminder notification, offering camera, local, online and next image
 * buttons plus a "don't remind next time" checkbox. A click on any of the four buttons stores the
 * checkbox state in AppConfig before the base class handles the click. Back stores it only when
 * the box is ticked. Disabling also broadcasts NOTIFY_ACTION, so AlarmBroadCastReceiver, which
 * then reads the flag as false, cancels the pending alarm.
 */
package com.dalmeto.personal.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

import com.dalmeto.R;
import com.dalmeto.personal.util.common.ImgButton;
import com.dalmeto.personal.util.common.StackManager;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * activity当点击手机中的通知栏时，弹出的activity
 *
 */
public class AlarmChangeImgActivity extends BasePersonalIndexActivity implements OnClickListener {

	private static final DalmeToLogger LOGGER= DalmeToLoggerFactory.getDalmeToLogger(AlarmChangeImgActivity.class);
	
	/**
	 * All four buttons use this activity as their click listener, so onClick runs for each of
	 * them.
	 */
	private ImgButton mNotifyCameraBut;
	private ImgButton mNotifyLocalBut;
	private ImgButton mNotifyOnlineBut;
	private ImgButton mNotifyNextBut;
	private CheckBox mNotifyNoNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_layout);
		StackManager.getInstance().pushActivity(this);

		mNotifyCameraBut = (ImgButton)findViewById(R.id.notifyCameraBut);
		mNotifyCameraBut.setTxt(R.string.choice_camera);
		mNotifyCameraBut.setImg(R.drawable.icon_choice_camera);
		mNotifyCameraBut.setOnClickListener(this);
		mNotifyLocalBut = (ImgButton)findViewById(R.id.notifyLocalBut);
		mNotifyLocalBut.setTxt(R.string.choice_local);
		mNotifyLocalBut.setImg(R.drawable.icon_choice_local);
		mNotifyLocalBut.setOnClickListener(this);
		mNotifyOnlineBut = (ImgButton)findViewById(R.id.notifyOnlineBut);
		mNotifyOnlineBut.setTxt(R.string.choice_online);
		mNotifyOnlineBut.setImg(R.drawable.icon_choice_online);
		mNotifyOnlineBut.setOnClickListener(this);
		mNotifyNextBut = (ImgButton)findViewById(R.id.notifyNextBut);
		mNotifyNextBut.setTxt(R.string.notify_next);
		mNotifyNextBut.setImg(R.drawable.icon_choice_next);
		mNotifyNextBut.setOnClickListener(this);

		mNotifyNoNext = (CheckBox)findViewById(R.id.notifyCheck);
	}

	@Override
	public void onClick(View v) {
		LOGGER.i("isChecked = " + mNotifyNoNext.isChecked());
		// A ticked box turns the reminder off and broadcasts so the pending alarm is cancelled. An
		// unticked box turns it back on but sends no broadcast, so no alarm is set from here.
		if(mNotifyNoNext.isChecked()){
			AppConfig.getInstance().setEnableIsNotify(false);
			Intent i = new Intent(AlarmBroadCastReceiver.NOTIFY_ACTION);
			this.sendBroadcast(i);
		}else{
			AppConfig.getInstance().setEnableIsNotify(true);
		}
		// Runs after the setting is saved, so the base class acts on the button only once the flag
		// is stored.
		super.onClick(v);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isReturn = true;
		switch (keyCode) {
		// Unlike onClick, Back only acts when the box is ticked; an unticked box leaves the stored
		// setting unchanged.
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			if(mNotifyNoNext.isChecked()){
				AppConfig.getInstance().setEnableIsNotify(false);
				Intent i = new Intent(AlarmBroadCastReceiver.NOTIFY_ACTION);
				this.sendBroadcast(i);
			}
			break;

		// Menu is consumed and ignored because isReturn stays true.
		case KeyEvent.KEYCODE_MENU:
			break;
		default:
			isReturn = super.onKeyDown(keyCode, event);
			break;
		}
		return isReturn;
	}
	
	@Override
	protected void onDestroy() {
		// Balances the pushActivity call in onCreate so the stack does not keep this finished
		// activity.
		StackManager.getInstance().popActivity(this);
		super.onDestroy();
	}

}
