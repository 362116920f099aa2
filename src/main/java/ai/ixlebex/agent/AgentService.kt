/*
 * The agent's Android service. Only what the WhatsApp bot uses is here: the running instance, its
 * log and the list of recent actions. The agent's own work and screens are outside this project.
 */
package ai.ixlebex.agent

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * The agent's service. While it runs, [instance] points at it and ChatBot logs through it.
 */
class AgentService : Service() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Writes one line of the agent's log to Logcat under the agent's tag. */
    fun log(s: String) {
        Log.i("IxlebexAgent", s)
    }

    companion object {
        /** The running service, or null; set in onCreate and cleared in onDestroy. */
        @Volatile var instance: AgentService? = null

        /** Recent actions, newest first; other threads add to it. */
        val recent = ConcurrentLinkedDeque<String>()
    }
}
