/*
 * Lets a request write its parameters to an OutputStream without throwing IOException.
 */
package com.dalmeto.util.protocol.wraper;

import java.io.OutputStream;

public interface ParamWraper {
	
	public void writeParam(OutputStream out);

}
