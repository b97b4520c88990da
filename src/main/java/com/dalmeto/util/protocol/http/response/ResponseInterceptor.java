/*
 * Hook that reads a raw response stream along with its HttpFailure record and a data value, and
 * returns data through getData.
 */
package com.dalmeto.util.protocol.http.response;

import com.dalmeto.util.protocol.http.HttpFailure;

import java.io.IOException;
import java.io.InputStream;

public interface ResponseInterceptor<T> {

    public void execute(InputStream in, HttpFailure failure, T data) throws IOException;

    public T getData();

}
