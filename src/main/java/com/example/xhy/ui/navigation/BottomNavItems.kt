/*
 * Fixes the order of the six Screen objects; JVM class ScreenKt.
 */
@file:JvmName("ScreenKt")

package com.example.xhy.ui.navigation

val bottomNavItems = listOf(
    Screen.Home,
    Screen.Cloud,
    Screen.Cloud2,
    Screen.Cloud3,
    Screen.Host,
    Screen.Profile
)
