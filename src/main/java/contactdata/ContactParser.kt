/*
 * Turns the caller's loosely typed contact map into a ContactData. It also defines the ten data
 * kinds that reading and writing both walk, in the order they are listed. Every value of a kind is
 * a single DATA1 string, so a kind with several columns keeps only DATA1.
 */
package contactdata

import android.provider.ContactsContract.CommonDataKinds

/**
 * Holds only the raw contact id. The type and name that query puts in each account map are dropped
 * by parse.
 */
class Account(val rawId: String)

/**
 * A contact as the caller sends it. [values] holds the DATA1 values of each kind in [ContactParser.kinds].
 */
class ContactData(
    val contactId: String,
    val accounts: List<Account>,
    val photo: ByteArray?,
    val photoUri: String?,
    val starred: Boolean,
    val values: Map<String, List<String>>,
)

/**
 * kinds is a LinkedHashMap, so it iterates in the listed order. That order fixes the key order of
 * the values map in parse and in query. In parse, a missing id makes the String cast throw, while
 * list elements are unchecked until they are used.
 */
object ContactParser {
    // Map key -> mime type of the ten kinds; each keeps its value in DATA1.
    val kinds = linkedMapOf(
        "name" to CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
        "nickname" to CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
        "phones" to CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
        "emails" to CommonDataKinds.Email.CONTENT_ITEM_TYPE,
        "addresses" to CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
        "organizations" to CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
        "websites" to CommonDataKinds.Website.CONTENT_ITEM_TYPE,
        "ims" to CommonDataKinds.Im.CONTENT_ITEM_TYPE,
        "events" to CommonDataKinds.Event.CONTENT_ITEM_TYPE,
        "notes" to CommonDataKinds.Note.CONTENT_ITEM_TYPE,
    )

    /** A missing kind or account list is empty; a missing starred is false. */
    @Suppress("UNCHECKED_CAST")
    fun parse(map: Map<String, Any?>) = ContactData(
        contactId = map["id"] as String,
        accounts = (map["accounts"] as List<Map<String, Any?>>? ?: emptyList())
            .map { Account(it["rawId"] as String) },
        photo = map["photo"] as ByteArray?,
        photoUri = map["photoUri"] as String?,
        starred = map["starred"] as Boolean? ?: false,
        values = kinds.keys.associateWith { map[it] as List<String>? ?: emptyList() },
    )
}
