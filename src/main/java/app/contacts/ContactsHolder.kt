/*
 * Gives each instance its own coroutine scope under a SupervisorJob, and on construction writes
 * the context's resolver into one shared volatile field that later contact calls read.
 */
package app.contacts

import android.content.ContentResolver
import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Holds the resolver the contact calls use and the scope their results are sent from.
 */
class ContactsHolder(context: Context) {
    val scope = CoroutineScope(SupervisorJob())

    init {
        resolver = context.contentResolver
    }

    companion object {
        @Volatile var resolver: ContentResolver? = null
    }
}
