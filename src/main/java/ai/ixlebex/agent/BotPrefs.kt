/*
 * Keeps the bot's on/off switch and target group name in the "account" shared preferences, and
 * ChatBot reads both on every WhatsApp notification.
 */
package ai.ixlebex.agent

import android.content.Context
import android.content.SharedPreferences

/**
 * Toggle + target group for the WhatsApp bot. The bot only reads and answers
 * inside this one group.
 *
 * OFF by default.
 */
object BotPrefs {

    /** Messages mentioning any of these ARE the call to reply to. */
    val TRIGGERS = listOf("@عقول", "@ixlebex")

    private fun prefs(c: Context) = c.getSharedPreferences("account", Context.MODE_PRIVATE)

    fun on(c: Context) = prefs(c).getBoolean("bot_on", false)
    fun setOn(c: Context, v: Boolean) = prefs(c).edit().putBoolean("bot_on", v).apply()

    fun group(c: Context) = prefs(c).getString("bot_group", "") ?: ""
    /**
     * The name is trimmed before saving; an empty group keeps the bot silent because ChatBot
     * rejects an empty target.
     */
    fun setGroup(c: Context, v: String) = prefs(c).edit().putString("bot_group", v.trim()).apply()
}
