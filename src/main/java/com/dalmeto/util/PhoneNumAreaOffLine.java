/*
 * Finds the region and carrier of a phone number from bundled asset files, without any network
 * access. The single instance, built on the first getInstance call, reads three GB2312 text files
 * into static maps. A mobile number is cut to its last 11 digits and cached. It is resolved by a
 * binary search in a binary asset named after its first three digits, and the city code found
 * there is turned into text through the maps. A fixed-line number is resolved directly from its 3-
 * or 4-digit area code.
 */
package com.dalmeto.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 离线匹配电话号码地址
 * 
 */ 
public class PhoneNumAreaOffLine
{
	private static PhoneNumAreaOffLine instance;
	
	private Context mContext;
	// 离线电话号码地址文件所在的目录名
	private static String filePath = "data/";
	// 手机号与城市的映射文件名
	private static String mobilePhoneCityFileName = "MobilePhoneNumCityinfo.txt";
	// 手机号与手机运行商的映射文件名
	private static String mobileCarrierFileName = "MobileCarrierInfo.txt";
	// 固话与归属地的映射文件名
	private static String fixedPhoneNumFileName = "FixPhoneNumLocation.txt";
	// 离线dat文件中一组条目的长度
	private static int length = 4;
	// 手机号的长度
	private static int mobilePhoneNumLength = 11;
	// 手机号匹配条件
	private static String mobilePhoneNumMatchCondition = "^\\+?\\d*(13|15|18|14)\\d{9}$";
	// 固定电话号码匹配条件
	private static String fixedPhoneNumMatchCondition = "^0\\d{9,11}$";
	// 固定电话（直辖市和省会城市）号码匹配条件
	private static String specialFixedPhoneNumMatchCondition = "^02\\d{8,9}$";
	// 存储手机号与返回归属地信息的映射关系，避免重复根据手机号查询归属地信息
	static Map<String, String> mobilePhoneNumLocationCache = new HashMap<String, String>();
	// 固定电话区号与城市的映射
	static Map<String, String> fixedPhoneLocation = new HashMap<String, String>();
	// 城市编号与城市的映射
	static Map<Integer, String> mobilePhoneNumCityMap = new HashMap<Integer, String>();
	// 手机号前缀与手机号运营商的映射
	static Map<String, String> mobileCarrierMap = new HashMap<String, String>();
	
	/**
	 * The maps are static but filled per instance, so they are loaded only once because
	 * getInstance builds a single instance. The Context from that first call is kept for the later
	 * asset reads in lookup.
	 */
	private PhoneNumAreaOffLine(Context context)
	{
		this.mContext = context;
		initMobilePhoneNumCityMap();
		initMobileCarrierMap();
		initFixedPhoneLocationMap();
	}
	
	/*
	 *初始化电话号码city mapping
	 * */
	private void initMobilePhoneNumCityMap()
	{
		BufferedReader bfRead = null;
		String fileName = PhoneNumAreaOffLine.filePath + PhoneNumAreaOffLine.mobilePhoneCityFileName;
		try
		{
			InputStream inputStream = this.mContext.getAssets().open(fileName);
			bfRead = new BufferedReader(new InputStreamReader(inputStream, "GB2312"));
			String phoneCityInfo = null;
			while ((phoneCityInfo = bfRead.readLine()) != null)
			{
				// Each line must hold a three-digit numeric code at indices 0 to 2, a separator at
				// index 3 and the city text after it. Otherwise parseInt or substring throws an
				// unchecked exception that escapes the constructor.
				int phonePrefix = Integer.parseInt(phoneCityInfo.substring(0, 3));
				String cityInfo = phoneCityInfo.substring(4, phoneCityInfo.length());
				if (cityInfo != null)
				{
					PhoneNumAreaOffLine.mobilePhoneNumCityMap.put(phonePrefix, cityInfo);
				}
			}
			bfRead.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (bfRead != null)
			{
				close(bfRead);
			}
		}
	}
	
