/*
 * Reads the consent Intent from the resultData extra, or null if absent.
 */
package foreground

import android.content.Intent

object IntentHelper {
    // Typed getParcelableExtra, Android 13+
    fun resultDataOf(intent: Intent): Intent? =
        intent.getParcelableExtra("resultData", Intent::class.java)
}
