/*
 * Shows a full-screen set of swipeable help pages with a row of four indicator dots, then opens
 * the personal main screen once the user is past the last page. initPageView builds the dots and
 * registers mHandler with the scroll layout. mHandler treats each message's what as the current
 * page index and moves the selected dot. It uses mIsGoing to wait for a second report of the last
 * page before it starts CartoonPersonalMainActivity or BusinessPersonalIndexActivity, chosen by
 * AppConfig, and finishes.
 */
package com.dalmeto.account.login.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.personal.ui.BusinessPersonalIndexActivity;
import com.dalmeto.personal.ui.CartoonPersonalMainActivity;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.util.ScrollLayout;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

public class LoginHelpActivity extends BaseLoginActivity {

	private ScrollLayout mScroll; // 滑动页面布局
	private TextView[] mPageView; // 显示页面的小点点集合
	private static final int MSG = 3; // 最后一页的序号
	private LinearLayout mPageLayout; // 小点点存放的小区域
	private RelativeLayout mRelativeLayout; // 撑开小区域的大区域
	/**
	 * True after a report of the last page; a report of any other page clears it, so leaving takes
	 * two consecutive last-page reports.
	 */
	private boolean mIsGoing;

	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(LoginHelpActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window settings come before setContentView, because requestWindowFeature must be
		// called before the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全屏
		setContentView(R.layout.login_help); // 设置视图资源

		initPageView();
	}

	/**
	 * 
	 * Scroll调用创建出的小点点
	 * 
	 */
	private void initPageView() {
		mRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout01);
		mScroll = (ScrollLayout) findViewById(R.id.ScrollLayoutTest);

		// The array length, the loop bound of 3 and the handler's index checks all assume exactly
		// four pages, so changing the page count means changing all of them together.
		mPageView = new TextView[4]; // 设置小点点的数量
		RelativeLayout.LayoutParams pageLayoutParam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT); // 小区域大小的参数设置
		pageLayoutParam.bottomMargin = 6; // 外边界
		pageLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL); // 居中
		pageLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // 与父节点对齐：底部
		mPageLayout = new LinearLayout(this); // 创建新的LinearLayout布局保存点点
		mPageLayout.setLayoutParams(pageLayoutParam); // 设置参数
		mPageLayout.setOrientation(LinearLayout.HORIZONTAL); // 水平排列
		mRelativeLayout.addView(mPageLayout); // 增加视图

		for (int i = 0; i <= 3; i++) { // 遍历显示每个点点
			LinearLayout.LayoutParams pageViewParam = new LinearLayout.LayoutParams(13, 13); // 分别为每个点点设置大小
			pageViewParam.rightMargin = 5; // 外边界
			pageViewParam.bottomMargin = 45; // 外边界
			mPageView[i] = new TextView(this); // 创建新的文本框保存点点
			mPageView[i].setLayoutParams(pageViewParam); // 设置参数
			mPageView[i].setGravity(Gravity.CENTER_HORIZONTAL); // 水平居中
			mPageView[i].setBackgroundResource(R.drawable.pagebk); // 设置背景
			mPageView[i].setGravity(Gravity.CENTER);
			mPageView[i].setTextSize(30);
			mPageLayout.addView(mPageView[i]); // 增加视图
		}
		// Page 0 starts selected; after this only mHandler changes which dot is highlighted.
		mPageView[0].setBackgroundResource(R.drawable.pagebk_selected); // 设置第一个点点为选中状态
		mScroll.setHandler(mHandler);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Example: reports 3, 3 leave on the second one; reports 3, 2, 3 do not, because page
			// 2 clears mIsGoing here.
			if (msg.what != MSG) {
				if (mIsGoing) {
					mIsGoing = false;
				}
			}

			// This check comes before the one that sets mIsGoing, so a single last-page report can
			// only arm the flag, never launch.
			if (msg.what == MSG && mIsGoing) {
				if (AppConfig.getInstance().getEnableCartoonStyle()) {
					Intent intent = new Intent(LoginHelpActivity.this, CartoonPersonalMainActivity.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(LoginHelpActivity.this, BusinessPersonalIndexActivity.class);
					startActivity(intent);
				}
				finish();
			}

			if (msg.what == MSG && !mIsGoing) {
				mIsGoing = true;
			}
			// 当前页面位置
			logger.i("current screen = " + msg.what);

			// 选中当前页面的点点
			mPageView[msg.what].setBackgroundResource(R.drawable.pagebk_selected);

			// 向前滑动
			if (msg.what > 0) {
				// Only the two neighbours are reset, which keeps exactly one dot highlighted as
				// long as each report differs from the previous page by at most one; msg.what must
				// lie between 0 and 3.
				mPageView[msg.what - 1].setBackgroundResource(R.drawable.pagebk);
			}
			// 向后滑动
			if (msg.what < 3) {
				mPageView[msg.what + 1].setBackgroundResource(R.drawable.pagebk);
			}
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		int keyCodeNew = event.getKeyCode();

		switch (keyCodeNew) {
		}
		return super.onKeyDown(keyCode, event);
	}
}
