/*
 * Keeps a random UUID string in private SharedPreferences as a stable identifier: the getter reads
 * the stored value and, when none exists, creates one and saves it, so later reads return the same
 * string.
 */
package com.ixtatia.mobile.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

@SuppressLint("ApplySharedPref")
class Identifier(private val context: Context) {
    private val prefs: SharedPreferences
    private val prefsIdentifierKey = "identifier"

    init {
        this.prefs = context.getSharedPreferences("identifier", Context.MODE_PRIVATE)
    }

    val identifier: String get() {
        var currentIdentifier = getCurrentIdentifier()

        if (currentIdentifier == null) {
            currentIdentifier = UUID.randomUUID().toString()
            // apply saves to disk in the background, but the in-memory preferences update at once,
            // so the next read already sees this value.
            setCurrentIdentifier(currentIdentifier)
        }

        return currentIdentifier
    }

    private fun getCurrentIdentifier(): String? {
        return prefs.getString(prefsIdentifierKey, null)
    }

    private fun setCurrentIdentifier(identifier: String) {
        prefs.edit()
            .putString(prefsIdentifierKey, identifier)
            .apply()
    }
}
