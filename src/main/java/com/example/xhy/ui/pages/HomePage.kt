/*
 * Draws a fixed home screen: a heading followed by one card for each entry in a top-level list of
 * four advantages. It has no parameters and no state. Its content changes only if that list is
 * edited. Every card uses the same layout, with a tinted icon tile on the left and a title and
 * description on the right.
 */
package com.example.xhy.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.xhy.ui.theme.Accent
import com.example.xhy.ui.theme.Background
import com.example.xhy.ui.theme.CardBackground
import com.example.xhy.ui.theme.Primary
import com.example.xhy.ui.theme.Purple500
import com.example.xhy.ui.theme.Success
import com.example.xhy.ui.theme.TextPrimary
import com.example.xhy.ui.theme.TextSecondary

/**
 * Built once at top level. List order is display order. Each entry's colour serves as both the
 * icon tint and, faded, the tile behind the icon.
 */
private val advantages = listOf(
    AdvantageItem(Icons.Default.Speed, "高速稳定", "多线 BGP 机房，访问快速流畅", Primary),
    AdvantageItem(Icons.Default.Security, "安全防护", "DDoS 防护与数据备份，守护您的业务", Success),
    AdvantageItem(Icons.Default.TrendingUp, "弹性扩展", "配置随需升级，业务增长无忧", Purple500),
    AdvantageItem(Icons.Default.SupportAgent, "贴心服务", "7×24 小时技术支持，随时响应", Accent)
)

/**
 * Reads nothing from outside, so recomposing it always produces the same output.
 */
@Composable
fun HomePage() {
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The heading is a list item, so it scrolls with the cards and gets the same 12dp gap
        // before the first card.
        item {
            Text("我们的优势", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        // No key is given, so items are identified by position. That is enough for a list that
        // never changes.
        items(advantages) { advantage ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = CardBackground),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A 48dp tile in the entry's colour at 15% alpha, behind the same colour at
                    // full strength on the icon, gives each card its own accent.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .background(advantage.color.copy(alpha = 0.15f), RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // Null description: the icon is decorative and the title text beside it
                        // carries the meaning.
                        Icon(advantage.icon, contentDescription = null, tint = advantage.color)
                    }
                    Spacer(Modifier.width(16.dp))
                    // This column has no weight. Laid out last in the row, it receives the
                    // leftover width, so long descriptions wrap rather than push past the card.
                    Column {
                        Text(advantage.title, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text(advantage.description, color = TextSecondary, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
