/*
 * Finds channel metadata for the installed app by opening its own APK as a ZIP archive. It first
 * tries a META-INF/CHANNEL_INFO JSON entry, then JSON placed after a CHANNEL_INFO: marker in the
 * archive comment. Whatever is found is written to a private SharedPreferences file, so a later
 * read that finds nothing in the APK, or cannot open it, still returns the last stored values.
 * Every public suspend helper calls readChannelInfo again, so each call reopens the APK and
 * rewrites the preferences.
 */
package com.cydanex.bossplayer.ui.theme

import android.content.Context
import android.util.Log
import java.io.InputStreamReader
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 渠道信息读取工具类
 * 从 APK 文件中读取渠道信息
 */
class ChannelReader(private val context: Context) {

    /**
     * The six preference keys match the JSON field names read in parseChannelInfo, so one record
     * uses the same names in both stores.
     */
    companion object {
        private const val TAG = "ChannelReader"
        private const val CHANNEL_INFO_FILE = "META-INF/CHANNEL_INFO"
        
        // SharedPreferences 相关常量
        private const val PREFS_NAME = "channel_info_prefs"
        private const val KEY_CHANNEL_NAME = "channel_name"
        private const val KEY_KEYWORD = "keyword"
        private const val KEY_MEDIA_ID = "media_id"
        private const val KEY_TIMESTAMP = "timestamp"
        private const val KEY_PACKAGE_TIME = "package_time"
        private const val KEY_ORIGINAL_APK = "original_apk"
    }

    /**
     * 渠道信息数据类
     */
    data class ChannelInfo(
        val channelName: String = "",
        val keyword: String = "",
        val mediaId: String = "",
        val timestamp: String = "",
        val packageTime: String = "",
        val originalApk: String = ""
    ) {
        /**
         * Only the name and keyword decide emptiness. mediaId and the other fields are ignored.
         */
        fun isEmpty(): Boolean = channelName.isEmpty() && keyword.isEmpty()

        /**
         * Shows keyword as the ID: name a with keyword k prints as Channel: a (ID: k).
         */
        override fun toString(): String {
            return "Channel: $channelName (ID: $keyword)"
        }
    }

