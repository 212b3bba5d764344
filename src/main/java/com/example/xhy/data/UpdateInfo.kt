package com.example.xhy.data

// 更新信息数据类
data class UpdateInfo(
    val hasUpdate: Boolean,
    val latestVersion: String,
    val downloadUrl: String,
    val updateContent: String
)
