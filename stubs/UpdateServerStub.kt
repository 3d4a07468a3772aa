// Stand-in for the app's update server, which can't be reached here: a JDK HttpServer on
// 127.0.0.1 that answers POST /api/ckIsUpdate for the latest release it is given.
// Tests and the start point the system property update.base.url at its url.
package com.cydanex.bossplayer.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class UpdateServerStub(
    private val versionCode: Int,
    private val versionName: String,
    private val updateLog: String,
    private val isForce: Boolean
) {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** 最近一次请求的参数 */
    @Volatile
    var lastParams: Map<String, String>? = null
        private set

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/api/ckIsUpdate") { exchange ->
            exchange.use {
                @Suppress("UNCHECKED_CAST")
                val params = gson.fromJson(it.requestBody.reader().readText(), Map::class.java) as Map<String, String>
                lastParams = params
                val data = mapOf(
                    "isUpdate" to (versionCode > params.getValue("versionCode").toInt()),
                    "versionName" to versionName,
                    "updateLog" to updateLog,
                    "isForce" to isForce
                )
                val body = gson.toJson(mapOf("data" to data)).toByteArray()
                it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                it.sendResponseHeaders(200, body.size.toLong())
                it.responseBody.write(body)
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
