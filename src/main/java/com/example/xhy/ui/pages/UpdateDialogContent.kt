/*
 * Renders the body of an update-check dialog from a single UpdateInfo. When hasUpdate is true, it
 * shows the new version, optional release notes and a dismiss/confirm button pair. Otherwise it
 * shows that the app is already current. The composable keeps no state of its own: the caller owns
 * the dialog's visibility and learns the user's choice only through the onDismiss and onConfirm
 * callbacks.
 */
package com.example.xhy.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.xhy.data.UpdateInfo
import com.example.xhy.ui.theme.Success
import com.example.xhy.ui.theme.TextPrimary
import com.example.xhy.ui.theme.TextSecondary

/**
 * @param updateInfo 版本检查结果
 * @param onDismiss 关闭对话框回调
 * @param onConfirm 确认更新回调
 */
@Composable
fun ColumnScope.UpdateDialogContent(
    updateInfo: UpdateInfo,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // This inner Column provides the ColumnScope that the align modifiers below use to centre the
    // icons and titles. Its 24dp padding applies on every edge, in both branches.
    Column(Modifier.padding(24.dp)) {
        when {
            // Only hasUpdate selects the branch. latestVersion is read only inside this branch, so
            // the up-to-date view never shows a version number.
            updateInfo.hasUpdate -> {
                // 有新版本
                Icon(
                    Icons.Default.SystemUpdate,
                    null,
                    Modifier
                        .size(48.dp)
                        .align(Alignment.CenterHorizontally),
                    Success
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    "发现新版本",
                    color = TextPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
                Text(
                    "版本: ${updateInfo.latestVersion}",
                    color = TextSecondary,
                    fontSize = 14.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )

                Spacer(Modifier.height(16.dp))

                // 更新内容
                if (updateInfo.updateContent.isNotEmpty()) {
                    Text(
                        "更新内容:",
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        updateInfo.updateContent,
                        color = TextSecondary,
                        fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(16.dp))
                }

                // 按钮
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Both buttons take weight(1f), so they share the row width equally after the
                    // 12dp gap. For example, a 300dp row gives each button 144dp.
                    OutlinedButton(onDismiss, Modifier.weight(1f)) {
                        Text("稍后再说")
                    }
                    // The confirm button uses the same Success colour as the icon tint.
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Success)
                    ) {
                        Text("立即更新")
                    }
                }
            }
            else -> {
                // 已是最新版本
                Icon(
                    Icons.Default.CheckCircle,
                    null,
                    Modifier
                        .size(48.dp)
                        .align(Alignment.CenterHorizontally),
                    Success
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    "已是最新版本",
                    color = TextPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
                Spacer(Modifier.height(8.dp))
                // Unlike the update branch, this text is shown without an emptiness check and is
                // centred. Whatever text updateContent carries in the up-to-date case appears
                // under the title.
                Text(
                    updateInfo.updateContent,
                    color = TextSecondary,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(16.dp))
                // This is the only button in this branch, and it calls onDismiss. onConfirm is
                // therefore never invoked when hasUpdate is false.
                Button(onDismiss, Modifier.fillMaxWidth()) {
                    Text("确定")
                }
            }
        }
    }
}
