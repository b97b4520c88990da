/*
 * Callback base whose successful result is a parsed JSONObject.
 */
package com.dalmeto.util.protocol.http.callback;

import com.dalmeto.util.protocol.AbstractCallback;

import org.json.JSONObject;

public abstract class AbstractJsonCallback extends AbstractCallback<JSONObject>{

}
