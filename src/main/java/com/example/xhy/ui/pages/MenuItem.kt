package com.example.xhy.ui.pages

import androidx.compose.ui.graphics.Color

// 菜单项数据
data class MenuItem(
    val icon: androidx.compose.ui.graphics.vector.ImageVector,
    val title: String,
    val color: Color,
    val action: MenuAction
)
