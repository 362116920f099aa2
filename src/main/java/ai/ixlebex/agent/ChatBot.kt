/*
 * Reacts to WhatsApp notifications from the chosen group by replying to mentions through the
 * notification's own quick-reply action. Each notification's message lines are de-duplicated into
 * a short rolling transcript. If any line mentions a trigger and the rate limits allow, a snapshot
 * of the transcript goes to a single worker thread. That thread asks a model gateway for an answer
 * and sends it back. The callback changes history, seen, replies and lastReplyAt, while the worker
 * appends to mine, which the loop guard later reads.
 */
package ai.ixlebex.agent

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import java.time.LocalTime
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Watches WhatsApp notifications. When one comes from our chosen group, it
 * carries the message AND a quick-reply button (remoteInput) — so the bot can
 * answer *without opening WhatsApp at all*. That's the "background" reply.
 *
 * It is conservative on purpose: a minimum gap between replies and an hourly cap,
 * only inside the chosen group, only when a message actually mentions a trigger,
 * and never answering its own replies (a loop guard).
 */
class ChatBot : NotificationListenerService() {

    /** Rolling transcript of the group, newest last — this is the "memory". */
    private val history = ArrayDeque<Pair<String, String>>()        // sender, text
    /** Message keys already considered, so lines repeated in updated notifications are handled once. */
    private val seen = HashSet<String>()

    /** Timestamps of our own replies within the last hour. */
    private val replies = ArrayDeque<Long>()

    /**
     * Texts this bot sent — to avoid answering our own message as if it were a question. The worker
     * adds to it while the callback reads it, so it is a concurrent deque.
     */
    private val mine = ConcurrentLinkedDeque<String>()

    /** When the last reply was sent. */
    private var lastReplyAt = 0L

    /**
     * A single thread runs model calls and sends one at a time, in the order they are queued, off
     * the notification callback.
     */
    private val work = Executors.newSingleThreadExecutor()

    override fun onListenerConnected() {
        connected = true
        note("chat bot listening")
    }

    override fun onListenerDisconnected() { connected = false }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Notifications from every other package are ignored.
        if (sbn.packageName != "com.whatsapp") return
        if (!BotPrefs.on(this)) return

        val n = sbn.notification ?: return
        // Group-summary notifications are skipped, so only individual chat notifications are read.
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val extras = n.extras ?: return

        // The chat this notification is from — for a group, its name.
        val chat = (extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
            ?: extras.getCharSequence(Notification.EXTRA_TITLE))?.toString() ?: return

        val target = BotPrefs.group(this)
        // This is a loose containment test: "Ixlebex Team (5)" becomes "ixlebexteam5", which contains
        // "ixlebexteam" from "Ixlebex Team". A short target can match several chats, and an empty
        // target matches none.
        if (target.isEmpty() || !normalize(chat).contains(normalize(target))) {
            note("not the bot group: ${chat.take(30)}")
            return
        }

        // Pull every line of this WhatsApp-style notification (a batch).
        val msgs = Notification.MessagingStyle.Message.getMessagesFromBundleArray(
            extras.getParcelableArray(Notification.EXTRA_MESSAGES)
        )

        // The variable is overwritten in the loop, so only the last triggering line of a batch is
        // answered.
        var trigger: Pair<String, String>? = null          // the line that needs an answer
        for (m in msgs) {
            val who = (m.senderPerson?.name?.toString() ?: m.sender?.toString()) ?: continue
            val text = m.text?.toString()?.trim() ?: continue

            // Skip our own replies.
            if (mine.any { it == text || it.startsWith(text) || text.startsWith(it.take(60)) }) continue

            // Updated notifications repeat earlier lines. The key drops repeats so they neither
            // reenter history nor trigger again. Identical text from the same sender with the same
            // timestamp collapses into one.
            val key = "${m.timestamp}|$who|${text.hashCode()}"
            if (!seen.add(key)) continue

            history.addLast(who to text)
            // History keeps only the newest 15 lines.
            while (history.size > 15) history.removeFirst()

            if (BotPrefs.TRIGGERS.any { text.contains(it, ignoreCase = true) }) trigger = who to text
        }
        // The whole set is cleared past 2000 keys, so lines still shown in a later notification
        // count as new once more.
        if (seen.size > 2000) seen.clear()

        // Lines without a trigger stay in history as context but get no reply.
        val call = trigger ?: run { note("group message without @عقول"); return }

        // Rate-limit: prune to last hour, then check spacing and burst.
        val now = System.currentTimeMillis()
        // Replies older than one hour (3,600,000 ms) are dropped from the count first.
        while (replies.isNotEmpty() && now - replies.first() > 3_600_000) replies.removeFirst()
        // For example, a reply 15 s ago gives 15000 < 20000, so this one is skipped. A 31st reply
        // within the hour is skipped too.
        if (now - lastReplyAt < MIN_GAP_MS || replies.size >= MAX_PER_HOUR) {
            note("skipped (rate limit): ${call.second.take(40)}"); return
        }

        // The action that quick-replies from the notification.
        val action = n.actions?.firstOrNull { !it.remoteInputs.isNullOrEmpty() }
        if (action == null) { note("no reply button on the notification"); return }

