/*
 * Reads the linked account from the "account" shared preferences, which BotPrefs shares. Linking
 * the phone, which writes "token" and "name", belongs to a part of the app outside this project.
 */
package ai.ixlebex.agent

import android.content.Context

/** The account this phone is linked to. */
object Store {

    /** The token the gateway is asked with, and the owner's name. */
    data class Account(val token: String, val name: String)

    /** The linked account, or null while no token is kept. */
    fun account(c: Context): Account? {
        val prefs = c.getSharedPreferences("account", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return null
        return Account(token, prefs.getString("name", "") ?: "")
    }
}
