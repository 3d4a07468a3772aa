/*
 * Checks the HTTP update call against a local server stub whose latest release is version code 5.
 * check sends only versionCode, parses the reply with Gson as MainActivity does, and returns its
 * data part. Version 4 gets the full release, and version 5 gets isUpdate false.
 */
package com.cydanex.bossplayer.web

import com.cydanex.bossplayer.model.UpdateInfo
import com.cydanex.bossplayer.stubs.UpdateServerStub
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class UpdateApiServiceProviderTest {

    private val server = UpdateServerStub(5, "1.4.0", "新增倍速播放", isForce = true)

    @After
    fun stop() = server.stop()

    private fun check(versionCode: Int): UpdateInfo.Data = runBlocking {
        System.setProperty("update.base.url", server.url)
        val reply = UpdateApiServiceProvider().checkUpdate(mapOf("versionCode" to "$versionCode"))
        Gson().fromJson(reply, UpdateInfo::class.java).data
    }

    @Test
    fun olderVersionGetsTheRelease() {
        assertEquals(UpdateInfo.Data(true, "1.4.0", "新增倍速播放", true), check(4))
        assertFalse(check(5).isUpdate)
    }
}
