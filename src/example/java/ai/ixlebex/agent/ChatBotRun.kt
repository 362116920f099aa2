/*
 * Starts the bot under Robolectric, which plays Android: it reads a chat file (first line the WhatsApp chat
 * title, then one "sender: text" line a message) and posts the chat's notification after each message, as
 * WhatsApp does. Each answer the bot sends through the quick-reply action is printed and joins the chat as
 * the owner's line. Run: mvn -q test -Dtest=ChatBotRun -Dchat=FILE -Dgroup=NAME [-Dtoken=T -Dname=N]
 * -Dixlebex.gateway=URL (see the README).
 */
package ai.ixlebex.agent

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChatBotRun {
    @Test fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val file = File(System.getProperty("chat")).readLines().filter { it.isNotBlank() }
        BotPrefs.setOn(app, true)
        BotPrefs.setGroup(app, System.getProperty("group", ""))
        System.getProperty("token")?.let {
            app.getSharedPreferences("account", 0).edit().putString("token", it)
                .putString("name", System.getProperty("name", "")).apply()
        }
        val bot = Robolectric.buildService(ChatBot::class.java).create().get()
        bot.onListenerConnected()
        val chat = mutableListOf<Pair<String, String>>()
        for (line in file.drop(1)) {
            chat += line.substringBefore(": ").trim() to line.substringAfter(": ").trim()
            val before = sentAnswers().size
            bot.onNotificationPosted(whatsApp(app, file[0], chat))
            bot.awaitWork()
            for (answer in sentAnswers().drop(before)) {
                println("${OWNER.name} (bot): $answer")
                chat += OWNER.name.toString() to answer
            }
        }
    }
}
