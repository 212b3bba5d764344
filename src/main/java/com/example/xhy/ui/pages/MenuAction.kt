package com.example.xhy.ui.pages

/**
 * 菜单项动作
 */
enum class MenuAction {
    /**
     * Reordering constants changes their ordinal values, so any stored ordinal would then
     * mismatch.
     */
    MUSIC,      // 音乐点歌
    FEEDBACK,   // 意见反馈
    SETTINGS,   // 应用设置
    QQ_GROUP,   // QQ群
    UPDATE,     // 检查更新
    COOKIE      // 更新Cookies
}
