/*
 * Holds a result code that starts at SUCCESS (0); IO_ERROR and TIMEOUT_ERROR derive from ERROER,
 * giving -3 and -4. HttpHelper also stores raw HTTP status codes here.
 */
package com.dalmeto.util.protocol.failure;

public class Failure {
	public static final int SUCCESS = 0;
	public static final int ERROER = -1;
	public static final int NULL_OBJECT = -2;
	public static final int IO_ERROR = ERROER - 2;
	public static final int TIMEOUT_ERROR = ERROER - 3;
	public static final int URL_CAN_NOT_OPEN = 7;
	public static final int SESSION_ERROR = 8;
	public static final int PROTOLCOL_ERROR = 9;
	public static final int NET_IS_CLOSE = 10;

	
	public int mFailureCode;
	
	public Failure() {
		mFailureCode = SUCCESS;
	}
}
