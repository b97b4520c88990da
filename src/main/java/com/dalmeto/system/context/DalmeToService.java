/*
 * Abstract Service base that adds only a protected no-argument constructor.
 */
package com.dalmeto.system.context;

import android.app.Service;

public abstract class DalmeToService extends Service {

    protected DalmeToService() {
        super();
    }

    
}
