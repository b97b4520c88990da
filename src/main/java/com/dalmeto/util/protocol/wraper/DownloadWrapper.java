/*
 * Request settings whose success result is the local path in mFilePath.
 */
package com.dalmeto.util.protocol.wraper;

public class DownloadWrapper extends RequestWrapper<String> {


    public String mFilePath;

}
