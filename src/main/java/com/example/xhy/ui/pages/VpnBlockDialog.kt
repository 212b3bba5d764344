/*
 * Shows the VPN warning dialog. Tapping its button and dismissing it both call the same onDismiss,
 * which AppTest shows finishing the activity.
 */
package com.example.xhy.ui.pages

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.xhy.ui.theme.TextPrimary
import com.example.xhy.ui.theme.TextSecondary

@Composable
fun VpnBlockDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss, content = VpnBlockDialogContent.confirmButtonLabel.uncheckedCast())
        },
        title = { Text("检测到 VPN", color = TextPrimary) },
        text = { Text("为了您的账户安全，请关闭 VPN 后再使用本应用。", color = TextSecondary) }
    )
}
