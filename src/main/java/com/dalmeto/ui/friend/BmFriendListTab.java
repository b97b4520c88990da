package com.dalmeto.ui.friend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.dalmeto.R;
import com.dalmeto.friend.model.FriendSupporter;
import com.dalmeto.friend.model.MAbstractFragmentPagerAdapter;
import com.dalmeto.logic.SyncContactAndFriendLogic;

/**
 * Friends screen. Opened from the home screens' friends button and from the friend-update
 * notification. It shows FriendSupporter.FriendFragment (the friend list with the letter index,
 * refresh and automatic show downloads) in the pager. The fragment's "invite" row offers the
 * invitation text to the apps that can send it.
 */
public class BmFriendListTab extends FragmentActivity {

	private ViewPager mViewPager;

	private FriendSupporter.OnItemClick mInviteClick;

	/** Set while the screen is paused, so the static listener holds no closed screen. */
	private static final FriendSupporter.OnItemClick NO_INVITE = new FriendSupporter.OnItemClick() {
		@Override
		public void onClick() {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friendlist_tab_pager);

		// The listener is static in FriendFragment, so it is set before the fragment can show.
		mInviteClick = new FriendSupporter.OnItemClick() {
			@Override
			public void onClick() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_messgage));
				startActivity(Intent.createChooser(intent, getString(R.string.friendlist_invite_title)));
			}
		};
		FriendSupporter.FriendFragment.setOnItemClickListener(mInviteClick);

		// The address book is kept in the friends table (and sent to the sync server) while the app
		// runs: the contacts service is bound on the application context, so it outlives this
		// screen.
		new SyncContactAndFriendLogic(getApplicationContext()).startContactsSyncService();

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new FriendTabAdapter(getSupportFragmentManager()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		FriendSupporter.FriendFragment.setOnItemClickListener(mInviteClick);
	}

	@Override
	protected void onPause() {
		FriendSupporter.FriendFragment.setOnItemClickListener(NO_INVITE);
		super.onPause();
	}

	/**
	 * One page: the friend list.
	 */
	static class FriendTabAdapter extends MAbstractFragmentPagerAdapter {

		FriendTabAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Fragment getItem(int position) {
			return new FriendSupporter.FriendFragment();
		}
	}
}
