package com.example.xhy.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

// Content of VpnBlockDialog's button, created once at class-init time so it keeps the same
// instance across recompositions.
object VpnBlockDialogContent {
    /**
     * The shape is a RowScope receiver plus Composer and changed-flags Int. The Text uses only
     * constants, so untracked is enough.
     */
    internal var confirmButtonLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1182189183,
        tracked = false,
        block = forwardBlock(@Composable { _: RowScope -> Text(text = "我知道了", color = Color.White) }),
    ).uncheckedCast()
}
