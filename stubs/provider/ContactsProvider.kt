// Stand-in for the device's contacts provider, which Robolectric lacks: the tables contacts,
// raw_contacts and data on an in-memory SQLite database, with the columns this code uses. A new
// raw contact gets a new contact, a data row takes its raw contact's contact_id, and deleting a
// raw contact deletes its data rows. Register it with Robolectric.setupContentProvider.
package provider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

class ContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("create table contacts (_id integer primary key, starred integer default 0)")
                db.execSQL("create table raw_contacts (_id integer primary key, contact_id integer, account_type text, account_name text)")
                db.execSQL("create table data (_id integer primary key, raw_contact_id integer, contact_id integer, mimetype text, data1, data15 blob)")
                db.execSQL("create trigger new_contact after insert on raw_contacts when new.contact_id is null begin " +
                    "insert into contacts (starred) values (0); " +
                    "update raw_contacts set contact_id = last_insert_rowid() where _id = new._id; end")
                db.execSQL("create trigger data_contact after insert on data begin " +
                    "update data set contact_id = (select contact_id from raw_contacts where _id = new.raw_contact_id) where _id = new._id; end")
                db.execSQL("create trigger raw_contact_data after delete on raw_contacts begin " +
                    "delete from data where raw_contact_id = old._id; end")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        return true
    }

    /**
     * Reads the table named by the URI's first path segment directly. The device's provider
     * differs: its data rows also expose columns of their raw contact and contact.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        db.query(uri.pathSegments[0], projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?) =
        ContentUris.withAppendedId(uri, db.insert(uri.pathSegments[0], null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        db.update(uri.pathSegments[0], values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        db.delete(uri.pathSegments[0], selection, selectionArgs)

    /**
     * Gives null for every URI. The device's contacts provider instead reports a MIME type for its
     * contact, raw contact and data URIs.
     */
    override fun getType(uri: Uri): String? = null
}
