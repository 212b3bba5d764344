@file:JvmName("SettingsManagerKt")

package com.example.xhy.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// 使用 DataStore 保存设置 - 在文件顶层定义
val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
