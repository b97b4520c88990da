/*
 * Hands out a new XML pull parser on each call, creating one shared factory on first use.
 */
package com.dalmeto.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 这个类需要保持单例,而解析器类是线程不安全的.
 * 
 */
public final class XMLManager {

	private XMLManager(){}
	
	/**
	 * volatile ensures the double-checked creation in getInstance publishes a fully built factory
	 * to other threads.
	 */
	private static volatile XmlPullParserFactory factory;
	
	public static XmlPullParser getInstance(){
		XmlPullParser parser = null;
		try {
			if(null == factory){
				synchronized (XMLManager.class) {
					if(null == factory){
						factory = XmlPullParserFactory.newInstance();
					}
				}
			}
			// Returns null if factory or parser creation fails.
			parser = factory.newPullParser();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return parser;
	}
}
