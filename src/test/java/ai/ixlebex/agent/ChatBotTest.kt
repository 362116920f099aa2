package ai.ixlebex.agent

import android.Manifest
import android.content.Intent
import android.service.notification.NotificationListenerService
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatBotTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gateway = MockWebServer()
    private lateinit var bot: ChatBot

    @Before fun setUp() {
        gateway.start()
        System.setProperty("ixlebex.gateway", gateway.url("/v1/messages").toString())
        app.getSharedPreferences("account", 0).edit().putString("token", "tok-1").putString("name", "Sara").apply()
        BotPrefs.setOn(app, true)
        BotPrefs.setGroup(app, "Ixlebex Team")
        AgentService.recent.clear()
        bot = Robolectric.buildService(ChatBot::class.java).create().get()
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

    private fun answer(text: String) =
        gateway.enqueue(MockResponse().setBody("""{"content":[{"type":"text","text":${JSONObject.quote(text)}}]}"""))

    @Test fun androidFindsChatBotAsTheNotificationListener() {
        val found = app.packageManager.queryIntentServices(Intent(NotificationListenerService.SERVICE_INTERFACE), 0).single()
        assertEquals(ChatBot::class.java.name, found.serviceInfo.name)
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, found.serviceInfo.permission)
    }

    @Test fun answersAMentionInTheGroupThroughTheReplyAction() {
        answer("It is 4.")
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
        assertTrue(user, user.contains("Ali: hello all\nHuda: @ixlebex what is 2+2?\n"))
        assertTrue(user, user.endsWith("«Huda»: @ixlebex what is 2+2?"))
        assertEquals(listOf("It is 4."), sentAnswers())
        assertTrue(AgentService.recent.first.endsWith("✓ WhatsApp «Huda»"))
    }
}
