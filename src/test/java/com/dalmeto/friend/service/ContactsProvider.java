/*
 * Acts as the phone's address book for tests in an in-memory SQLite database with three tables:
 * contacts, raw contacts, and data rows, where the mimetype tells phone-number rows from photo
 * rows. The add, rename and remove helpers write to the tables directly. The ContentProvider
 * methods serve the app's resolver calls, choosing the table from the URI's first path segment.
 * Both the helpers and the resolver writes end by notifying the phones URI, so an observer
 * registered there hears of every change.
 */
package com.dalmeto.friend.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

/**
 * The phone's address book for the tests (authority com.android.contacts): contacts, raw
 * contacts and data rows (phone numbers and photos) in memory, with the columns the app reads.
 * Every change notifies Phone.CONTENT_URI, as the contacts provider does.
 */
public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so its contents last only as long as this
        // provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, photo_id INTEGER)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER)");
        // The data columns follow the contacts provider's generic names: data1 the number, data2
        // its type, data4 the normalized number, data15 the photo bytes.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 INTEGER, data4 TEXT, data15 BLOB, display_name TEXT, is_super_primary INTEGER)");
        return true;
    }

    /** Adds a contact with one mobile number and, when given, a photo; returns its id. */
    public long add(String name, String number, byte[] photo) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("has_phone_number", 1);
        // The row id returned here is the contact id that the raw contact and data rows point back
        // to.
        long id = db.insert("contacts", null, contact);
        ContentValues raw = new ContentValues();
        raw.put("contact_id", id);
        long rawId = db.insert("raw_contacts", null, raw);
        ContentValues phone = new ContentValues();
        phone.put("raw_contact_id", rawId);
        phone.put("contact_id", id);
        phone.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        phone.put("data1", number);
        phone.put("data2", Phone.TYPE_MOBILE);
        // Keeps only the digits behind the prefix; "138-7000-0006" becomes "+8613870000006".
        phone.put("data4", "+86" + number.replaceAll("[^0-9]", ""));
        phone.put("display_name", name);
        db.insert("data", null, phone);
        if (photo != null) {
            ContentValues picture = new ContentValues();
            picture.put("raw_contact_id", rawId);
            picture.put("contact_id", id);
            picture.put("mimetype", Photo.CONTENT_ITEM_TYPE);
            picture.put("data15", photo);
            ContentValues photoId = new ContentValues();
            // The new photo data row's id becomes the contact's photo_id.
            photoId.put("photo_id", db.insert("data", null, picture));
            db.update("contacts", photoId, "_id=?", new String[] { String.valueOf(id) });
        }
        changed();
        return id;
    }

    public void rename(long id, String name) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        db.update("contacts", values, "_id=?", new String[] { String.valueOf(id) });
        // The name is stored on the contact and on each of its data rows, so it is changed in both
        // places so that a query of either table sees the new name.
        db.update("data", values, "contact_id=?", new String[] { String.valueOf(id) });
        changed();
    }

    public void remove(long id) {
        String[] args = { String.valueOf(id) };
        db.delete("contacts", "_id=?", args);
        db.delete("raw_contacts", "contact_id=?", args);
        // Deletes by contact id in all three tables, so phone and photo rows go with the contact.
        db.delete("data", "contact_id=?", args);
        changed();
    }

    /** The photo stored for the contact, or null. */
    public byte[] photo(long id) {
        // Finds the photo through the contact's raw contacts; when none has a photo row,
        // moveToFirst fails and null is returned.
        try (Cursor c = db.rawQuery("SELECT data15 FROM data WHERE mimetype=? AND raw_contact_id IN"
                + " (SELECT _id FROM raw_contacts WHERE contact_id=?)", new String[] { Photo.CONTENT_ITEM_TYPE, String.valueOf(id) })) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    private void changed() {
        // Whatever table changed, only the phones URI is notified.
        getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table(uri));
        // Phone queries read the shared data table, so photo rows are filtered out by mimetype.
        if (uri.getPath().startsWith("/data/phones")) {
            builder.appendWhere("mimetype='" + Phone.CONTENT_ITEM_TYPE + "'");
        }
        return builder.query(db, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        changed();
        // The returned URI is the given one with the new row id appended, e.g. .../raw_contacts/5.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int count = db.update(table(uri), values, selection, args);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = db.delete(table(uri), selection, args);
        changed();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Needs at least one path segment: "contacts" maps to contacts, "raw_contacts" to
     * raw_contacts, and anything else, such as data/phones, maps to data.
     */
    private static String table(Uri uri) {
        String first = uri.getPathSegments().get(0);
        if (ContactsContract.Contacts.CONTENT_URI.getLastPathSegment().equals(first)) {
            return "contacts";
        }
        return "raw_contacts".equals(first) ? "raw_contacts" : "data";
    }
}
