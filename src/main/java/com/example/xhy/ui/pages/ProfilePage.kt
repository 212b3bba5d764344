/*
 * Builds the profile tab: a title, a menu built from profileMenuItems and handed to
 * ProfileMenuCard, a progress row while an update check runs, and an update dialog. The four
 * update-related MutableStates are created here and passed down, so whatever ProfileMenuCard and
 * checkForUpdate write into them recomposes this page. checkForUpdate fills updateInfo, raises
 * showUpdateDialog and clears isCheckingUpdate. The dialog shows only while the flag is set and
 * updateInfo is non-null. openLink sends both the QQ group link and the download link to another
 * app through ACTION_VIEW, and shows a short toast when no app can take it.
 */
package com.example.xhy.ui.pages

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Cookie
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.xhy.data.UpdateChecker
import com.example.xhy.data.UpdateInfo
import com.example.xhy.ui.theme.Accent
import com.example.xhy.ui.theme.Background
import com.example.xhy.ui.theme.CardBackground
import com.example.xhy.ui.theme.Primary
import com.example.xhy.ui.theme.Purple500
import com.example.xhy.ui.theme.Success
import com.example.xhy.ui.theme.Teal700
import com.example.xhy.ui.theme.TextPrimary
import com.example.xhy.ui.theme.TextSecondary

// QQ 群的加群链接
const val QQ_GROUP_URL = "https://qm.qq.example/join-group"

// The rows follow MenuAction's order; FEEDBACK has no handler in ProfileMenuCard and is left out.
private val profileMenuItems = listOf(
    MenuItem(Icons.Default.MusicNote, "音乐点歌", Primary, MenuAction.MUSIC),
    MenuItem(Icons.Default.Settings, "应用设置", Purple500, MenuAction.SETTINGS),
    MenuItem(Icons.Default.Group, "QQ群", Teal700, MenuAction.QQ_GROUP),
    MenuItem(Icons.Default.SystemUpdate, "检查更新", Success, MenuAction.UPDATE),
    MenuItem(Icons.Default.Cookie, "更新Cookies", Accent, MenuAction.COOKIE)
)

/**
 * The states are kept in remember, so they survive recomposition but reset when the page leaves
 * composition; callers supply only navigation callbacks.
 */
@Composable
fun ProfilePage(
    onNavigateToMusic: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToCookieView: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isCheckingUpdate = remember { mutableStateOf(false) }
    // Created once per composition with the page's context. It is typed nullable because
    // checkForUpdate skips the check when this holds null.
    val updateChecker = remember { mutableStateOf<UpdateChecker?>(UpdateChecker(context)) }
    val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
    val showUpdateDialog = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Text("我的", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        // Receives the MutableState objects themselves rather than their values, so writes made
        // through them recompose this page.
        ProfileMenuCard(
            menuItems = profileMenuItems,
            onNavigateToSettings = onNavigateToSettings,
            onNavigateToCookieView = onNavigateToCookieView,
            onNavigateToMusic = onNavigateToMusic,
            onJoinQQGroup = { openLink(context, QQ_GROUP_URL, "无法打开QQ群链接，请先安装QQ") },
            scope = scope,
            isCheckingUpdate = isCheckingUpdate,
            updateChecker = updateChecker,
            updateInfo = updateInfo,
            showUpdateDialog = showUpdateDialog
        )
        // Appears after the menu only while a check runs. checkForUpdate turns the flag off after
        // it finishes, whether or not a checker was present.
        if (isCheckingUpdate.value) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    Text("正在检查更新...", color = TextSecondary, fontSize = 14.sp)
                }
            }
        }
    }

    // Read into a local val because MutableState.value cannot be smart-cast, and the lambdas below
    // need a non-null UpdateInfo to reach downloadUrl.
    val info = updateInfo.value
    if (showUpdateDialog.value && info != null) {
        // Dismissing only lowers the flag. updateInfo keeps the last result until the next check
        // replaces it.
        Dialog(onDismissRequest = { showUpdateDialog.value = false }) {
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = CardBackground)
            ) {
                UpdateDialogContent(
                    updateInfo = info,
                    onDismiss = { showUpdateDialog.value = false },
                    onConfirm = {
                        showUpdateDialog.value = false
                        openLink(context, info.downloadUrl, "无法打开下载链接")
                    }
                )
            }
        }
    }
}

// 用 ACTION_VIEW 打开链接；没有应用能打开时提示
private fun openLink(context: Context, url: String, failureText: String) {
    // Only ActivityNotFoundException is caught. Any other failure from startActivity propagates to
    // the caller.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, failureText, Toast.LENGTH_SHORT).show()
    }
}

// 菜单中的一行
@Composable
fun ProfileMenuItem(item: MenuItem, onClick: () -> Unit) {
    // The whole row is the click target. Padding comes after clickable, so the touch area includes
    // the padding.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(item.icon, contentDescription = null, tint = item.color)
        Spacer(Modifier.width(16.dp))
        // weight(1f) takes the leftover width, so the chevron sits at the right edge whatever the
        // title length.
        Text(item.title, color = TextPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = TextSecondary)
    }
}

/**
 * Asks the update checker, keeps its answer for the dialog and opens it, then ends the checking
 * state. UpdateChecker never throws, so the dialog always opens.
 */
suspend fun checkForUpdate(
    updateChecker: MutableState<UpdateChecker?>,
    updateInfo: MutableState<UpdateInfo?>,
    isCheckingUpdate: MutableState<Boolean>,
    showUpdateDialog: MutableState<Boolean>
) {
    // With a null checker nothing is fetched and the dialog stays closed, but the checking flag
    // below is still cleared.
    updateChecker.value?.let { checker ->
        updateInfo.value = checker.checkForUpdate()
        showUpdateDialog.value = true
    }
    isCheckingUpdate.value = false
}
