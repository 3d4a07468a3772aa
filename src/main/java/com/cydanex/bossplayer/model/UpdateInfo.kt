package com.cydanex.bossplayer.model

/**
 * 更新服务器的回复，由 Gson 解析
 */
data class UpdateInfo(val data: Data) {

    /**
     * isUpdate: 服务器是否有比应用更新的版本
     */
    data class Data(
        val isUpdate: Boolean,
        val versionName: String,
        val updateLog: String,
        val isForce: Boolean
    )
}
