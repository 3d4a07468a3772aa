/*
 * Tests UpdateDialog on its own by composing it with fixed release data and counting onUpdate and
 * onDismiss calls in plain fields. The composition is guarded by the shown state, so a test can
 * remove the dialog mid-run. The tests cover the displayed text, a single onUpdate call while the
 * button turns into a progress label, dismissal by the later button and by back, and a forced
 * update that offers neither. They also check that progress work stops once the dialog leaves
 * composition.
 */
package com.cydanex.bossplayer.ui.components

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBackUnconditionally
import com.cydanex.bossplayer.model.UpdateInfo
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {

    /** The app's manifest has no ComponentActivity for createComposeRule to host the dialog in. */
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    /**
     * Order 1 runs after the host-activity rule, so ComponentActivity is registered before this
     * rule launches it.
     */
    @get:Rule(order = 1)
    val rule = createComposeRule()

    private var updates = 0
    private var dismissals = 0

    /**
     * This is snapshot state read inside setContent, so setting it to false recomposes without the
     * dialog.
     */
    private var shown by mutableStateOf(true)

    private fun show(isForce: Boolean) = rule.setContent {
        if (shown) UpdateDialog(
            info = UpdateInfo(UpdateInfo.Data(true, "2.1.0", "修复了播放问题", isForce)),
            onDismiss = { dismissals++ },
            onUpdate = { updates++ }
        )
    }

    @Test
    fun updateShowsProgressOnce() {
        show(isForce = false)
        rule.onNodeWithText("发现新版本 2.1.0").assertIsDisplayed()
        rule.onNodeWithText("修复了播放问题").assertIsDisplayed()
        rule.onNodeWithText("立即更新").performClick()
        // Clicking the progress label must not call onUpdate again, so updates stays at 1.
        rule.onNodeWithText("下载中...").assertIsDisplayed().performClick()
        rule.onNodeWithText("下载进度: ", substring = true).assertIsDisplayed()
        assertEquals(1, updates)
    }

    @Test
    fun laterAndBackDismiss() {
        show(isForce = false)
        rule.onNodeWithText("稍后再说").performClick()
        assertEquals(1, dismissals)
        pressBackUnconditionally()
        // Back also goes through onDismiss, which takes the count from 1 to 2.
        assertEquals(2, dismissals)
    }

    @Test
    fun forcedUpdateCannotBeDismissed() {
        show(isForce = true)
        rule.onNodeWithText("立即更新").assertIsDisplayed()
        rule.onNodeWithText("稍后再说").assertDoesNotExist()
        pressBackUnconditionally()
        // With isForce, back never reaches onDismiss, so the count stays 0.
        assertEquals(0, dismissals)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun progressStopsWhenDialogLeaves() {
        val posts = AtomicInteger()
        // Replaces Dispatchers.Main with a dispatcher that counts each block and drops it, so the
        // count measures work posted to Main.
        Dispatchers.setMain(object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) { posts.incrementAndGet() }
        })
        try {
            show(isForce = false)
            rule.onNodeWithText("立即更新").performClick()
            shown = false
            rule.waitForIdle()
            // The first pause lets posts already queued land; the count taken then must not grow
            // over the next 400 ms.
            Thread.sleep(200)
            val left = posts.get()
            Thread.sleep(400)
            assertEquals(left, posts.get())
        } finally {
            // Resetting in finally keeps later tests off the counting dispatcher even when an
            // assertion fails.
            Dispatchers.resetMain()
        }
    }
}
