package com.example.xhy.ui.pages

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud

// Data class for cookie information
data class CookieInfo(
    val name: String,
    val url: String,
    val cookie: String?,
    val icon: androidx.compose.ui.graphics.vector.ImageVector = Icons.Default.Cloud
)
