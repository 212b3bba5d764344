/*
 * Draws the current song's cover image, cropped to fill the whole area, and lays a small dark disc
 * with a grey rim over its centre. Everything it shows comes from the PlayState given at
 * construction, read each time it composes.
 */
package com.example.xhy.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.xhy.ui.viewmodel.PlayState

class LyricCoverContent(
    private val playState: PlayState
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Crop scales the image to cover the box fully, trimming what overflows on one axis;
            // with no song the model passed is null.
            AsyncImage(
                model = playState.song?.coverUrl, contentDescription = "封面",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Declared after the image, so it draws on top; align(Center) overrides the box's
            // TopStart default, and clipping before background keeps the fill circular.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .align(Alignment.Center)
                    .clip(CircleShape)
                    .background(color = Color(0xFF1A1A1A))
                    .border(
                        2.dp,
                        Color(0xFF333333),
                        CircleShape
                    )
            )
        }
    }
}
