/*
 * Feeds small market reply documents straight into MarketParserXmlUtil and checks one reading rule
 * per case. A list item is kept only once its last field is read. A count is trimmed into a parser
 * field, and figures get a label prefix. A detail's screenshots are split by file extension.
 * Magics are marked built-in or online depending on the package code passed in.
 */
package com.dalmeto.market.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmeto.magic.model.MagicInfo;
import com.dalmeto.market.model.DetailInfoBean;
import com.dalmeto.market.model.ListInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The rules the market replies are read by. */
@RunWith(RobolectricTestRunner.class)
public class MarketParserXmlUtilTest {

    /**
     * Wraps the text as a UTF-8 byte stream, the input form every parser method here takes.
     */
    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void listItemsCloseAtTheirLastField() {
        MarketParserXmlUtil parser = new MarketParserXmlUtil();
        // Item A is added when its closing field, applicationSubCategory, is read. Item B never
        // reaches that field, so it is dropped, and the list holds one entry.
        List<ListInfoBean> recommended = parser.parserCatListInfo(xml("<categoryAjaxResp><count> 12 </count>"
                + "<categoryItem><contentCode>A</contentCode><contentName>a</contentName><downloadTimes>3</downloadTimes>"
                + "<applicationSubCategory>62001</applicationSubCategory></categoryItem>"
                + "<categoryItem><contentCode>B</contentCode><contentName>b</contentName></categoryItem></categoryAjaxResp>"));
        assertEquals(1, recommended.size());
        // downloadTimes 3 becomes the label "Downloads: 3".
        assertEquals("Downloads: 3", recommended.get(0).getmDownnum());
        // The count " 12 " is stored trimmed in the parser's mListCount field, which is why this
        // parser instance was kept in a variable.
        assertEquals("12", parser.mListCount);

        // In a type list, applicationCategory becomes the content code, and contentCount 6 becomes
        // the label "Items: 6".
        List<ListInfoBean> types = new MarketParserXmlUtil().parserTypeListInfo(xml("<getCategoryResp><count>1</count>"
                + "<categoryItem><categoryName>Office</categoryName><applicationCategory>62001</applicationCategory>"
                + "<contentCount>6</contentCount></categoryItem></getCategoryResp>"));
        assertEquals("62001", types.get(0).getmContentCode());
        assertEquals("Items: 6", types.get(0).getmDownnum());
    }

    @Test
    public void aDetailTakesThePngAsPreviewAndTheJpgAsBigImage() {
        // Of the three screenshots, the .png goes to mCreenshot and the .jpg to mCreenshotl, and
        // neither field takes the .gif. Subcategory 62009 makes isCartoon true.
        DetailInfoBean detail = new MarketParserXmlUtil().parserDetailInfo(xml("<contentDetailViewResp>"
                + "<screenshot>http://h/s/a.jpg</screenshot><screenshot>http://h/s/a.png</screenshot><screenshot>http://h/s/a.gif</screenshot>"
                + "<applicationSubCategory>62009</applicationSubCategory></contentDetailViewResp>"));
        assertEquals("http://h/s/a.png", detail.getmCreenshot());
        assertEquals("http://h/s/a.jpg", detail.getmCreenshotl());
        assertTrue(detail.isCartoon());
    }

    @Test
    public void magicsOfTheAssetAreBuiltInAndThoseOfAPackageAreOnline() {
        String list = "<magiclist><magicinfo><code>c1</code><cnName>n</cnName><type>1</type></magicinfo></magiclist>";
        // With "-1" as the package code, the magic is treated as built in and gets the action type
        // "defult".
        MagicInfo builtIn = new MarketParserXmlUtil().parsermagicxml(xml(list), "-1").get(0);
        assertEquals("defult", builtIn.getActionType());
        // Any other code, here MG1, marks the magic as online and is stored as its content code,
        // while its own code stays c1.
        MagicInfo online = new MarketParserXmlUtil().parsermagicxml(xml(list), "MG1").get(0);
        assertEquals("online", online.getActionType());
        assertEquals("MG1", online.getmContentCode());
        assertEquals("c1", online.getCode());
    }
}
