/*
 * Stateless singleton Parser that turns response text into an org.json JSONObject.
 */
package com.dalmeto.util.protocol.parser;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonParser implements Parser<JSONObject> {

    private static JsonParser mParser = new JsonParser();

    private JsonParser() {
    }

    public final static JsonParser getInstance() {
        return mParser;
    }

    /**
     * Returns null when the text is not valid JSON, because the JSONException is caught here;
     * callbacks must handle a null result.
     */
    @Override
    public JSONObject parse(String result) {
        JSONObject target = null;
        try {
            target = new JSONObject(result);
        } catch (JSONException e) {

        }
        return target;
    }

}
