/*
 * Shows a cover image at a fixed 180dp size, centred across the full width. The shadow, clip and
 * crop give it rounded corners.
 */
package com.example.xhy.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * The song's cover, centred, with rounded corners and a soft shadow beneath it.
 */
@Composable
fun CoverShadowEffect(coverUrl: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, then fillMaxWidth. The box spans the row so that the
    // fixed-size image can be centred in it.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // shadow comes before clip so the shadow is drawn outside the clipped area. Swapping the
        // two would cut the shadow away. Crop fills the square and trims any overflow.
        AsyncImage(
            model = coverUrl,
            contentDescription = "封面",
            modifier = Modifier
                .size(180.dp)
                .shadow(12.dp, RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Crop
        )
    }
}
