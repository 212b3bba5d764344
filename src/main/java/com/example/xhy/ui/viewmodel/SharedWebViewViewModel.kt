/*
 * Keeps the current address and cookie string for four web views (cloud, host, cloud2 and cloud3)
 * as read-only state flows that screens can share. Each flow starts from a hard-coded default or
 * an empty string. The init block then starts one coroutine per value, copying every emission from
 * WebViewUrlManager or AppCookieManager into that value. The save methods write through the same
 * managers and then set the matching flow, so readers see both stored and freshly saved values
 * through one stream per view.
 */
package com.example.xhy.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.xhy.data.AppCookieManager
import com.example.xhy.data.WebViewUrlManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SharedWebViewViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * Both managers are built from the application context, so they are not tied to any single
     * screen.
     */
    private val cookieManager = AppCookieManager(application)
    private val urlManager = WebViewUrlManager(application)
    
    // URL 状态
    private val _cloudCurrentUrl = MutableStateFlow("https://www.panel.example")
    val cloudCurrentUrl: StateFlow<String> = _cloudCurrentUrl.asStateFlow()
    
    private val _hostCurrentUrl = MutableStateFlow("https://host.provider.example")
    val hostCurrentUrl: StateFlow<String> = _hostCurrentUrl.asStateFlow()

    private val _cloud2CurrentUrl = MutableStateFlow("https://panel.example")
    val cloud2CurrentUrl: StateFlow<String> = _cloud2CurrentUrl.asStateFlow()

    private val _cloud3CurrentUrl = MutableStateFlow("https://cloud.panel.example")
    val cloud3CurrentUrl: StateFlow<String> = _cloud3CurrentUrl.asStateFlow()
    
    // Cookie 状态

    private val _cloudCookies = MutableStateFlow<String>("")
    val cloudCookies: StateFlow<String> = _cloudCookies.asStateFlow()
    
    private val _hostCookies = MutableStateFlow<String>("")
    val hostCookies: StateFlow<String> = _hostCookies.asStateFlow()

    private val _cloud2Cookies = MutableStateFlow<String>("")
    val cloud2Cookies: StateFlow<String> = _cloud2Cookies.asStateFlow()

    private val _cloud3Cookies = MutableStateFlow<String>("")
    val cloud3Cookies: StateFlow<String> = _cloud3Cookies.asStateFlow()

    
    /**
     * Kotlin runs property initialisers and init blocks in source order, so this block runs after
     * every flow above exists. Moving it higher would let the collectors write into flows that are
     * not yet initialised.
     */
    init {
        // 加载保存的 URL 和 Cookie
        loadSavedData()
    }
    
    private fun loadSavedData() {
        // Each value needs its own coroutine because collect suspends for as long as its flow
        // stays open. All eight run until viewModelScope is cancelled when the ViewModel is
        // cleared.
        viewModelScope.launch {
            // 加载保存的 URL
            urlManager.cloudCurrentUrl.collect { url ->
                _cloudCurrentUrl.value = url
            }
        }
        viewModelScope.launch {
            urlManager.hostCurrentUrl.collect { url ->
                _hostCurrentUrl.value = url
            }
        }
        viewModelScope.launch {
            urlManager.cloud2CurrentUrl.collect { url ->
                _cloud2CurrentUrl.value = url
            }
        }
        viewModelScope.launch {
            urlManager.cloud3CurrentUrl.collect { url ->
                _cloud3CurrentUrl.value = url
            }
        }
        viewModelScope.launch {
            cookieManager.cloudCookie.collect { cookie ->
                _cloudCookies.value = cookie ?: ""
            }
        }
        viewModelScope.launch {
            cookieManager.hostCookie.collect { cookie ->
                _hostCookies.value = cookie ?: ""
            }
        }
        viewModelScope.launch {
            cookieManager.cloud2Cookie.collect { cookie ->
                _cloud2Cookies.value = cookie ?: ""
            }
        }
        viewModelScope.launch {
            cookieManager.cloud3Cookie.collect { cookie ->
                _cloud3Cookies.value = cookie ?: ""
            }
        }
    }
    
    /**
     * The flow is set only after urlManager.saveCloudUrl returns, so if that call throws, the
     * shown URL keeps its old value. The other seven save methods follow the same order.
     */
    fun saveCloudUrl(url: String) {
        viewModelScope.launch {
            urlManager.saveCloudUrl(url)
            _cloudCurrentUrl.value = url
        }
    }
    
    fun saveHostUrl(url: String) {
        viewModelScope.launch {
            urlManager.saveHostUrl(url)
            _hostCurrentUrl.value = url
        }
    }

    fun saveCloud2Url(url: String) {
        viewModelScope.launch {
            urlManager.saveCloud2Url(url)
            _cloud2CurrentUrl.value = url
        }
    }

    fun saveCloud3Url(url: String) {
        viewModelScope.launch {
            urlManager.saveCloud3Url(url)
            _cloud3CurrentUrl.value = url
        }
    }
    
    /**
     * The cookie string is stored and published exactly as given, so passing an empty string gives
     * the same state as having no saved cookie.
     */
    fun saveCloudCookies(cookies: String) {
        viewModelScope.launch {
            cookieManager.saveCloudCookie(cookies)
            _cloudCookies.value = cookies
        }
    }
    
    fun saveHostCookies(cookies: String) {
        viewModelScope.launch {
            cookieManager.saveHostCookie(cookies)
            _hostCookies.value = cookies
        }
    }

    fun saveCloud2Cookies(cookies: String) {
        viewModelScope.launch {
            cookieManager.saveCloud2Cookie(cookies)
            _cloud2Cookies.value = cookies
        }
    }

    fun saveCloud3Cookies(cookies: String) {
        viewModelScope.launch {
            cookieManager.saveCloud3Cookie(cookies)
            _cloud3Cookies.value = cookies
        }
    }

}
