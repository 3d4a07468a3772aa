/*
 * Shows an update prompt with the version name and log, and on confirm calls onUpdate and fills a
 * progress bar from a simulated timer rather than from any progress reported by onUpdate. Two
 * remembered values drive the dialog: isDownloading switches it into download mode, and
 * downloadProgress feeds the bar and the percentage text. When the update is forced, neither a tap
 * outside nor a dismiss button can close the dialog.
 */
package com.cydanex.bossplayer.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydanex.bossplayer.model.UpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun UpdateDialog(
    info: UpdateInfo,
    onDismiss: () -> Unit,
    onUpdate: () -> Unit
) {
    // Fraction from 0 to 1, written only by the monitor's callback; remember keeps it across
    // recompositions.
    var downloadProgress by remember { mutableStateOf(0f) }
    var isDownloading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = { if (!info.data.isForce) onDismiss() },
        title = { Text("发现新版本 ${info.data.versionName}") },
        text = {
            Column {
                Text(info.data.updateLog)
                // The progress section appears only after the first confirm tap, because nothing
                // sets isDownloading back to false.
                if (isDownloading) {
                    Spacer(modifier = Modifier.height(16.dp))
                    LinearProgressIndicator(
                        progress = downloadProgress,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // toInt truncates, so 0.376 shows as 37% and any value below 1 shows at most
                    // 99%.
                    Text(
                        text = "下载进度: ${(downloadProgress * 100).toInt()}%",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                if (!isDownloading) {
                    // Set before onUpdate so further taps during the download do nothing.
                    isDownloading = true
                    onUpdate()
                    // 启动下载进度监控
                    monitorDownloadProgress(scope) { progress ->
                        downloadProgress = progress
                    }
                }
            }) {
                Text(if (isDownloading) "下载中..." else "立即更新")
            }
        },
        dismissButton = {
            if (!info.data.isForce) {
                Button(onClick = { onDismiss() }) {
                    Text("稍后再说")
                }
            }
        }
    )
}

// 监控下载进度的辅助函数；协程属于对话框的 scope，对话框离开组合时随之取消
private fun monitorDownloadProgress(scope: CoroutineScope, onProgress: (Float) -> Unit) {
    // 模拟进度：每 100ms 增加 1%，并在主线程回调
    scope.launch(Dispatchers.IO) {
        var progress = 0f
        while (progress < 1f) {
            // About 100 steps of 0.01 at 100 ms each take roughly 10 seconds; repeated float
            // addition may overshoot slightly, which the clamp caps at 1.
            delay(100)
            progress += 0.01f
            if (progress > 1f) progress = 1f
            // Each step posts its update to the main dispatcher so the Compose state is written on
            // the UI thread.
            launch(Dispatchers.Main) {
                onProgress(progress)
            }
        }
    }
}
