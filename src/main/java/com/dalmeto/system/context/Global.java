/*
 * Holds shared constants: style and business/cartoon codes, digit strings, a refresh interval,
 * reference screen sizes, plain integers named by their digits, and three-state codes for photo
 * auto-sync and network choice.
 */
package com.dalmeto.system.context;

public final class Global {


    public static final String TWO_STRING = "2";

    public static final String ONE_STRING = "1";
    public static final String ZERO_STRING = "0";
    public static final int BUSINESS = 1;
    public static final int CARTOON = 0;

    /**
     * 3*60*1000 = 180000 ms, or three minutes; the l suffix on the last operand makes the product
     * a long.
     */
    public static final long UPDATE_INTERVAL = 3*60*1000l;
    
    public static final float FOUR_EIGHT_ZERO = 480f;
    
    public static final float EIGHT_ZERO_ZERO = 800f;

    public static final float THREE_TWO_ZERO = 320f;
    
    public static final int FOURTY_THREE = 43;
    
    public static final int SEVEN_FIVE = 75;
    
    /**
     * style 样式
     */
    public static final int STYLE_UNDEFINED = -1;
    /**
     * STYLE_CARTOON and STYLE_BUSINESS use the same values, 0 and 1, as CARTOON and BUSINESS;
     * AppContext starts with STYLE_BUSINESS.
     */
    public static final int STYLE_CARTOON = 0;
    public static final int STYLE_BUSINESS = 1;
    
    public static final int FIVETHEEN = 15;
    
    public static final int ONE_THREE_ZERO = 130;
    
    public static final int TEN = 10;
    
    public static final int FOURTY_NINE = 49;
    
    public static final int ONE_TWO_TWO = 122;
    
    public static final int EIGHTTHEEN = 18;
    
    public static final int FOURTY_FOURTY = 44;
    
    public static final int SEVEN_ONE = 71;

    //自动同步图片标识用户是否需要自动同步和提示用户, 刚完成安装, 默认没有设置设用户是否自动同步, 还没弹窗询问用户
    public static final int AUTO_SYNCPHOTO_FIRST = -1;
    //自动同步图片标识用户是否需要自动同步和提示用户, 用户允许同步, 设置开关打开
    public static final int AUTO_SYNCPHOTO_ENABLE = 0;
    //自动同步图片标识用户是否需要自动同步和提示用户, 用户不同步, 设置开关关闭
    public static final int AUTO_SYNCPHOTO_UNENABLE = 1;
    //手机启动第一次启动网络, 默认为运营商网络同步, 只弹窗询问一次
    public static final int NET_FIRST = -1;
    //用户选择网络同步时, 只允许在走wifi时同步
    public static final int NET_ONLY_WIFI = 0;
    //用户选择网络同步时, 允许在走移动运营商网络时同步
    public static final int NET_ALLOW_MOBILE = 1;

        /**
         * The private constructor keeps this class a holder of static constants only.
         */
        private Global() {
            super();
        }
    
}
