/*
 * On its first composition, reads the channel id from the installed package and sends it with the
 * app's version code to the update service. It then parses the JSON reply with Gson and, when the
 * reply reports a newer release, holds it in Compose state so UpdateDialog is drawn until
 * dismissed. Any failure along the way is only logged, and no dialog appears.
 */
package com.cydanex.bossplayer

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.cydanex.bossplayer.model.UpdateInfo
import com.cydanex.bossplayer.ui.components.UpdateDialog
import com.cydanex.bossplayer.ui.theme.ChannelReader
import com.cydanex.bossplayer.web.UpdateApiServiceProvider
import com.google.gson.Gson

/**
 * 启动页：读取渠道，检查更新，有新版本时显示更新对话框
 */
class MainActivity : ComponentActivity() {

    companion object {
        private const val TAG = "MainActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Null means no dialog; remember keeps the parsed reply across recompositions, and
            // onDismiss setting it back to null removes the dialog.
            var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
            LaunchedEffect(Unit) {
                try {
                    val channelId = ChannelReader(this@MainActivity).getChannelId()
                    val versionCode = packageManager.getPackageInfo(packageName, 0).longVersionCode
                    val reply = UpdateApiServiceProvider().checkUpdate(
                        mapOf("versionCode" to versionCode.toString(), "channel" to channelId)
                    )
                    val info = Gson().fromJson(reply, UpdateInfo::class.java)
                    // Only a reply with isUpdate true sets state, so a reply saying the app is
                    // current draws nothing.
                    if (info.data.isUpdate) updateInfo = info
                } catch (e: Exception) {
                    Log.e(TAG, "检查更新失败", e)
                }
            }
            updateInfo?.let { info ->
                UpdateDialog(
                    info = info,
                    onDismiss = { updateInfo = null },
                    onUpdate = { Log.d(TAG, "开始更新到 ${info.data.versionName}") }
                )
            }
        }
    }
}