    /**
     * 读取当前应用 APK 中的渠道信息
     */
    suspend fun readChannelInfo(): ChannelInfo? = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because the archive and preference reads block; if looking up
        // this package fails, null is returned without trying the preference fallback.
        try {
            val packageName = context.packageName
            val appInfo = context.packageManager.getApplicationInfo(packageName, 0)
            val apkPath = appInfo.sourceDir

            readChannelInfoFromApk(apkPath)
        } catch (e: Exception) {
            Log.e(TAG, "读取渠道信息失败", e)
            null
        }
    }

    /**
     * 从指定 APK 路径读取渠道信息
     */
    fun readChannelInfoFromApk(apkPath: String): ChannelInfo? {
        return try {
            ZipFile(apkPath).use { zipFile ->
                // 方法1: 尝试读取渠道信息文件
                val channelInfo = readFromChannelFile(zipFile) 
                    ?: readFromZipComment(zipFile)
                
                // 如果读取到了渠道信息，保存到 SharedPreferences
                if (channelInfo != null) {
                    // A non-null parse result is stored and returned even when all its fields are
                    // empty, because only the preference fallback checks isEmpty; the stored
                    // record is overwritten.
                    saveChannelInfoToPrefs(channelInfo)
                    channelInfo
                } else {
                    // 如果 APK 中没有渠道信息，尝试从 SharedPreferences 读取
                    readChannelInfoFromPrefs()
                }
            }
        } catch (e: Exception) {
            // Reached when the path cannot be opened as a ZIP; the stored record, if any, is
            // returned instead.
            Log.e(TAG, "从APK读取渠道信息失败", e)
            // 发生异常时也尝试从 SharedPreferences 读取
            readChannelInfoFromPrefs()
        }
    }

    /**
     * 方法1: 从渠道信息文件读取
     */
    private fun readFromChannelFile(zipFile: ZipFile): ChannelInfo? {
        return try {
            // A missing entry returns null, so the caller moves on to the archive comment.
            val entry = zipFile.getEntry(CHANNEL_INFO_FILE)
            if (entry != null) {
                val inputStream = zipFile.getInputStream(entry)
                // The whole entry is decoded as UTF-8 and parsed in one piece, and use closes the
                // entry stream.
                inputStream.use { parseChannelInfo(InputStreamReader(it, Charsets.UTF_8).readText()) }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.d(TAG, "从文件读取渠道信息失败", e)
            null
        }
    }

    /**
     * 方法2: 从 ZIP 注释读取
     */
    private fun readFromZipComment(zipFile: ZipFile): ChannelInfo? {
        return try {
            val comment = getZipComment(zipFile)
            if (comment != null && comment.contains("CHANNEL_INFO:")) {
                // Only the text after the first marker is kept and trimmed, so a comment like
                // build1 CHANNEL_INFO: {"keyword":"k"} gives a record with keyword k and every
                // other field empty.
                val infoStart = comment.substringAfter("CHANNEL_INFO:")
                parseChannelInfo(infoStart.trim())
            } else {
                null
            }
        } catch (e: Exception) {
            Log.d(TAG, "从注释读取渠道信息失败", e)
            null
        }
    }

    /**
     * 解析渠道信息 JSON
     */
    private fun parseChannelInfo(jsonString: String): ChannelInfo? {
        return try {
            // Malformed JSON throws here and yields null, while absent keys become empty strings
            // through optString.
            val jsonObject = JSONObject(jsonString)
            ChannelInfo(
                channelName = jsonObject.optString("channel_name", ""),
                keyword = jsonObject.optString("keyword", ""),
                mediaId = jsonObject.optString("media_id", ""),
                timestamp = jsonObject.optString("timestamp", ""),
                packageTime = jsonObject.optString("package_time", ""),
                originalApk = jsonObject.optString("original_apk", "")
            )
        } catch (e: Exception) {
            Log.e(TAG, "解析渠道信息JSON失败: ${e.message}")
            null
        }
    }

    /**
     * 获取 ZIP 文件注释
     */
    private fun getZipComment(zipFile: ZipFile): String? {
        return try {
            // 通过反射获取 ZIP 注释
            val method = zipFile.javaClass.getDeclaredMethod("getComment")
            // The getComment method is looked up by name on the runtime class through reflection;
            // a failed lookup or call, or a result that is not a String, gives null and the
            // comment source is skipped.
            method.invoke(zipFile) as? String
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 保存渠道信息到 SharedPreferences
     */
    private fun saveChannelInfoToPrefs(channelInfo: ChannelInfo) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // All six fields go into one edit, so a later fallback read sees a single consistent
            // record; apply writes asynchronously and reports no failure here.
            prefs.edit().apply {
                putString(KEY_CHANNEL_NAME, channelInfo.channelName)
                putString(KEY_KEYWORD, channelInfo.keyword)
                putString(KEY_MEDIA_ID, channelInfo.mediaId)
                putString(KEY_TIMESTAMP, channelInfo.timestamp)
                putString(KEY_PACKAGE_TIME, channelInfo.packageTime)
                putString(KEY_ORIGINAL_APK, channelInfo.originalApk)
                apply()
            }
            Log.d(TAG, "渠道信息已保存到 SharedPreferences")
        } catch (e: Exception) {
            Log.e(TAG, "保存渠道信息到 SharedPreferences 失败", e)
        }
    }

    /**
     * 从 SharedPreferences 读取渠道信息
     */
    private fun readChannelInfoFromPrefs(): ChannelInfo? {
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The elvis operator covers the nullable return type, so each field ends up as a
            // non-null string.
            val channelName = prefs.getString(KEY_CHANNEL_NAME, "") ?: ""
            val keyword = prefs.getString(KEY_KEYWORD, "") ?: ""
            val mediaId = prefs.getString(KEY_MEDIA_ID, "") ?: ""
            val timestamp = prefs.getString(KEY_TIMESTAMP, "") ?: ""
            val packageTime = prefs.getString(KEY_PACKAGE_TIME, "") ?: ""
            val originalApk = prefs.getString(KEY_ORIGINAL_APK, "") ?: ""

            val channelInfo = ChannelInfo(
                channelName = channelName,
                keyword = keyword,
                mediaId = mediaId,
                timestamp = timestamp,
                packageTime = packageTime,
                originalApk = originalApk
            )

            // 检查是否有有效信息
            if (!channelInfo.isEmpty()) {
                // Stored data counts only when the name or keyword is non-empty, so a record saved
                // with both blank reads back as null.
                Log.d(TAG, "从 SharedPreferences 读取到渠道信息")
                channelInfo
            } else {
                Log.d(TAG, "SharedPreferences 中无渠道信息")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "从 SharedPreferences 读取渠道信息失败", e)
            null
        }
    }

    /**
     * 清除 SharedPreferences 中的渠道信息
     */
    fun clearChannelInfoFromPrefs() {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Clears every key in this file, so the next read that finds nothing in the APK
            // returns null.
            prefs.edit().clear().apply()
            Log.d(TAG, "已清除 SharedPreferences 中的渠道信息")
        } catch (e: Exception) {
            Log.e(TAG, "清除 SharedPreferences 中的渠道信息失败", e)
        }
    }

    /**
     * 快速获取渠道ID
     */
    suspend fun getChannelId(): String {
        val channelInfo = readChannelInfo()
        // Missing info and an empty keyword both give an empty string.
        return channelInfo?.keyword ?: ""
    }

    /**
     * 快速获取渠道名称
     */
    suspend fun getChannelName(): String {
        val channelInfo = readChannelInfo()
        return channelInfo?.channelName ?: ""
    }

    /**
     * 获取渠道信息字符串
     */
    suspend fun getChannelInfoString(): String {
        val channelInfo = readChannelInfo()
        // Unlike hasChannelInfo, this needs a name or keyword, so an all-empty parsed record gives
        // an empty string.
        return if (channelInfo != null && !channelInfo.isEmpty()) {
            "渠道: ${channelInfo.channelName} (ID: ${channelInfo.keyword})"
        } else {
            ""
        }
    }

    /**
     * 检查是否包含渠道信息
     */
    suspend fun hasChannelInfo(): Boolean {
        // True for any non-null result, including an all-empty record parsed from the APK.
        return readChannelInfo() != null
    }

    /**
     * 获取渠道信息对象
     */
    suspend fun getChannelInfo(): ChannelInfo? {
        return readChannelInfo()
    }
}
