/*
 * Names the columns of the friends table and builds the content URI that FriendProvider resolves
 * to that table. BaseColumns supplies the _id column that FriendProvider matches for single-friend
 * URIs.
 */
package com.dalmeto.storage.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 表信息 DataBase Columns
 * 
 */
public final class FriendColumns implements BaseColumns {
    /**
     * The class only carries constants and is never instantiated.
     */
    private FriendColumns() {
    }

    public static final String NAME = "name";
    public static final String REMARK = "remark";
    public static final String FRIEND_PHOTO_ADDRESS = "friend_photo_address";
    public static final String CONTENT_CODE = "content_code";
    public static final String USER_ID = "user_id";
    public static final String APP_ID = "app_id";
    public static final String PHONE_NUMBER = "phone_number";
    public static final String PHONE_SHOW_URL = "phone_show_url";
    public static final String IS_NET_FRIEND = "is_net_friend";
    public static final String IS_BUSINESS_STYLE = "is_business_style";
    public static final String IS_ATTENTION = "is_attention";
    public static final String DELETE_FLAG = "delete_flag";
    public static final String CONTACT_SYNC_FLAG = "contact_sync";
    public static final String CONTACT_PHOTO = "contact_photo";
    public static final String FIRST_LETTER = "first_letter";
    public static final String GENDER = "gender";
    public static final String AGE = "age";
    public static final String SIGNATURE = "signature";
    public static final String NICKNAME = "nickname";

    /**
     * Same pattern that FriendProvider registers for one friend by row id.
     */
    static final String PATH_DIRECTORY_ID = "friends" + "/#";

    static final String TABLE_NAME = "friends";
    /**
     * Built from the provider's authority and the table name, so the provider's matcher maps it to
     * the friends table.
     */
    static final Uri FRIENDS_URI = Uri.parse("content://" + FriendProvider.AUTHORITY + "/"
            + TABLE_NAME);

}
