/*
 * Stand-in for the device's contacts database (the contacts provider, authority
 * com.android.contacts), which Robolectric does not have. It keeps the rows that the host's part
 * inserts (contacts, and data rows of any kind) in an in-memory SQLite database, and answers
 * queries on the contacts, data, phones, postal addresses and emails URIs by running the caller's
 * own selection, arguments and order on them. has_phone_number is worked out from the data rows.
 * Whoever plays the host registers it.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProviderStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table contacts_table (_id integer primary key, display_name text, in_visible_group integer default 1)");
        db.execSQL("create table data (_id integer primary key autoincrement, contact_id integer, raw_contact_id integer, mimetype text,"
                + " data1 text, data2 text, data3 text, data4 text, data5 text, data6 text, data7 text, data8 text, data9 text, data10 text)");
        db.execSQL("create view contacts as select _id, display_name, in_visible_group, exists (select 1 from data where data.contact_id = contacts_table._id and mimetype = '"
                + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') as has_phone_number from contacts_table");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isContacts(uri)) {
            return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
        }
        String mimetype = mimetypeOf(uri);
        if (mimetype == null) {
            return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
        }
        String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        args[0] = mimetype;
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return db.query("data", projection, "mimetype = ?" + (selection == null ? "" : " and (" + selection + ")"), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(isContacts(uri) ? "contacts_table" : "data", null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private static boolean isContacts(Uri uri) {
        return uri.getPath().startsWith(ContactsContract.Contacts.CONTENT_URI.getPath());
    }

    private static String mimetypeOf(Uri uri) {
        if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
            return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        }
        if (uri.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI)) {
            return ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
        }
        if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
            return ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
        }
        return null;
    }
}
