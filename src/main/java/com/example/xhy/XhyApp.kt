/*
 * Keeps the selected route as one saveable string and draws the page that matches it under a
 * bottom bar. The bar and every page callback write that same variable, so switching pages
 * replaces state and keeps no back stack. Music, Settings and Cookie pages return by setting the
 * profile route. Both view models are obtained above the route switch, so their state outlives any
 * page change.
 */
package com.example.xhy

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.xhy.data.SettingsManager
import com.example.xhy.ui.components.BottomNavBar
import com.example.xhy.ui.navigation.AppRoutes
import com.example.xhy.ui.navigation.Screen
import com.example.xhy.ui.pages.Cloud2Page
import com.example.xhy.ui.pages.Cloud3Page
import com.example.xhy.ui.pages.CloudPage
import com.example.xhy.ui.pages.CookieViewPage
import com.example.xhy.ui.pages.HomePage
import com.example.xhy.ui.pages.HostPage
import com.example.xhy.ui.pages.MusicPage
import com.example.xhy.ui.pages.ProfilePage
import com.example.xhy.ui.pages.SettingsPage
import com.example.xhy.ui.theme.ThemeManager
import com.example.xhy.ui.viewmodel.MusicPlayerViewModel
import com.example.xhy.ui.viewmodel.SharedWebViewViewModel

/**
 * The bottom bar over the page of the current route: the six tabs of bottomNavItems and the
 * AppRoutes pages that the profile tab opens.
 */
@Composable
fun XhyApp() {
    val context = LocalContext.current
    // One instance goes to all four web pages, so they all work on the same object.
    val sharedViewModel: SharedWebViewViewModel = viewModel()
    // Built from the application context, so a view model that can outlive the activity across
    // configuration changes holds no activity reference.
    val musicPlayerViewModel: MusicPlayerViewModel =
        viewModel(factory = MusicPlayerViewModel.Factory(context.applicationContext))
    // Starts at Home and survives configuration changes through rememberSaveable.
    var currentRoute by rememberSaveable { mutableStateOf(Screen.Home.route) }
    val toProfile = { currentRoute = Screen.Profile.route }

    // 启动时及每次保存后应用保存的主题色，状态栏随之变化
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts once. collect does not return while the flow is live, so the
        // colour keeps being applied until XhyApp leaves composition.
        SettingsManager(context).themeColor.collect { ThemeManager.updatePrimaryColor(ThemeManager.parseColor(it)) }
    }

    Scaffold(bottomBar = { BottomNavBar(currentRoute) { currentRoute = it } }) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Any route not listed, Home's own included, falls to else and shows HomePage.
            when (currentRoute) {
                Screen.Cloud.route -> CloudPage(sharedViewModel)
                Screen.Cloud2.route -> Cloud2Page(sharedViewModel)
                Screen.Cloud3.route -> Cloud3Page(sharedViewModel)
                Screen.Host.route -> HostPage(sharedViewModel)
                Screen.Profile.route -> ProfilePage(
                    onNavigateToMusic = { currentRoute = AppRoutes.MUSIC },
                    onNavigateToSettings = { currentRoute = AppRoutes.SETTINGS },
                    onNavigateToCookieView = { currentRoute = AppRoutes.COOKIE_VIEW }
                )
                // Player state sits in the view model held at this level, so leaving Music and
                // returning does not lose it.
                AppRoutes.MUSIC -> MusicPage(musicPlayerViewModel, onBack = toProfile)
                AppRoutes.SETTINGS -> SettingsPage(onBack = toProfile)
                AppRoutes.COOKIE_VIEW -> CookieViewPage(onBack = toProfile)
                else -> HomePage()
            }
        }
    }
}