	/*
	 *初始化运营商mapping
	 * */
	private void initMobileCarrierMap()
	{
		BufferedReader bfRead = null;
		String fileName = PhoneNumAreaOffLine.filePath + PhoneNumAreaOffLine.mobileCarrierFileName;
		try
		{
			InputStream inputStream = this.mContext.getAssets().open(fileName);
			bfRead = new BufferedReader(new InputStreamReader(inputStream, "GB2312"));
			String mobileCarrierInfo = null;
			while ((mobileCarrierInfo = bfRead.readLine()) != null)
			{
				String phonePrefix = mobileCarrierInfo.substring(0, 3);
				String carrierInfo = mobileCarrierInfo.substring(4, mobileCarrierInfo.length());
				if (phonePrefix != null && carrierInfo != null)
				{
					PhoneNumAreaOffLine.mobileCarrierMap.put(phonePrefix, carrierInfo);
				}
			}
			bfRead.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (bfRead != null)
			{
				close(bfRead);
			}
		}
	}
	
	/*
	* 初始化电话区号映射
	*/
	private void initFixedPhoneLocationMap()
	{
		BufferedReader bfRead = null;
		String fileName = PhoneNumAreaOffLine.filePath + PhoneNumAreaOffLine.fixedPhoneNumFileName;
		try
		{
			InputStream inputStream = this.mContext.getAssets().open(fileName);
			bfRead = new BufferedReader(new InputStreamReader(inputStream, "GB2312"));
			String fixedPhoneLocationInfo = null;
			while ((fixedPhoneLocationInfo = bfRead.readLine()) != null)
			{
				String fixedPhonePrefix = null;
				// Codes starting with 01 or 02 are keyed on three characters and all others on
				// four, the same cut getAreaForPhoneNum makes. The location text always starts at
				// index 5, whichever key length was used.
				if ("02".equals(fixedPhoneLocationInfo.substring(0, 2)) || "01".equals(fixedPhoneLocationInfo.substring(0, 2)))
				{
					fixedPhonePrefix = fixedPhoneLocationInfo.substring(0, 3);
				}
				else
				{
					fixedPhonePrefix = fixedPhoneLocationInfo.substring(0, 4);
				}
				String locationCityInfo = fixedPhoneLocationInfo.substring(5, fixedPhoneLocationInfo.length());
				if (fixedPhonePrefix != null && locationCityInfo != null)
				{
					PhoneNumAreaOffLine.fixedPhoneLocation.put(fixedPhonePrefix, locationCityInfo);
				}
			}
			bfRead.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (bfRead != null)
			{
				close(bfRead);
			}
		}
	}
	
	/*
	* 对外的实例初始化
	*/
	public synchronized static PhoneNumAreaOffLine getInstance(Context context)
	{
		if (PhoneNumAreaOffLine.instance == null)
			instance = new PhoneNumAreaOffLine(context);
		return instance;
	}
	
	/*
	* 调用获取区域的方法
	*/
	public String getAreaForPhoneNum(String phoneNum)
	{
		String area = "";
		// The mobile pattern allows an optional plus and any leading digits before the 13/14/15/18
		// prefix and its nine further digits. For example, "+8613812345678" matches and is cut to
		// "13812345678" below.
		if (phoneNum != null && !"".equals(phoneNum.trim()) && phoneNum.matches(mobilePhoneNumMatchCondition))
		{
			
			if (phoneNum.length() > mobilePhoneNumLength)
			{
				phoneNum = phoneNum.substring(phoneNum.length() - mobilePhoneNumLength, phoneNum.length());
			}
			if (PhoneNumAreaOffLine.mobilePhoneNumLocationCache.containsKey(phoneNum))
			{
				area = PhoneNumAreaOffLine.mobilePhoneNumLocationCache.get(phoneNum);
			}
			else
			{
				// For "13812345678" the asset read is "data/138" and the searched segment is 1234
				// (digits four to seven).
				String fileName = phoneNum.substring(0, 3);
				String subPhoneNum = phoneNum.substring(3, 7);
				
				// A prefix missing from the carrier map leaves area as the empty string, and that
				// empty result is cached like any other.
				if (PhoneNumAreaOffLine.mobileCarrierMap.containsKey(fileName))
				{
					int cityCode = this.lookup(subPhoneNum, fileName);
					
					if (cityCode != 0)
					{
						
						// A city code absent from the city map makes get return null, and the
						// concatenation then yields the text "null" before the carrier.
						area = PhoneNumAreaOffLine.mobilePhoneNumCityMap.get(cityCode) + PhoneNumAreaOffLine.mobileCarrierMap.get(fileName);
					}
					else
					{
						area = "未知";
					}
				}
				PhoneNumAreaOffLine.mobilePhoneNumLocationCache.put(phoneNum, area);
			}
		}
		else if (phoneNum != null && !"".equals(phoneNum.trim()) && phoneNum.matches(fixedPhoneNumMatchCondition))
		{
			String areaCode = "";
			// endsWith between two three-character strings acts as an equality test here. So the
			// code has three digits for numbers starting 010 or matching the 02 pattern, and four
			// otherwise: "01012345678" gives 010 and "075512345678" gives 0755.
			if (phoneNum.matches(PhoneNumAreaOffLine.specialFixedPhoneNumMatchCondition) || "010".endsWith(phoneNum.substring(0, 3)))
			{
				areaCode = phoneNum.substring(0, 3);
			}
			else
			{
				areaCode = phoneNum.substring(0, 4);
			}
			// Fixed-line results are not cached. An unknown area code makes get return null, which
			// is what the caller receives.
			area = PhoneNumAreaOffLine.fixedPhoneLocation.get(areaCode);
		}
		return area;
	}
	
