/*
 * Converts response text into a typed result for HttpRequestUtil's callback.
 */
package com.dalmeto.util.protocol.parser;

public interface Parser<T> {

    public T parse(String result);

}