        // The copy keeps the worker from seeing later changes to history.
        val convo = history.toList()
        // The slot is counted before the model answers, so failed or empty answers still use up
        // spacing and hourly quota.
        lastReplyAt = now.also { replies.addLast(it) }

        work.execute {
            // A missing account, HTTP error, empty text or exception all yield null, and the task
            // ends without sending.
            val answer = try { ask(convo, call) } catch (e: Exception) {
                note("model failed: ${e.message}"); null
            } ?: return@execute
            try {
                val results = Bundle()
                // The same answer is placed under every remote input's result key.
                for (ri in action.remoteInputs) results.putCharSequence(ri.resultKey, answer)
                val intent = Intent()
                RemoteInput.addResultsToIntent(action.remoteInputs, intent, results)
                // The answer is recorded before sending so its echo in the next notification is
                // skipped. Only the last 20 are kept.
                mine.addLast(answer); while (mine.size > 20) mine.removeFirst()
                action.actionIntent.send(this@ChatBot, 0, intent)
                AgentService.recent.addFirst("${LocalTime.now().withNano(0)}  ✓ WhatsApp «${call.first.take(14)}»")
                note("answered ${call.first}: ${answer.take(60)}")
            } catch (e: Exception) {
                note("reply failed: ${e.message}")
            }
        }
    }

    /**
     * Builds one user turn from the transcript, posts it with the account token and returns the
     * joined text blocks, or null.
     */
    private fun ask(convo: List<Pair<String, String>>, call: Pair<String, String>): String? {
        val token = Store.account(this)?.token ?: run { note("not linked"); return null }

        val transcript = convo.joinToString("\n") { "${it.first}: ${it.second}" }
        // The user turn lists the recent group lines, then asks for an answer to the triggering
        // sender's message.
        val user = "آخر رسائل الكروب:\n$transcript\n\n" +
            "المطلوب: أجب على رسالة «${call.first}»: ${call.second}"

        // The persona falls back to a generic owner label when the account name is empty or
        // absent.
        val body = JSONObject()
            .put("model", MODEL)
            .put("max_tokens", 400)
            .put("system", system(Store.account(this)?.name?.ifEmpty { null } ?: "صاحب الحساب", BotPrefs.group(this)))
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", user)))

        val req = Request.Builder()
            .url(GATEWAY)
            .header("authorization", "Bearer $token")
            .header("anthropic-version", "2023-06-01")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

        // This blocking call is fine here because ask only runs on the worker. use closes the
        // response. A non-JSON body throws and is reported as a model failure.
        Pairing.http.newCall(req).execute().use { r ->
            val raw = r.body?.string().orEmpty()
            if (!r.isSuccessful) { note("gateway ${r.code}: ${raw.take(160)}"); return null }
            val content = JSONObject(raw).optJSONArray("content") ?: return null
            // Text blocks are joined without separators, trimmed, turned to null when empty and
            // capped at 1500 characters.
            return buildString {
                for (i in 0 until content.length()) {
                    val b = content.optJSONObject(i) ?: continue
                    if (b.optString("type") == "text") append(b.optString("text"))
                }
            }.trim().ifEmpty { null }?.take(1500)
        }
    }

    /**
     * Logs through AgentService.instance when it is present, otherwise to Logcat.
     */
    private fun note(s: String) {
        AgentService.instance?.log("bot: $s") ?: Log.i("IxlebexBot", s)
    }

    /** Lowercase and keep only letters and digits so chat names compare loosely. */
    private fun normalize(s: String) =
        s.lowercase().filter { it.isLetterOrDigit() }

    companion object {
        /**
         * Set by the listener callbacks and volatile so other threads see the current value.
         */
        @Volatile var connected = false

        const val MODEL = "claude-haiku-5-5"
        val GATEWAY: String get() = System.getProperty("ixlebex.gateway", "https://api.gateway.example/v1/messages")

        /**
         * These limits are checked before each dispatch, measured from the moment a reply is
         * queued.
         */
        private const val MIN_GAP_MS = 20_000L   // spacing between replies
        private const val MAX_PER_HOUR = 30      // replies allowed per hour

        /** The persona given to the model. */
        fun system(owner: String, group: String) =
            "أنت مساعد ذكاء اصطناعي يعمل من تلفون «$owner» عن طريق تطبيق IxlebexAI Agent، " +
            "داخل كروب واتساب «$group».\n" +
            "صاحب التلفون اختار هذا الكروب وسمح لك أن تجيب فيه حين يناديك أحد بـ @عقول. " +
            "أنت لست صاحب التلفون: إن سُئلت من أنت فقل إنك مساعد ذكاء اصطناعي يعمل من تلفون $owner.\n" +
            "أجب بلغة السائل ولهجته، باختصار (سطران إلى خمسة)، بلا تنسيق Markdown. " +
            "إن لم تعرف فقل ذلك. لا تعد بشيء باسم صاحب التلفون، ولا تطلب أرقاماً أو رموزاً أو كلمات سر، " +
            "ولا تشارك معلومات خاصة عنه."
    }
}
