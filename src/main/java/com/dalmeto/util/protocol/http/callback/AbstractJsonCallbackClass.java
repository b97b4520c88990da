/*
 * Same JSONObject callback base; SessionManager's session callback extends this one.
 */
package com.dalmeto.util.protocol.http.callback;

import com.dalmeto.util.protocol.AbstractCallback;

import org.json.JSONObject;

public abstract class AbstractJsonCallbackClass extends AbstractCallback<JSONObject>{

}
