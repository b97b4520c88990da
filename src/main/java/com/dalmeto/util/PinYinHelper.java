/*
 * Returns the upper-case index letter of a string's first character. A Chinese character gives the
 * first letter of its first pinyin reading from pinyin4j, and a Latin letter gives itself. Any
 * other character, or a null or blank string, gives "#".
 */
package com.dalmeto.util;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PinYinHelper {
	
	public static String getFirstLetter(String hanZi)
	{
		
		if(hanZi==null){
			return "#";
		}
		hanZi = hanZi.trim();
		if("".equals(hanZi)){
			return "#";
		}
		
		String fristLerrer = "";
		
		String firstChar = Character.toString(hanZi.charAt(0));
		
		if (isHanZi(firstChar))
		{
			String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(firstChar.charAt(0));
			// A character with no pinyin reading leaves the result empty rather than "#".
			if (pinyinArray != null && pinyinArray.length > 0)
			{
				fristLerrer = Character.toString(pinyinArray[0].charAt(0));
			}
		}
		else
		{
			char temp = Character.toUpperCase(firstChar.charAt(0));
			if(temp<='Z'&&temp>='A'){
				fristLerrer = Character.toString(temp);
			}else{
				fristLerrer = "#";
			}
		}
		return fristLerrer.toUpperCase();
	}
	
	private static boolean isHanZi(String text)
	{
		if(text == null)
		{
			return false;
		}
		return text.matches("[\\u4E00-\\u9FA5]+");
	}
	
}
