/*
 * Measures and cuts strings where each character from U+4E00 to U+9FA5 counts as two units and any
 * other as one, and reverses strings char by char.
 */
package com.dalmeto.util;

import java.io.UnsupportedEncodingException;

public class StringUtils {
	/**
	 * 判断字符是否为中文
	 * 
	 * @param chartemp
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private static boolean isChineseChar(char chartemp)
			throws UnsupportedEncodingException {
		String str = String.valueOf(chartemp);
		String regex = "[\\u4E00-\\u9FA5]+";
		return str.matches(regex);
	}

	/**
	 * 功能：对字符串中文和字母进行截取，中文算两个字母 参数： @param orignal原来的字符串 @param count中文个数，如，输入为4就是8个字
	 * 
	 * @throws UnsupportedEncodingException
	 */

	public static String substring(String orignal, int count)
			throws UnsupportedEncodingException {
		// Cuts only when count is from 1 to one less than the GBK byte length; otherwise the
		// input, null included, comes back unchanged.
		if (orignal != null && !"".equals(orignal) && count > 0
				&& count < orignal.getBytes("GBK").length) {
			StringBuffer buff = new StringBuffer();
			char c;
			// Each wide char also lowers the loop bound. For "中文ab" with count 3: 中 lowers count
			// to 2 and is kept, 文 lowers it to 1 and breaks, giving "中...".
			for (int i = 0; i < count; i++) {
				c = orignal.charAt(i);
				if (isChineseChar(c)) {
					count--;
					if (i >= count) {
						break;
					}
				}
				buff.append(c);
			}
			orignal = new String(buff.toString().getBytes(), "UTF-8") + "...";
		}

		return orignal;
	}

	/**
	 * 
	 * 功能：计算中文与字母的个数，中文算两个
	 * 
	 * @param orignal
	 *            原始字符串
	 * @throws UnsupportedEncodingException
	 */

	public static int calNum(CharSequence orignal)
			throws UnsupportedEncodingException {
		// For "中a" the result is 3; null or empty input gives 0.
		int calNum = 0;
		if (orignal != null && orignal.length() > 0) {
			int length = orignal.length();
			char c;
			for (int i = 0; i < length; i++) {
				c = orignal.charAt(i);
				if (isChineseChar(c)) {
					calNum += 2;
				} else {
					calNum++;
				}
			}
		}
		return calNum;
	}

	/**
	 * 字符串反转
	 * 
	 * @param str
	 * @return
	 */
	public static String reverse(String str) {
		char[] c; // 创建一个同参数字符串长度一样的字符数组
		// A null str throws in toCharArray and returns null through the catch.
		try {
			c = str.toCharArray(); // 把字符串按字符添加到数组里面
			StringBuffer sb = new StringBuffer(); // 创建StringBuffer
			for (int i = str.length() - 1; i >= 0; i--) // 循环数组，从后到前
			{
				sb.append(c[i]); // 把字符逐个添加进去
			}
			return sb.toString(); // 返回最后字符串
		} catch (Exception e) {
			return null;
		}
	}

}
