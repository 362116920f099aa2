/*
 * Android's part in the tests and the run: WhatsApp's chat notifications as a listener gets them, and what
 * the bot sent back through their quick-reply action.
 */
package ai.ixlebex.agent

import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import java.util.concurrent.ExecutorService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's owner, as WhatsApp names the owner's own lines. */
val OWNER: Person = Person.Builder().setName("You").build()

/** A chat notification with these (sender, text) lines, the owner's under [OWNER], and a quick-reply action. */
fun whatsApp(c: Context, chat: String, lines: List<Pair<String, String>>, reply: Boolean = true,
             pkg: String = "com.whatsapp", flags: Int = 0): StatusBarNotification {
    val style = Notification.MessagingStyle(OWNER).setConversationTitle(chat)
    lines.forEachIndexed { i, (who, text) ->
        style.addMessage(text, 1000L * (i + 1), if (who == OWNER.name) OWNER else Person.Builder().setName(who).build())
    }
    val b = Notification.Builder(c, "chats").setSmallIcon(android.R.drawable.sym_def_app_icon).setStyle(style)
    if (reply) b.addAction(Notification.Action.Builder(null, "Reply",
        PendingIntent.getBroadcast(c, 0, Intent("reply"), PendingIntent.FLAG_MUTABLE))
        .addRemoteInput(RemoteInput.Builder("text").build()).build())
    val n = b.build().also { it.flags = it.flags or flags }
    return StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0)
}

/** Waits until the bot's worker has done all that it was given. */
fun ChatBot.awaitWork() {
    (ChatBot::class.java.getDeclaredField("work").apply { isAccessible = true }.get(this) as ExecutorService).submit {}.get()
}

/** The answers sent so far through quick-reply actions, oldest first. */
fun sentAnswers() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
    .mapNotNull { RemoteInput.getResultsFromIntent(it)?.getCharSequence("text")?.toString() }
