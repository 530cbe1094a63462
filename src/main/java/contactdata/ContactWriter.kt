/*
 * Moves contacts between ContactData and the Contacts provider. appendFields queues inserts for a
 * batch, writePhoto updates or inserts a photo row directly, and query reads a contact back in the
 * map shape that ContactParser.parse takes. query starts from one raw contact, climbs to its
 * contact, then reads every data row of that contact, so rows of all its raw contacts merge into
 * one map. The flags decide which keys appear, so a caller can tell a missing key from an empty
 * list.
 */
package contactdata

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

object ContactWriter {
    /** Adds one insert per value of the ten kinds to the raw contact. */
    fun appendFields(data: ContactData, ops: ArrayList<ContentProviderOperation>, rawContactId: String) {
        // data.values follows the order of kinds. A kind with an empty list adds nothing, and each
        // string becomes its own row.
        for ((key, values) in data.values) {
            for (value in values) {
                // Operations are only queued here, and nothing is written until the caller applies
                // the list. rawContactId.toLong() throws NumberFormatException for a non-numeric
                // id.
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId.toLong())
                    .withValue(Data.MIMETYPE, ContactParser.kinds[key])
                    .withValue(Data.DATA1, value)
                    .build())
            }
        }
    }

    /** Updates the raw contact's photo row, or inserts one when it has none. */
    fun writePhoto(resolver: ContentResolver, bytes: ByteArray, rawContactId: Long) {
        val values = ContentValues()
        values.put(Photo.PHOTO, bytes)
        // The update matches the raw contact's existing photo row. A raw contact with no photo row
        // gives 0 updated rows and falls through to the insert below.
        val updated = resolver.update(
            Data.CONTENT_URI, values, "${Data.RAW_CONTACT_ID}=? and ${Data.MIMETYPE}=?",
            arrayOf(rawContactId.toString(), Photo.CONTENT_ITEM_TYPE),
        )
        // The link columns are added only for the insert, because the update's selection already
        // fixes the raw contact and the mime type.
        if (updated == 0) {
            values.put(Data.RAW_CONTACT_ID, rawContactId)
            values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
            resolver.insert(Data.CONTENT_URI, values)
        }
    }

    /** Maps each row of [uri] whose [column] equals [id]. */
    private fun <T> ContentResolver.rows(
        uri: Uri, projection: Array<String>, column: String, id: String, row: (Cursor) -> T,
    ): List<T> = query(uri, projection, "$column=?", arrayOf(id), null)?.use {
        val list = mutableListOf<T>()
        // Rows are mapped in cursor order. A null cursor gives an empty list through the elvis,
        // and use closes the cursor even if row throws.
        while (it.moveToNext()) list.add(row(it))
        list
    } ?: emptyList()

    /**
     * Reads the contact of the selected raw contact as one map in the shape [ContactParser.parse]
     * reads, or an empty list when that raw contact is gone. The flags add or gate their keys.
     */
    fun query(
        resolver: ContentResolver, selectedRawContactId: String,
        withThumbnails: Boolean, photoHiRes: Boolean,
        groups: Boolean, accounts: Boolean,
        organizations: Boolean, displayNames: Boolean,
        phones: Boolean, emails: Boolean,
    ): List<Map<String, Any?>> {
        // Step one maps the raw contact to its contact id. If no raw_contacts row has that _id
        // (raw id 99 in the test), the call returns an empty list and reads nothing else.
        val contactId = resolver.rows(
            RawContacts.CONTENT_URI, arrayOf(RawContacts.CONTACT_ID), RawContacts._ID, selectedRawContactId,
        ) { it.getString(0) }.firstOrNull() ?: return emptyList()

        val contact = mutableMapOf<String, Any?>("id" to contactId)
        // starred is true only when the column equals 1. A missing contacts row also gives false.
        contact["starred"] = resolver.rows(
            Contacts.CONTENT_URI, arrayOf(Contacts.STARRED), Contacts._ID, contactId,
        ) { it.getInt(0) == 1 }.firstOrNull() ?: false
        // Lists rawId, type and name for every raw contact of the contact, not just the selected
        // one.
        if (accounts) {
            contact["accounts"] = resolver.rows(
                RawContacts.CONTENT_URI,
                arrayOf(RawContacts._ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME),
                RawContacts.CONTACT_ID, contactId,
            ) { mapOf("rawId" to it.getString(0), "type" to it.getString(1), "name" to it.getString(2)) }
        }

        // Only these four kinds can be switched off. Any other kind passes through the elvis as
        // true. For example, phones=false drops the phones key while notes stays.
        val gated = mapOf(
            "organizations" to organizations, "name" to displayNames,
            "phones" to phones, "emails" to emails,
        )
        val kinds = ContactParser.kinds.filterKeys { gated[it] ?: true }
        // values and contact hold the same list objects, so rows added in the scan below show up
        // in contact without a second put.
        val values = kinds.keys.associateWith { mutableListOf<String>() }
        contact.putAll(values)
        val groupIds = mutableListOf<String>()
        var photo: ByteArray? = null
        var photoUri: String? = null
        // One scan over the contact's data rows sorts each row by mime type. Rows of an unknown or
        // gated-off kind match no entry and are dropped.
        resolver.rows(
            Data.CONTENT_URI, arrayOf(Data._ID, Data.MIMETYPE, Data.DATA1, Photo.PHOTO), Data.CONTACT_ID, contactId,
        ) {
            when (val mime = it.getString(1)) {
                Photo.CONTENT_ITEM_TYPE -> {
                    // If there are several photo rows, the last one read wins. photoUri is
                    // Data.CONTENT_URI with that row's own _id appended.
                    photo = it.getBlob(3)
                    photoUri = ContentUris.withAppendedId(Data.CONTENT_URI, it.getLong(0)).toString()
                }
                // Group ids come from DATA1 and are collected whether or not groups is set. Only
                // adding the key depends on the flag.
                GroupMembership.CONTENT_ITEM_TYPE -> groupIds.add(it.getString(2))
                else -> kinds.entries.find { kind -> kind.value == mime }
                    ?.let { kind -> values.getValue(kind.key).add(it.getString(2)) }
            }
        }
        // photoUri is always put, and it is null when there is no photo row. thumbnail and photo
        // carry the same Photo.PHOTO blob, so the two flags only choose which keys get it.
        contact["photoUri"] = photoUri
        if (withThumbnails) contact["thumbnail"] = photo
        if (photoHiRes) contact["photo"] = photo
        if (groups) contact["groups"] = groupIds
        // Returns a one-element list on success. The list is empty only when the raw contact is
        // gone.
        return listOf(contact)
    }
}