	/*
	* 从二进制文件中查询号码归属城市
	*/
	private int lookup(String number, String fileName)
	{
		// Stays 0 when nothing matches, and also when any exception occurs, such as a missing
		// asset for the prefix.
		int nLocation = 0;
		InputStream inPhoneFile = null;
		AssetManager.AssetInputStream ais = null;
		try
		{
			int subPhoneNum = Integer.parseInt(number);
			inPhoneFile = this.mContext.getAssets().open(PhoneNumAreaOffLine.filePath + fileName);
			ais = (AssetManager.AssetInputStream) inPhoneFile;
			if (inPhoneFile == null)
			{
				return 0;
			}
			ais.reset();
			byte[] bytes = new byte[PhoneNumAreaOffLine.length];
			ais.read(bytes);
			
			/* 获得第一条索引的手机号引用 */
			int[] nInfo = getInfo(bytes);
			// The first record is a header whose start field serves as the highest record index
			// and whose third field serves as the lowest. A zero in either means there is nothing
			// to search.
			if (inPhoneFile == null || nInfo[0] == 0 || nInfo[2] == 0)
			{
				return 0;
			}
			int high = nInfo[0];// 领用的最大值
			int low = nInfo[2];// 领用的最小值
			while (low <= high)
			{
				// Each probe rewinds with reset and skips middle * 4 bytes. This binary search
				// needs the records sorted by range start.
				int middle = (high + low) / 2;
				ais.reset();
				ais.skip(middle * PhoneNumAreaOffLine.length);
				ais.read(bytes);
				nInfo = getInfo(bytes);
				
				if (nInfo[0] > subPhoneNum)
				{
					high = middle - 1;
				}
				else
				{
					
					if (nInfo[1] < subPhoneNum)
					{
						low = middle + 1;
					}
					else
					{
						// A record whose range contains the number yields its third field, which
						// is the city code used as the key into mobilePhoneNumCityMap.
						if (subPhoneNum >= nInfo[0] && subPhoneNum <= nInfo[1])
						{
							nLocation = nInfo[2];
							break;
						}
						else
						{
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (ais != null)
			{
				close(ais);
			}
		}
		return nLocation;
	}
	
	/*
	* 从四字节数组中解析出三个整数值，注意JAVA中byte是有符号的，需与0xff做与运算得到无符号值。
	*/
	private int[] getInfo(byte[] bytes)
	{
		// Splits the 32 bits into a 14-bit range start, a 9-bit range length (added to the start
		// to give the end) and a 9-bit value. For bytes 01 04 03 05 in hex this gives start 64+1 =
		// 65, end 65+1 = 66 and value 256+5 = 261.
		int[] result =
		{ 0, 0, 0 };
		int temp = 0;
		temp = (int) (bytes[0] & 0xff);
		temp = temp << 6;
		result[0] |= temp;
		temp = (int) ((bytes[1] & 0xfc) >> 2);
		result[0] |= temp;
		temp = (int) (bytes[1] & 0x03);
		temp = temp << 7;
		result[1] |= temp;
		temp = (int) ((bytes[2] & 0xfe) >> 1);
		result[1] |= temp;
		result[1] += result[0];
		temp = (int) (bytes[2] & 0x01);
		temp = temp << 8;
		result[2] |= temp;
		temp = (int) (bytes[3] & 0xff);
		result[2] |= temp;
		return result;
	}
	
	/**
	 * Catches and prints an IOException from close, so the finally blocks that call it do not
	 * throw one.
	 */
	private void close(Closeable res)
	{
		try
		{
			if (res != null)
			{
				res.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
