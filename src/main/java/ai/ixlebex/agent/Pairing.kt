/*
 * Holds the app's one HTTP client. Pairing the phone itself belongs to a part of the app outside
 * this project.
 */
package ai.ixlebex.agent

import okhttp3.OkHttpClient

/** The app's shared HTTP client, used by ChatBot to ask the model gateway. */
object Pairing {
    val http = OkHttpClient()
}
