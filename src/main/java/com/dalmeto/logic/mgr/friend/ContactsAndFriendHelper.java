/*
 * Reads the device address book through the contacts content provider, using the application's
 * content resolver from AppContext. readSystemContacts walks the contacts that have a name and a
 * phone number, fetches each one's photo and phone rows, and turns every distinct mobile number
 * into a Friend. getContactPhoto is its helper for the photo blob. getContactIdsByPhoneNum works
 * the other way, looking up the contact IDs whose normalized number matches a given number.
 */
package com.dalmeto.logic.mgr.friend;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.dalmeto.friend.model.Friend;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.PinYinHelper;
import com.dalmeto.util.StringUtils;
import com.dalmeto.util.Utils;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ContactsAndFriendHelper {
    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(ContactsAndFriendHelper.class);
    /**
     * The COL_ constants below index into this projection, so its column order and those constants
     * must change together.
     */
    private static final String[] PROJECTION = new String[] {
            Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER,
            Contacts._ID,Contacts.PHOTO_ID};

    private static final int COL_DISPLAY_NAME = 0;
    private static final int COL_HAS_PHONE_NUMBER = 1;
    private static final int COL_ID = 2;
    private static final int COL_PHONE_PHOTO_ID = 3;
    /**
     * Only the number column, at COL_PHONE_NUMBER, is read from these rows.
     */
    private static final String[] PHONESELECTION = new String[] { Phone.NUMBER,
        Phone.DISPLAY_NAME,
        Phone.TYPE };

    private static final int COL_PHONE_NUMBER = 0;

    private ContactsAndFriendHelper(){

    }

    /**
     * 读取手机通信录
     */
    public static List<Friend> readSystemContacts(){
        // Holds every number already added across all contacts. A number shared by two contacts
        // yields one Friend, taken from the contact that comes first in name order.
        Set<String> phoneNumberList = new HashSet<String>(1);
        List<Friend> systemFriendList = new ArrayList<Friend>(1);
       // Excludes contacts with a null or empty display name or without a phone number; the
       // HAS_PHONE_NUMBER check inside the loop repeats that last condition.
       StringBuilder where = new StringBuilder();
       where.append("(" + Contacts.DISPLAY_NAME + " NOT NULL)").append(" AND (")
       .append(Contacts.HAS_PHONE_NUMBER + " = 1)").append(" AND (")
       .append(Contacts.DISPLAY_NAME + " != '')");
       Cursor cursor = AppContext.getInstance().getApplication().getContentResolver().query(Contacts.CONTENT_URI,
            PROJECTION, where.toString(), null,
            Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
       if(cursor != null){
           Cursor phoneCursor = null;
           try {
           // The log text is built across all contacts and written once after the loop.
           StringBuilder log = new StringBuilder();
           log.append("Begin to read system contacts:");
           while(cursor.moveToNext()){
               int id = cursor.getInt(COL_ID);
               String phoneId = cursor.getString(COL_PHONE_PHOTO_ID);
               if(cursor.getInt(COL_HAS_PHONE_NUMBER) > 0){
                   String diaplayName = cursor.getString(COL_DISPLAY_NAME);
                   log.append("---name=").append(diaplayName);
                   byte[] photobyte = getContactPhoto(phoneId);
                   phoneCursor = AppContext.getInstance().getApplication().getContentResolver()
                        .query(Phone.CONTENT_URI, PHONESELECTION,
                        Phone.CONTACT_ID + "=" + id, null, null);
                   if(phoneCursor != null){
                       while (phoneCursor.moveToNext()) {
                           Friend friend = null;
                           String number = phoneCursor.getString(COL_PHONE_NUMBER);
                           // Separators are stripped before the mobile test and the duplicate
                           // check, so differently formatted copies of one number match.
                           number = PhoneNumberUtils.stripSeparators(number);
                           if(!Utils.IsContactMobilePhone(number)){
                               LOGGER.i("phoneNumber is not mobilephone "+number);
                               continue;
                           }
                           if(!phoneNumberList.contains(number)){
                               phoneNumberList.add(number);
                               friend  = new Friend();
                               friend.setName(diaplayName);
                               friend.setFirstLetter(PinYinHelper.getFirstLetter(diaplayName));
                               friend.setPhoneNumber(number);
                               if(photobyte != null){
                                   friend.setmPhotoByte(photobyte);
                               }
                               systemFriendList.add(friend);
                               // Cleared after the first added number, so a contact with several
                               // mobile numbers gets its photo only on its first Friend.
                               photobyte = null;
                               log.append(", firstLetter=").append(friend.getFirstLetter());
                               log.append(", phoneNumber=").append(friend.getPhoneNumber());
                           }
                       }
                       // Each contact's phone cursor is closed here before the next query
                       // reassigns the variable, since the finally block reaches only the last
                       // one.
                       if(phoneCursor != null && !phoneCursor.isClosed()){
                           phoneCursor.close();
                           }
                   }
               }
           }
           LOGGER.i(log.toString());
           } finally {
               // The cursors are closed even when reading ends with an exception.
               if(phoneCursor != null && !phoneCursor.isClosed()){
                   phoneCursor.close();
               }
               if(cursor != null && !cursor.isClosed()){
                   cursor.close();
               }
           }
       }else{
           LOGGER.i("readSystemContacts cursor is null");
       }
        // Empty rather than null when the contacts query returns no cursor or no contact
        // qualifies.
        return systemFriendList;
    }


    /**
     * 读取头像
     */
    private static byte[] getContactPhoto(String mPhotoNum) {
         byte[] data = null;
        // Looks in the generic data table for the row whose _ID equals the photo ID read from the
        // contact and whose MIME type is the photo type; only the first match is read.
        Uri uri = Uri.parse("content://com.android.contacts/data");

        // 在data表中,data15字段是存放相片的二进制信息
        String selection = ContactsContract.CommonDataKinds.Phone._ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " ='"
                + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
        Cursor cursor = AppContext.getInstance().getApplication().getContentResolver().query(uri, null, selection,
                new String[] { String.valueOf(mPhotoNum) }, null);
        if(cursor.moveToFirst()){
            data = cursor.getBlob(cursor.getColumnIndex("data15"));
        }
        cursor.close();

        // An empty blob is reported the same as no photo, so callers need to test only for null.
        if(data == null||data.length==0){
            data = null;
        }


        return data;
    }


    /**
     * Returns IDs from phone rows whose NORMALIZED_NUMBER matches the number. It returns null for
     * an empty number, when nothing matches, or when the query throws.
     */
    public static int[] getContactIdsByPhoneNum(String phoneNum) {
        int[] result = null;
        if(!TextUtils.isEmpty(phoneNum)) {
            String newPhoneNum = "+86" + phoneNum;
            StringBuilder finalPhoneNum = new StringBuilder();
            Cursor phoneCursor = null;
            boolean cursorNull = false;
            int count = 0;
            int[] idList = null;

            try {
                finalPhoneNum.append(Phone.NORMALIZED_NUMBER + " = ?");
                // The first lookup compares against the value that StringUtils.reverse returns for
                // the number.
                phoneCursor = AppContext.getInstance().getApplication().getContentResolver()
                        .query(Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID, Phone.NORMALIZED_NUMBER},
                        finalPhoneNum.toString(), new String[]{StringUtils.reverse(phoneNum)}, null);
                if (phoneCursor == null) {
                    cursorNull = true;
                } else {
                    count = phoneCursor.getCount();
                }
                // If there is no cursor or no match, a second lookup puts "+86" in front, so
                // "12345" becomes "+8612345". The first cursor is closed beforehand so it is not
                // lost when the variable is reassigned.
                if (count == 0) {
                    if (!cursorNull) {
                        phoneCursor.close();
                        phoneCursor = null;
                    }
                    finalPhoneNum = new StringBuilder();
                    finalPhoneNum.append(Phone.NORMALIZED_NUMBER + " = ?");
                    phoneCursor = AppContext.getInstance().getApplication().getContentResolver()
                            .query(Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID, Phone.NORMALIZED_NUMBER},
                            finalPhoneNum.toString(), new String[]{newPhoneNum}, null);
                    if (phoneCursor != null) {
                        count = phoneCursor.getCount();
                    }
                }

                if (count > 0) {
                    // Sized from getCount and filled from CONTACT_ID, column 0 of the projection,
                    // one entry per row. If several phone rows of one contact match, its ID
                    // appears more than once.
                    idList = new int[count];
                    int tempIndex = 0;
                    while (phoneCursor.moveToNext()) {
                        idList[tempIndex] = phoneCursor
                                .getInt(0);
                        tempIndex++;
                    }
                }

            } catch (SQLiteException e) {
                // The finally block still runs, so the cursor is closed and the caller gets null.
                return result;
            } catch (Exception e) {
                return result;
            }  finally {
                if (phoneCursor != null) {
                    phoneCursor.close();
                }
            }
            result = idList;
        }

        return result;
    }

}
