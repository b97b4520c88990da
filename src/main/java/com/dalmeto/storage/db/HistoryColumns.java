/*
 * Defines the history table's name, its content URI under the friend provider authority, and its
 * column names, with _ID inherited from BaseColumns.
 */
package com.dalmeto.storage.db;

import android.net.Uri;
import android.provider.BaseColumns;

public final class HistoryColumns implements BaseColumns
{
    static final String TABLE_NAME = "history";
    
    static final Uri HISTORY_URI = Uri.parse("content://com.dalmeto.db.friendprovider/" + TABLE_NAME);
    
    /**
     * 用户id
     */
    public static final String USER_ID = "user_id";
    
    /**
     * 模板ID
     */
    public static final String ICON_CONTENTCODE = "icon_contentcode";
    
    /**
     * icon网络地址
     */
    public static final String ICON_NETURL = "icon_neturl";
    
    /**
     * icon创建日期
     */
    public static final String ICON_CREATEDATE = "icon_createdate";
    
    /**
     * icon类型
     */
    public static final String ICON_TYPE = "icon_type";
    
    /**
     * 服务器对应type字段
     */
    public static final String SERVER_SUBTYPE = "subtype";
    
    /**
     * The private constructor stops this constants holder from being instantiated.
     */
    private HistoryColumns()
    {
    };
}
