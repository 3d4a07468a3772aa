/*
 * Creates a new Retrofit client on every invocation and returns its UpdateApiService, so the
 * object works as a factory function.
 */
package com.cydanex.bossplayer.web

import com.google.gson.GsonBuilder
import com.cydanex.bossplayer.update.UpdateApiService
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object UpdateApiServiceProvider : () -> UpdateApiService {
    override fun invoke(): UpdateApiService {
        val gson = GsonBuilder().create()
        // Converter order matters: scalars come first so that String bodies stay raw text rather
        // than going through Gson.
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("update.base.url", "https://g.ckplayer.cn/"))
            .addConverterFactory(ScalarsConverterFactory.create()) // 先支持String
            .addConverterFactory(GsonConverterFactory.create(gson)) // 再支持Gson
            .build()

        return retrofit.create(UpdateApiService::class.java)
    }
}
