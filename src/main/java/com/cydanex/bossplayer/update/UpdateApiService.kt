/*
 * Declares the suspend Retrofit call that posts a string map as JSON and returns the raw response
 * body.
 */
package com.cydanex.bossplayer.update

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface UpdateApiService {
    @Headers("Content-Type: application/json")
    @POST("api/ckIsUpdate")
    suspend fun checkUpdate(@Body params: Map<String, String>): String
}
