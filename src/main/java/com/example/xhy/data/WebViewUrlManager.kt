package com.example.xhy.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate yields one DataStore per process for this file.
 */
val Context.webViewDataStore: DataStore<Preferences> by preferencesDataStore(name = "webview_urls")
