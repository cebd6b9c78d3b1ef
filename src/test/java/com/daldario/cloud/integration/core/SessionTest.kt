/*
 * Plain JVM tests of the core session types: how ChatState steps and reports its changes, how
 * SessionInfo keeps configuration and extra data and merges an update, and that accounts compare
 * by API key.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.integration.core.annotations.SessionInfoConfigKeys
import com.daldario.cloud.integration.core.annotations.SessionInfoKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest {

    @Test
    fun chatStateMovesInOrderAndReportsEachChange() {
        val order = listOf("Idle", "Prepared", "Created", "Started")
        val changes = ArrayList<String>()
        val logged = ArrayList<String>()
        // incNextState gives the state after the current one in order; every change goes both to
        // the logger and to the trailing listener.
        var state = ChatState(incNextState = { order[order.indexOf(it) + 1] }, logger = { logged.add(it) }) { prev, new, _ ->
            changes.add("$prev>$new")
        }
        // Each ++ asks incNextState for the next state: Idle becomes Prepared, then Prepared
        // becomes Created.
        state++
        state++
        assertTrue(state.contains("Created"))
        // A state set through StateData reaches the listener by its name, here "Unavailable".
        state.set(StateData("Unavailable", "reason"))
        state.set("Ended")
        assertEquals(listOf("Idle>Prepared", "Prepared>Created", "Created>Unavailable", "Unavailable>Ended"), changes)
        // One log entry for each of the four changes.
        assertEquals(4, logged.size)
        // A ChatState compares equal to the plain string of its state.
        assertEquals(state, "Ended")
    }

    @Test
    fun sessionInfoKeepsConfigurationsAndExtraData() {
        val info = SessionInfo()
        info.addConfigurations(SessionInfoConfigKeys.IsTextOnly to true)
        info.addExtraData(SessionInfoKeys.Language to "es", SessionInfoKeys.Department to "12")
        info.setProviderConfig("provider")
        assertTrue(isTextOnly(info))
        assertEquals("provider", info.getConfiguration<String>(SessionInfoConfigKeys.ProviderConfig))
        assertEquals("es", LiveSession.getLanguage(info))
        // The department stored as the text "12" is read back as the Long 12.
        assertEquals(12L, LiveSession.getDepartment(info))

        val update = SessionInfo().apply {
            id = "session-2"
            addExtraData(SessionInfoKeys.Language to "en")
        }
        // The update replaces the id and overwrites the language "es" with "en".
        info.update(update)
        assertEquals("session-2", info.id)
        assertEquals("en", info.getExtraData<String>(SessionInfoKeys.Language))
        info.removeExtraData(SessionInfoKeys.Language)
        assertFalse(info.extraData.containsKey(SessionInfoKeys.Language))
        // A SessionInfo that was never given IsTextOnly reads as not text-only.
        assertFalse(isTextOnly(SessionInfo()))
    }

    @Test
    fun accountsAreEqualByApiKey() {
        val account = Account("key-1", SessionInfo().apply { id = "a" })
        assertEquals(account, Account("key-1"))
        assertEquals(account.hashCode(), Account("key-1").hashCode())
        // equals also accepts the bare API key as a string.
        assertTrue(account.equals("key-1"))
        assertNotEquals(account, Account("key-2"))
    }
}
