/*
 * Keeps the settings page's fixed composable pieces as reusable lambdas: a top-bar title, the
 * section header and a closing spacer. Each is wrapped by composableLambdaInstance with its own
 * constant key and tracked set to false, and is then cast to the plain function shape a Compose
 * slot expects.
 */
package com.example.xhy.ui.pages

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.xhy.ui.theme.TextSecondary

// Composable lambdas used by SettingsPage, created once at class-init time so each keeps
// the same instance across recompositions.
object SettingsPageContent {
    /**
     * Takes no receiver scope, so it fits a slot outside a lazy list. Its body comes from
     * settingsPageTopBarTitle and is cast directly.
     */
    internal var topBarTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1871173671,
        tracked = false,
        block = settingsPageTopBarTitle,
    ) as Function2<Composer, Int, Unit>
    /**
     * Shows the section label in TextSecondary at 14sp medium weight, inset 4dp from the start
     * with 8dp below. The LazyItemScope receiver is ignored.
     */
    internal var sectionHeader: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 407607610,
        tracked = false,
        block = forwardBlock(@Composable { _: LazyItemScope ->
            Text(
                text = "个性化",
                color = TextSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp)
            )
        }),
    ).uncheckedCast()
    /**
     * An empty 80dp-tall item closing the list, leaving blank room after the last entry.
     */
    internal var bottomSpacer: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -846531470,
        tracked = false,
        block = forwardBlock(@Composable { _: LazyItemScope -> Spacer(Modifier.height(80.dp)) }),
    ).uncheckedCast()
}
