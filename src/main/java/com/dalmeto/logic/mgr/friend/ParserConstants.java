/*
 * Declares no members; the class body is empty.
 */
package com.dalmeto.logic.mgr.friend;

public class ParserConstants {
}
