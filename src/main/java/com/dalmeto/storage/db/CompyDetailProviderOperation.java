/*
 * Stores and fetches CompyResInfo records in the CompyDetail table through the application's
 * ContentResolver at the CompyDetail content URI. insert maps each field to its column, query
 * finds a record by full phone number and rebuilds it, and deleteAllData empties the table. The
 * resolver and the URI are fixed at construction and reused by every call.
 */
package com.dalmeto.storage.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dalmeto.call.compy.CompyResInfo;
import com.dalmeto.system.context.AppContext;

import java.util.ArrayList;
import java.util.List;

public class CompyDetailProviderOperation {
	private ContentResolver mResolver = null;
	private Uri mUri = null;
	
	public CompyDetailProviderOperation() {
		// The resolver is taken once from the application held by AppContext and is reused by all
		// three operations.
		mResolver = AppContext.getInstance().getApplication().getContentResolver();		
		mUri = CompyDetailColumns.COMPYDETAIL_URI;
	}
	
	public void insert(CompyResInfo crInfo) {
		ContentValues values = new ContentValues();
		values.put(CompyDetailColumns.areaCode, crInfo.areaCode);
		values.put(CompyDetailColumns.content, crInfo.content);
		values.put(CompyDetailColumns.fullPhone, crInfo.fullPhone);
		values.put(CompyDetailColumns.lastUpdTime, crInfo.lastUpdateTime);
		values.put(CompyDetailColumns.name_en, crInfo.name_en);
		values.put(CompyDetailColumns.name_zh, crInfo.name_zh);
		values.put(CompyDetailColumns.phone, crInfo.phone);
		values.put(CompyDetailColumns.subType, crInfo.subType);
		values.put(CompyDetailColumns.type, crInfo.type);
		values.put(CompyDetailColumns.version, crInfo.version);
		mResolver.insert(mUri, values);
	}
	
	public void deleteAllData() {
		// A null selection with null arguments removes every row of the table.
		mResolver.delete(mUri, null, null);
	}
	
	public CompyResInfo query(String fullPhone) {
		
		Cursor cursor = mResolver.query(mUri, null, CompyDetailColumns.fullPhone + "=?", new String[]{fullPhone}, null);
		
		List<CompyResInfo> crInfos = new ArrayList<CompyResInfo>();
		while(cursor.moveToNext()){
			CompyResInfo crInfo = new CompyResInfo();
			crInfo.areaCode = cursor.getString(cursor.getColumnIndex(CompyDetailColumns.areaCode));
			crInfo.content = cursor.getString(cursor.getColumnIndex(CompyDetailColumns.content));
			crInfo.fullPhone = cursor.getString(cursor.getColumnIndex(CompyDetailColumns.fullPhone));
			// lastUpdTime is stored as TEXT and parsed back to a long, so a null or non-decimal
			// value makes Long.parseLong throw NumberFormatException.
			crInfo.lastUpdateTime = Long.parseLong(cursor.getString(cursor.getColumnIndex(CompyDetailColumns.lastUpdTime)));			
			crInfo.name_en = cursor.getString(cursor.getColumnIndex(CompyDetailColumns.name_en));
			crInfo.name_zh = cursor.getString(cursor.getColumnIndex(CompyDetailColumns.name_zh));
			crInfo.phone = cursor.getString(cursor.getColumnIndex(CompyDetailColumns.phone));
			crInfo.subType = cursor.getString(cursor.getColumnIndex(CompyDetailColumns.subType));
			crInfo.type = cursor.getString(cursor.getColumnIndex(CompyDetailColumns.type));
			crInfo.version = cursor.getString(cursor.getColumnIndex(CompyDetailColumns.version));				
			crInfos.add(crInfo);
		}
		cursor.close();
		// Every matching row is converted, but only the first is returned; null means no row had
		// this full phone.
		return crInfos.size() > 0 ? crInfos.get(0) : null;

	}
	
}
