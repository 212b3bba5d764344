/*
 * Holds route strings for music, settings and cookie-view destinations.
 */
package com.example.xhy.ui.navigation

/**
 * 应用路由配置
 */
object AppRoutes {
    const val MUSIC = "music"
    const val SETTINGS = "settings"
    const val COOKIE_VIEW = "cookie_view"
}
