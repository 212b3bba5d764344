/*
 * Defines a closed set of destinations, each pairing a route string with a Chinese display title
 * and a Material icon. Each destination is a singleton object, so instances compare by identity,
 * and bottomNavItems lists them in a fixed order.
 */
package com.example.xhy.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material.icons.filled.Web

sealed class Screen(val route: String, val title: String, val icon: androidx.compose.ui.graphics.vector.ImageVector) {
    object Home : Screen("home", "首页", Icons.Default.Home)
    object Cloud : Screen("cloud", "云计算", Icons.Default.Dashboard)
    object Cloud2 : Screen("cloud2", "云计算2", Icons.Default.TwoWheeler)
    object Cloud3 : Screen("cloud3", "云计算三", Icons.Default.Web)
    object Host : Screen("host", "虚拟主机", Icons.Default.Public)
    object Profile : Screen("profile", "我的", Icons.Default.Person)
}
