/*
 * Reads an animation description XML file at a path into an AnimDetailInfo with a pull parser, for
 * two formats: one with frames, sounds and vibration timings, and one with timed frames and touch
 * areas. Both methods open the file, hand it over through setInput and walk the events in a single
 * loop. Local lists are filled while their element is open and attached to actionInfo on the
 * matching end tag. A missing file yields null. A parse error ends the loop and returns what was
 * filled so far. The stream is closed in every path.
 */
package com.dalmeto.util;

import android.graphics.Rect;

import com.dalmeto.mode.info.AnimDetailInfo;
import com.dalmeto.mode.info.BusinessTouchInfo;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ActionDataHandler {
	private final static DalmeToLogger LOG = DalmeToLoggerFactory.getDalmeToLogger(ActionDataHandler.class);

	/**
	 * Hands the file to the parser; the file is closed if the parser cannot start on it.
	 */
	private static void setInput(XmlPullParser parser, InputStream in) throws XmlPullParserException {
		// The callers' finally blocks only cover the later parsing try, so the stream has to be
		// closed here when the parser refuses it.
		try {
			parser.setInput(in, null);
		} catch (XmlPullParserException e) {
			try {
				in.close();
			} catch (IOException ioe) {
				LOG.e("IOException");
			}
			// Rethrown so the caller's XmlPullParserException propagates, with the stream already
			// closed.
			throw e;
		}
	}

	/**
	 * 获取动画数据
	 * 解析出错时返回已解析的部分数据
	 * @param XMLPath
	 * @throws XmlPullParserException 
	 */
	public AnimDetailInfo getData(String XMLPath)throws XmlPullParserException {
		AnimDetailInfo actionInfo = null;
		//動画シーケンス
		ArrayList<String> pngList = null;
		//サウンドシーケンス
		ArrayList<HashMap<String, String>> soundlist = null;
		HashMap<String, String> soundMap = null;
		String flag = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		InputStream in = null;
		try {
			in = new FileInputStream(XMLPath);
		} catch (FileNotFoundException e) {
			LOG.e("FileNotFoundException",e);
			// A missing file returns null, whereas errors during parsing return the partly filled
			// object.
			return null;
		}
		setInput(parser, in);
		try {
			// Text-bearing tags are consumed with nextText, which stops on their END_TAG, so the
			// next() below skips that end tag. Only container tags such as sound, item and pngList
			// reach the END_TAG branch.
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if ("actionInfo".equals(parser.getName())) {
						// Every field tag below writes into this object, so actionInfo must open
						// first; otherwise the resulting exception ends the loop through the
						// catch.
						actionInfo = new AnimDetailInfo();
					} else if ("actionID".equals(parser.getName())) {
						actionInfo.mActionId = parser.nextText().trim();
					} else if ("desc".equals(parser.getName())) {
						actionInfo.mDesc = parser.nextText().trim();
					} else if ("pngStart".equals(parser.getName())) {
						actionInfo.mPngStart = parser.nextText().trim();
					} else if ("pngEnd".equals(parser.getName())) {
						actionInfo.mPngEnd = parser.nextText().trim();
					} else if ("intervalTime".equals(parser.getName())) {
						// Non-numeric text makes parseInt throw. That ends parsing, leaving later
						// fields unset.
						actionInfo.mTimeInterval = Integer.parseInt(parser
								.nextText().trim());
					} else if ("pngList".equals(parser.getName())) {
						pngList = new ArrayList<String>();
						// flag records which list is open, so item, soundSrc and soundWait are
						// only honoured inside sound.
						flag = "pngList";
					} else if ("pngItem".equals(parser.getName())) {
						pngList.add(parser.nextText().trim());
					} else if ("sound".equals(parser.getName())) {
						soundlist = new ArrayList<HashMap<String, String>>();
						flag = "sound";
					} else if ("item".equals(parser.getName())) {
						// An item outside sound is ignored here and on its end tag.
						if ("sound".equals(flag)) {
							soundMap = new HashMap<String, String>();
						}
					} else if ("soundSrc".equals(parser.getName())) {
						if ("sound".equals(flag)) {
							soundMap.put("soundSrc", parser.nextText().trim());
						}
					} else if ("soundWait".equals(parser.getName())) {
						if ("sound".equals(flag)) {
							soundMap.put("soundWait", parser.nextText().trim());
						}
					}else if("interrupt".equals(parser.getName())){
						// Only the text "yes", in any case, gives true; for example "YES" is true
						// and "no" or empty text is false.
						if ("yes".equalsIgnoreCase(parser.nextText().trim())) {
							actionInfo.mInterrupt = true;
						} else {
							actionInfo.mInterrupt = false;
						}
					}else if("vibWait".equals(parser.getName())){
						actionInfo.mVibWait = Integer.parseInt(parser.nextText().trim());
					}else if("vibLast".equals(parser.getName())){
						actionInfo.mVibLast = Integer.parseInt(parser.nextText().trim());
					}else if("animDuration".equals(parser.getName())){
						actionInfo.mAnimDuration = Integer.parseInt(parser.nextText().trim());
					}
				} else if (parser.getEventType() == XmlPullParser.END_TAG) {
					// Closing sound attaches the list and clears flag, so any later item tags are
					// ignored.
					if ("sound".equals(parser.getName())) {
						actionInfo.setSoundList(soundlist);
						flag = "";
					} else if ("item".equals(parser.getName())) {
						if ("sound".equals(flag)) {
							// The map for this item is appended only now, once its soundSrc and
							// soundWait have been read.
							soundlist.add(soundMap);
						}
					} else if ("pngList".equals(parser.getName())) {
						actionInfo.setPngList(pngList);
						flag = "";
					}
				}
				parser.next();
			}

		} catch (Exception e) {
			// Any exception, including parse, number or null errors, is logged rather than
			// rethrown, and actionInfo is returned as filled so far.
			LOG.e("Exception",e);
		} finally {
			if (in!=null) {
				try {
					in.close();
				} catch (IOException e) {
					LOG.e("IOException");
				}
			}
		}
		return actionInfo;
	}

	/**
	 * 获取动画数据
	 * 解析出错时返回已解析的部分数据
	 * @param XMLPath
	 * @throws XmlPullParserException 
	 */
	public AnimDetailInfo getBusinessData(String XMLPath) throws XmlPullParserException {
		// Resets the shared default frame time to 300 on every call; it is used for pngItem
		// elements without an attribute.
		UIHelper.ANIM_BUNINESS_SPACE_TIME = 300;
		
		AnimDetailInfo actionInfo = null;
		
		//動画シーケンス
		ArrayList<String> pngList = null;
		ArrayList<String> durList = null;
		//タッチイベントデータ
		ArrayList<BusinessTouchInfo> touchInfoList = null;
		BusinessTouchInfo mBusinessTouchInfo = null;
		
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		InputStream in = null;
		
		try {
			in = new FileInputStream(XMLPath);
		} catch (FileNotFoundException e) {
			LOG.e("FileNotFoundException",e);
			return null;
		}
		setInput(parser, in);
		
		try {
			
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if ("actionInfo".equals(parser.getName())) {
						actionInfo = new AnimDetailInfo();
						
					} else if ("pngList".equals(parser.getName())) {
						pngList = new ArrayList<String>();
						// durList runs parallel to pngList: entry i holds the display time of
						// frame i, as a string.
						durList = new ArrayList<String>();
						
					} else if ("pngItem".equals(parser.getName())) {
						String item = null;
						if(parser.getAttributeCount() > 0) {
							// The first attribute is used whatever its name. For example, a
							// pngItem with an attribute "120" and text a.png adds "120" and
							// "a.png"; without an attribute it adds "300".
							String dur = parser.getAttributeValue(0);
							durList.add(dur);
						} 
						else {
							durList.add(UIHelper.ANIM_BUNINESS_SPACE_TIME + "");
						}
						
						// The duration is read before nextText because attributes are only
						// available while the parser sits on the START_TAG.
						item = parser.nextText().trim();
						pngList.add(item);
						
					} else if ("touchAction".equals(parser.getName())) {
						touchInfoList = new ArrayList<BusinessTouchInfo>();
						
					} else if ("triggerType".equals(parser.getName())) {
						String s = parser.nextText().trim();
						actionInfo.setTriggerType(s);
						
					} else if ("touchButton".equals(parser.getName())) {
						
						String s = parser.nextText().trim();
						actionInfo.setTouchButton(s);
						
					} else if ("touchOnButton".equals(parser.getName())) {
						
						String s = parser.nextText().trim();
						actionInfo.setTouchOnButton(s);
						
					} else if ("item".equals(parser.getName())) {
						// Unlike getData, any item tag starts a new touch entry, with no check of
						// the enclosing element.
						mBusinessTouchInfo = new BusinessTouchInfo();
						
					} else if ("touchRect".equals(parser.getName())) {
						String s = parser.nextText().trim();
						// Expects "left,top,right,bottom"; for example "10, 20, 110, 220" gives
						// left 10, top 20, right 110 and bottom 220 after trimming. Fewer than
						// four parts throw, which ends parsing through the catch.
						String[] ss = splitStr(s, ",");
						Rect rect = new Rect();
						rect.left = Integer.parseInt(ss[0].trim());
						rect.top = Integer.parseInt(ss[1].trim());
						rect.right = Integer.parseInt(ss[2].trim());
						rect.bottom = Integer.parseInt(ss[3].trim());
						
						mBusinessTouchInfo.setTouchRect(rect);
						
					} else if ("touchType".equals(parser.getName())) {
						String s = parser.nextText().trim();
						mBusinessTouchInfo.setTouchType(s);
						
					} else if ("touchInfo".equals(parser.getName())) {
						String s = parser.nextText().trim();
						mBusinessTouchInfo.setTouchInfo(s);
						
					} 
				} else if (parser.getEventType() == XmlPullParser.END_TAG) {
					if ("pngList".equals(parser.getName())) {
						actionInfo.setPngList(pngList);
						actionInfo.setDurList(durList);
						
					} 
					else if ("item".equals(parser.getName())) {
						// The touch entry is appended once its rect, type and info have been read.
						touchInfoList.add(mBusinessTouchInfo);
						
					} 
					else if ("touchAction".equals(parser.getName())) {
						// The whole touch list is attached only when touchAction closes.
						actionInfo.setTouchInfoList(touchInfoList);
						
					}
				}
				parser.next();
			}

		} catch (Exception e) {
			LOG.e("Exception",e);
		} finally {
			if (in!=null) {
				try {
					in.close();
				} catch (IOException e) {
					LOG.e("IOException");
				}
			}
		}
		return actionInfo;
	}

	/**
	 * 切割字符串
	 * @param srcStr
	 * @param splitStr
	 * @return String[]
	 */
	public String[] splitStr(String srcStr, String splitStr) {
		// String.split treats splitStr as a regular expression and drops trailing empty strings,
		// so "1,2,," yields two parts.
		String[] strlist = srcStr.split(splitStr);
		return strlist;
	}
}
