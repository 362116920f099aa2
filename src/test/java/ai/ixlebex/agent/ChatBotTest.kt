/*
 * Tests the WhatsApp chat bot under Robolectric, with a MockWebServer standing in for the model
 * gateway. Each test posts built chat notifications to a fresh ChatBot and waits for its worker.
 * It then checks three things: the requests the gateway received, the answers broadcast through
 * the quick-reply action, and the bot's log lines. setUp must run first, because it links an
 * account, switches the bot on for one group and points the bot at the mock gateway.
 */
package ai.ixlebex.agent

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.service.notification.NotificationListenerService
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

/** The bot's package is instrumented so that its System.currentTimeMillis reads Robolectric's clock, which tests move. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["ai.ixlebex.agent"])
class ChatBotTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gateway = MockWebServer()
    private lateinit var bot: ChatBot

    @Before fun setUp() {
        (gateway.dispatcher as QueueDispatcher).setFailFast(true)
        gateway.start()
        // The property is cleared in tearDown so that a later test or run does not reach a server
        // that has been shut down.
        System.setProperty("ixlebex.gateway", gateway.url("/v1/messages").toString())
        app.getSharedPreferences("account", 0).edit().putString("token", "tok-1").putString("name", "Sara").apply()
        BotPrefs.setOn(app, true)
        BotPrefs.setGroup(app, "Ixlebex Team")
        AgentService.recent.clear()
        bot = Robolectric.buildService(ChatBot::class.java).create().get()
        // Moves the clock an hour ahead before any post is made.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
    }

    @After fun tearDown() {
        gateway.shutdown()
        System.clearProperty("ixlebex.gateway")
    }

    /** Posts a WhatsApp chat notification with these lines, as Android would, and waits for the bot's worker. */
    private fun post(vararg lines: Pair<String, String>, chat: String = "Ixlebex Team", pkg: String = "com.whatsapp",
                     reply: Boolean = true, flags: Int = 0) {
        bot.onNotificationPosted(whatsApp(app, chat, lines.toList(), reply, pkg, flags))
        bot.awaitWork()
    }

    /** Moves the clock past the gap between replies. */
    private fun later(d: Duration = Duration.ofSeconds(20)) = ShadowSystemClock.advanceBy(d)

    private fun log() = ShadowLog.getLogsForTag("IxlebexBot").map { it.msg }

    /**
     * Enqueues one gateway reply whose content holds a single text block; JSONObject.quote escapes
     * the text into a JSON string.
     */
    private fun answer(text: String) =
        gateway.enqueue(MockResponse().setBody("""{"content":[{"type":"text","text":${JSONObject.quote(text)}}]}"""))

    @Test fun androidFindsChatBotAsTheNotificationListener() {
        // single() fails unless exactly one service declares the notification listener interface.
        val found = app.packageManager.queryIntentServices(Intent(NotificationListenerService.SERVICE_INTERFACE), 0).single()
        assertEquals(ChatBot::class.java.name, found.serviceInfo.name)
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, found.serviceInfo.permission)
    }

    @Test fun answersAMentionInTheGroupThroughTheReplyAction() {
        answer("It is 4.")
        AgentService.recent.add("an earlier action")
        post("Ali" to "hello all", "Huda" to "@ixlebex what is 2+2?")
        val req = gateway.takeRequest()
        assertEquals("POST", req.method)
        assertEquals("Bearer tok-1", req.getHeader("authorization"))
        assertEquals("2023-06-01", req.getHeader("anthropic-version"))
        val body = JSONObject(req.body.readUtf8())
        assertEquals(ChatBot.MODEL, body.getString("model"))
        assertEquals(400, body.getInt("max_tokens"))
        assertTrue(body.getString("system").let { it.contains("«Sara»") && it.contains("«Ixlebex Team»") })
        val user = body.getJSONArray("messages").getJSONObject(0).getString("content")
        // The transcript holds every line as "sender: text", and the question comes last with the
        // sender in «».
        assertTrue(user, user.contains("Ali: hello all\nHuda: @ixlebex what is 2+2?\n"))
        assertTrue(user, user.endsWith("«Huda»: @ixlebex what is 2+2?"))
        assertEquals(listOf("It is 4."), sentAnswers())
        assertTrue(AgentService.recent.first.endsWith("✓ WhatsApp «Huda»"))
    }

    /**
     * None of the first six posts may reach the gateway: the bot is off, the package is wrong, the
     * notification is a group summary, the chat is another one, the line has no mention, or the
     * group name is blank.
     */
    @Test fun staysSilentOutsideItsGroupAndMentions() {
        BotPrefs.setOn(app, false)
        post("Ali" to "@ixlebex off?")
        BotPrefs.setOn(app, true)
        post("Ali" to "@ixlebex other app?", pkg = "com.example")
        post("Ali" to "@ixlebex summary?", flags = Notification.FLAG_GROUP_SUMMARY)
        post("Ali" to "@ixlebex family?", chat = "Family")
        post("Ali" to "no mention here")
        BotPrefs.setGroup(app, "   ")
        post("Ali" to "@ixlebex empty group?")
        assertEquals(0, gateway.requestCount)

        // A group name with other case and extra spaces still matches a title with a suffix, and a
        // mention written differently from @ixlebex still counts.
        BotPrefs.setGroup(app, "  ixlebex TEAM ")
        answer("Yes.")
        post("Ali" to "@عقول loose?", chat = "Ixlebex Team (5)")
        assertEquals(listOf("Yes."), sentAnswers())
    }

    /**
     * The second post falls inside the gap, and the repeated "one" after the gap is not asked
     * again. The first ask plus 30 tries twenty seconds apart would make 31 within the hour, but
     * the count stays at 30, so the last try hits the hourly cap. After 61 minutes, one more ask
     * is allowed.
     */
    @Test fun asksOnceAndWithinTheRateLimits() {
        post("Ali" to "@ixlebex one")
        post("Ali" to "@ixlebex two")
        assertEquals(1, gateway.requestCount)
        later()
        post("Ali" to "@ixlebex one")
        assertEquals(1, gateway.requestCount)
        repeat(30) { later(); post("Ali" to "@ixlebex q$it") }
        assertEquals(30, gateway.requestCount)
        later(Duration.ofMinutes(61))
        post("Ali" to "@ixlebex after the hour")
        assertEquals(31, gateway.requestCount)
    }

    @Test fun asksTheLastMentionWithTheNewest15LinesAndNeverItsOwnAnswer() {
        answer("Ask @ixlebex again")
        post(*Array(16) { "Ali" to "line $it" }, "Huda" to "@ixlebex first", "Omar" to "@ixlebex second")
        val user = JSONObject(gateway.takeRequest().body.readUtf8()).getJSONArray("messages").getJSONObject(0).getString("content")
        // The transcript ends at the first blank line, and its heading line is dropped.
        val transcript = user.substringBefore("\n\n").lines().drop(1)
        assertEquals(15, transcript.size)
        assertEquals("Ali: line 3", transcript.first())
        assertTrue(user, user.endsWith("«Omar»: @ixlebex second"))
        later()
        // An owner's line that repeats the bot's answer is not taken as a new mention.
        post(OWNER.name.toString() to "Ask @ixlebex again")
        assertEquals(1, gateway.requestCount)
    }

    @Test fun sendsNothingWhenItFails() {
        app.getSharedPreferences("account", 0).edit().remove("token").apply()
        post("Ali" to "@ixlebex unlinked?")
        assertEquals(0, gateway.requestCount)
        app.getSharedPreferences("account", 0).edit().putString("token", "tok-1").apply()
        gateway.enqueue(MockResponse().setResponseCode(500).setBody("down"))
        later(); post("Ali" to "@ixlebex error?")
        gateway.enqueue(MockResponse().setBody("""{"content":[{"type":"image"}]}"""))
        later(); post("Ali" to "@ixlebex no text?")
        gateway.enqueue(MockResponse().setBody("not json"))
        later(); post("Ali" to "@ixlebex not json?")
        // Only three requests are counted, so a notification without a reply action is dropped
        // before the gateway is asked.
        later(); post("Ali" to "@ixlebex no button?", reply = false)
        assertEquals(3, gateway.requestCount)
        assertEquals(listOf<String>(), sentAnswers())
        assertTrue(log().containsAll(listOf("not linked", "gateway 500: down", "no reply button on the notification")))
        assertTrue(log().any { it.startsWith("model failed") })
    }

    /**
     * Without a running AgentService, the bot logs under its own tag; while the service runs, the
     * same line goes through AgentService.log with a "bot: " prefix.
     */
    @Test fun reportsListenerStatusAndLogsThroughTheRunningAgent() {
        bot.onListenerConnected()
        assertTrue(ChatBot.connected)
        assertEquals("chat bot listening", log().last())
        val agent = Robolectric.buildService(AgentService::class.java).create()
        bot.onListenerConnected()
        assertEquals("bot: chat bot listening", ShadowLog.getLogsForTag("IxlebexAgent").last().msg)
        agent.destroy()
        bot.onListenerDisconnected()
        assertFalse(ChatBot.connected)
    }
}
