package com.example.xhy.ui.pages

import androidx.compose.ui.graphics.Color

// 优势项数据
data class AdvantageItem(
    val icon: androidx.compose.ui.graphics.vector.ImageVector,
    val title: String,
    val description: String,
    val color: Color
)
