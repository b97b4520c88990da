package com.dalmeto.friend.model;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Base of the fragment pagers. Subclasses give the page count and build the fragment of a page;
 * the fragments themselves are created once per page and kept by the FragmentManager.
 */
public abstract class MAbstractFragmentPagerAdapter extends FragmentPagerAdapter {

    public MAbstractFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
