/*
 * Abstract BroadcastReceiver base that adds only a protected no-argument constructor.
 */
package com.dalmeto.system.context;

import android.content.BroadcastReceiver;

public abstract class DalmeToBroadcastReceiver extends BroadcastReceiver {

    protected DalmeToBroadcastReceiver() {
        super();
    }
    
}
