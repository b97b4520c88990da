package com.dalmeto.market.db;

/**
 * Table and column names of the business market database
 */
public final class BusinessMarketColumns {
    
    /**
     * Holds name constants only; the private constructor keeps the class from being instantiated.
     */
    private BusinessMarketColumns() {

    }

    // DALMETO categories table names
    static final String TABLE_FODDERS = "fodders";

    /**
     * Table names are package-private so only this package builds SQL on them; column names are
     * public.
     */
    static final String TABLE_CATEGORY = "category";

    //类型ID
    public static final String TYPE_ID = "type_id";
    
    //内容ID
    public static final String CONTENT_ID = "content_id";
    
    //内容名称
    public static final String CONTENT_NAME = "content_name";
    
    //图标URL
    public static final String ICON_URL = "icon_url";
    
    //下载次数
    public static final String DOWN_TIMES = "down_times";
    
    //子分类
    public static final String SUBCATEGORY = "subCategory";
    
    //分类ID
    public static final String CATEGORY_ID = "category_id";
    
    //过期时间
    public static final String TIMEOUT = "timeout";
    
    //总条数
    public static final String TOTAL_COUNT = "totalcount";
}
