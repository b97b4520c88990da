/*
 * Names the CompyDetail table, its content URI and the column keys that
 * CompyDetailProviderOperation reads and writes and that DatabaseHelper uses to build the table.
 */
package com.dalmeto.storage.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class CompyDetailColumns implements BaseColumns{
	static final String TABLE_NAME = "CompyDetail";
	static final Uri COMPYDETAIL_URI = Uri.parse("content://com.dalmeto.db.friendprovider/CompyDetail");
	
	public static final String areaCode	= "compy_areaCode";
	public static final String content		= "compy_content";
	public static final String fullPhone	= "compy_fullPhone";
	/**
	 * The stored column name is compy_lastUdpTime, and both the schema and the reads use this
	 * constant, so the two stay in step.
	 */
	public static final String lastUpdTime	= "compy_lastUdpTime";
	public static final String name_en	= "compy_name_en";
	public static final String name_zh	= "compy_name_zh";
	public static final String phone		= "compy_phone";
	public static final String subType	= "compy_subType";
	public static final String type     = "compy_type";
	public static final String version = "compy_version";
	
	private CompyDetailColumns() {
	}
}
