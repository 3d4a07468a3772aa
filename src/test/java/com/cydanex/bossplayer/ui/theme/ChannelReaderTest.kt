/*
 * Tests ChannelReader against APKs built on the fly. installAppApk writes a zip with an optional
 * META-INF/CHANNEL_INFO JSON entry and an optional zip comment, then points the app's sourceDir at
 * it so the reader opens it as the installed package. The tests cover reading the entry and
 * finding the JSON inside the comment when there is no entry. They also cover falling back to the
 * values saved by an earlier read until that saved copy is cleared.
 */
package com.cydanex.bossplayer.ui.theme

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Writes an APK (a zip) with the given channel entry and comment and makes it the app's own. */
fun installAppApk(file: File, entry: String?, comment: String? = null) {
    // The classes.dex entry keeps the zip from being empty when entry is null, since
    // ZipOutputStream refuses to finish with no entries.
    ZipOutputStream(FileOutputStream(file)).use { zip ->
        zip.putNextEntry(ZipEntry("classes.dex"))
        if (entry != null) {
            zip.putNextEntry(ZipEntry("META-INF/CHANNEL_INFO"))
            zip.write(entry.toByteArray())
        }
        // The comment test puts the JSON after other text, so the reader has to pick it out of the
        // comment.
        if (comment != null) zip.setComment(comment)
    }
    val app = RuntimeEnvironment.getApplication()
    // Calling this again replaces the previous APK, because the reader opens whatever path
    // sourceDir holds.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        .applicationInfo!!.sourceDir = file.path
}

@RunWith(RobolectricTestRunner::class)
class ChannelReaderTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val reader = ChannelReader(RuntimeEnvironment.getApplication())

    /**
     * trimMargin drops the leading bar, so the two lines form one JSON object with a newline
     * between fields.
     */
    private val json = """{"channel_name":"应用宝","keyword":"yyb01","media_id":"m7",
        |"timestamp":"1700000000","package_time":"2024-01-01","original_apk":"base.apk"}""".trimMargin()

    @Test
    fun readsEntryAndQuickGettersAgree() = runBlocking {
        installAppApk(tmp.newFile(), json)
        assertEquals(
            ChannelReader.ChannelInfo("应用宝", "yyb01", "m7", "1700000000", "2024-01-01", "base.apk"),
            reader.readChannelInfo()
        )
        assertEquals("yyb01", reader.getChannelId())
        assertEquals("应用宝", reader.getChannelName())
        assertEquals("渠道: 应用宝 (ID: yyb01)", reader.getChannelInfoString())
        assertTrue(reader.hasChannelInfo())
    }

    @Test
    fun readsZipCommentWhenNoEntry() = runBlocking {
        installAppApk(tmp.newFile(), null, "signed CHANNEL_INFO: $json")
        assertEquals("yyb01", reader.getChannelId())
        assertEquals("m7", reader.readChannelInfo()!!.mediaId)
    }

    @Test
    fun fallsBackToCacheThenClears() = runBlocking {
        installAppApk(tmp.newFile(), json)
        reader.readChannelInfo()
        // This APK has no entry and no JSON in its comment, so yyb01 can only come from the copy
        // saved by the first read.
        installAppApk(tmp.newFile(), null, "no channel here")
        assertEquals("yyb01", reader.getChannelId())
        // Even a path to a file that does not exist yields the saved channel rather than null.
        assertEquals("yyb01", reader.readChannelInfoFromApk(File(tmp.root, "missing.apk").path)!!.keyword)

        reader.clearChannelInfoFromPrefs()
        assertNull(reader.readChannelInfo())
        // Once cleared, the quick getters give empty strings, not null.
        assertEquals("", reader.getChannelId())
        assertEquals("", reader.getChannelInfoString())
        assertFalse(reader.hasChannelInfo())
    }
}
