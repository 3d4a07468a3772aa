/*
 * Drives MainActivity end to end under Robolectric. Each test installs an APK whose CHANNEL_INFO
 * entry names a channel, starts the update server stub with a given latest version code, points
 * update.base.url at it and launches the activity. The tests then check that a newer release shows
 * the dialog and that an equal one shows nothing.
 */
package com.cydanex.bossplayer

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.cydanex.bossplayer.stubs.UpdateServerStub
import com.cydanex.bossplayer.ui.theme.installAppApk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var server: UpdateServerStub

    @After
    fun stop() = server.stop()

    /** The app's APK carries a channel, the stand-in has [latest], then MainActivity starts. */
    private fun start(latest: Int) {
        installAppApk(tmp.newFile(), """{"channel_name":"华为","keyword":"hw03"}""")
        server = UpdateServerStub(latest, "1.1", "更快的启动", isForce = false)
        System.setProperty("update.base.url", server.url)
        ActivityScenario.launch(MainActivity::class.java)
        // This only proves the request reached the server, not that the reply has been applied,
        // which is why the no-dialog test waits further.
        rule.waitUntil(5_000) { server.lastParams != null }
    }

    @Test
    fun newerReleaseShowsDialog() {
        start(latest = 2)
        rule.waitUntil(5_000) { rule.onAllNodesWithText("发现新版本 1.1").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("更快的启动").assertExists()
        // The activity sent version code 1, so latest = 2 counts as newer and latest = 1 does not.
        assertEquals(mapOf("versionCode" to "1", "channel" to "hw03"), server.lastParams)
        rule.onNodeWithText("稍后再说").performClick()
        rule.onNodeWithText("发现新版本 1.1").assertDoesNotExist()
    }

    @Test
    fun sameVersionShowsNoDialog() {
        start(latest = 1)
        Thread.sleep(500) // the reply reaches the main thread after the stand-in has the request
        rule.waitForIdle()
        rule.onNodeWithText("发现新版本 1.1").assertDoesNotExist()
    }
}
