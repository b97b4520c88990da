/*
 * Declares no methods; HttpHelper implements it as a marker type.
 */
package com.dalmeto.util.protocol;

public interface Helper {
}
