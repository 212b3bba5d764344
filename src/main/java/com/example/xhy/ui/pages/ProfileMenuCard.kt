/*
 * Adds a single lazy-list item: a rounded card listing the given menu entries, each routed by its
 * action when clicked. Four actions call the navigation or join callbacks passed in. The update
 * action marks the check as running, then starts checkForUpdate on the caller's coroutine scope
 * with the same shared state holders, so changes it makes reach the caller's UI. Dividers go
 * between entries only.
 */
package com.example.xhy.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.xhy.data.UpdateChecker
import com.example.xhy.data.UpdateInfo
import com.example.xhy.ui.theme.Background
import com.example.xhy.ui.theme.CardBackground

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 个人中心菜单列表
fun LazyListScope.ProfileMenuCard(
    menuItems: List<MenuItem>,
    onNavigateToSettings: () -> Unit,
    onNavigateToCookieView: () -> Unit,
    onNavigateToMusic: () -> Unit,
    onJoinQQGroup: () -> Unit,
    scope: CoroutineScope,
    isCheckingUpdate: MutableState<Boolean>,
    updateChecker: MutableState<UpdateChecker?>,
    updateInfo: MutableState<UpdateInfo?>,
    showUpdateDialog: MutableState<Boolean>
) {
    // The whole menu is one lazy item, so the list scrolls and recomposes it as a unit rather than
    // per entry.
    item {
        // 菜单列表
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = CardBackground),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
        ) {
            Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {

                // The index only decides divider placement; an empty list still draws an empty
                // card.
                menuItems.forEachIndexed { index, item ->
                    ProfileMenuItem(
                        item = item,
                        onClick = {
                            when (item.action) {
                                // Any action not matched in this when is ignored by the else
                                // branch, so a click on it does nothing.
                                MenuAction.SETTINGS -> onNavigateToSettings()
                                MenuAction.COOKIE -> onNavigateToCookieView()
                                MenuAction.MUSIC -> onNavigateToMusic()
                                MenuAction.QQ_GROUP -> onJoinQQGroup()
                                MenuAction.UPDATE -> {
                                    // The flag is set synchronously before launching, so the
                                    // checking state shows on the very next recomposition rather
                                    // than after the coroutine starts.
                                    isCheckingUpdate.value = true
                                    scope.launch {
                                        // The MutableState objects themselves are passed, not
                                        // their values, so checkForUpdate can read and write the
                                        // caller's state.
                                        checkForUpdate(
                                            updateChecker,
                                            updateInfo,
                                            isCheckingUpdate,
                                            showUpdateDialog
                                        )
                                    }
                                }
                                else -> {}
                            }
                        }
                    )

                    // 最后一项不添加分隔符
                    if (index < menuItems.size - 1) {
                        // With three entries, dividers follow index 0 and 1 only, giving two
                        // dividers inset 16dp on each side.
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = Background
                        )
                    }
                }
            }
        }
    }
}
