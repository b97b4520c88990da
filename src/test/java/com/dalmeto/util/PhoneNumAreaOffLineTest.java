/*
 * Checks the offline area lookup on a test device: mobile numbers, with or without a +86 prefix,
 * map to a city and carrier, landlines map by area code to a city, and numbers outside the data
 * give an empty string or null.
 */
package com.dalmeto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalmeto.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offline number area lookup over the data files of assets/data. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumAreaOffLineTest {

    @Test
    public void mobileNumbersGiveCityAndCarrierAndLandLinesTheCity() {
        PhoneNumAreaOffLine area = PhoneNumAreaOffLine.getInstance(TestEnv.device());
        assertEquals("北京移动", area.getAreaForPhoneNum("13800000499"));
        assertEquals("上海移动", area.getAreaForPhoneNum("13805001234"));
        assertEquals("广州移动", area.getAreaForPhoneNum("+8613814991234"));
        assertEquals("北京联通", area.getAreaForPhoneNum("13000001234"));
        assertEquals("未知", area.getAreaForPhoneNum("13915001234"));
        assertEquals("", area.getAreaForPhoneNum("15000001234"));
        assertEquals("北京", area.getAreaForPhoneNum("01012345678"));
        assertEquals("上海", area.getAreaForPhoneNum("02112345678"));
        assertEquals("杭州", area.getAreaForPhoneNum("057112345678"));
        // A landline whose area code the data lacks gives null, while an unmatched mobile prefix
        // or a short service number gives an empty string instead.
        assertNull(area.getAreaForPhoneNum("075512345678"));
        assertEquals("", area.getAreaForPhoneNum("95588"));
    }
}
