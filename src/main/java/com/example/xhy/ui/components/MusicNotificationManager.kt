/*
 * Shows one media-style notification for the current PlayState and mirrors the same song and play
 * state into a MediaSessionCompat. Construction creates the channel and the session once. Each
 * updateNotification call rebuilds the whole notification, posts it under the single
 * NOTIFICATION_ID so it replaces the previous one, then updates the session. When the song has a
 * cover URL, the post waits for loadBitmap to return a bitmap on the main thread, and
 * notificationVersion lets only the newest update or stop take effect. stopNotification cancels
 * the notification and releases the session.
 */
package com.example.xhy.ui.components

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat

import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.example.xhy.MainActivity
import com.example.xhy.ui.viewmodel.PlayState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 音乐播放通知管理器
 * 显示媒体控制通知
 */
class MusicNotificationManager(private val context: Context) {

    /**
     * Stays null if the try in createNotificationChannel throws before assignment; every notify
     * and cancel goes through ?. so those calls then do nothing.
     */
    private var notificationManager: NotificationManager? = null
    /**
     * Null if the constructor threw; the style then gets a null token and every session update is
     * skipped.
     */
    private var mediaSession: MediaSessionCompat? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    // Counts updates and stops, so a cover load that finishes after a newer one posts nothing.
    private var notificationVersion = 0

    companion object {
        const val CHANNEL_ID = "music_playback"
        /**
         * One fixed ID is shared by notify and cancel, so each post replaces the last one and
         * stopNotification removes it.
         */
        const val NOTIFICATION_ID = 1
    }

    /**
     * The channel is created first so notificationManager is set before any update; both helpers
     * catch their own exceptions, so construction does not fail because of them.
     */
    init {
        createNotificationChannel()
        initMediaSession()
    }

    private fun createNotificationChannel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // If a channel with this ID already exists, the system keeps the user's importance
                // for it, so changing IMPORTANCE_HIGH here does not affect installs that already
                // created the channel.
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "音乐播放",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "音乐播放控制"
                    setShowBadge(true)
                    enableLights(true)
                    enableVibration(false)
                }
                notificationManager = context.getSystemService(NotificationManager::class.java)
                notificationManager?.createNotificationChannel(channel)
            } else {
                // Android 8.0 以下无需创建 Channel
                notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initMediaSession() {
        try {
            mediaSession = MediaSessionCompat(context, "MusicPlayer").apply {
                isActive = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateNotification(playState: PlayState) {
        // Bumped before the try, so even a call that throws outdates pending cover loads. Example:
        // update A takes version 1 and starts a load, then update B takes 2; when A's load
        // returns, 1 != 2 and it posts nothing, leaving B's notification.
        val version = ++notificationVersion
        try {
            // 点击通知打开应用
            val intent = Intent(context, MainActivity::class.java)
            // The intents are identical, so request code 0 here and 1, 2, 3 for the buttons are
            // what keep the four PendingIntents distinct; a mutability flag such as FLAG_IMMUTABLE
            // is required on Android 12 and later.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // 构建动作按钮 - 均使用打开应用的 PendingIntent
            val playPauseIcon = if (playState.isPlaying) {
                android.R.drawable.ic_media_pause
            } else {
                android.R.drawable.ic_media_play
            }
            
            // 播放/暂停按钮 - 打开应用
            val playPausePendingIntent = PendingIntent.getActivity(
                context,
                3,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Label and icon both follow isPlaying: pause while playing, play while paused.
            val playPauseAction = NotificationCompat.Action(
                playPauseIcon,
                if (playState.isPlaying) "暂停" else "播放",
                playPausePendingIntent
            )
            
            // 上一首按钮 - 打开应用
            val previousPendingIntent = PendingIntent.getActivity(
                context,
                1,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Actions are added in the order previous, play/pause, next, and
            // setShowActionsInCompactView(0, 1, 2) refers to them by these positions, so
            // reordering the addAction calls changes the compact view.
            val previousAction = NotificationCompat.Action(
                android.R.drawable.ic_media_previous,
                "上一首",
                previousPendingIntent
            )
            
            // 下一首按钮 - 打开应用
            val nextPendingIntent = PendingIntent.getActivity(
                context,
                2,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val nextAction = NotificationCompat.Action(
                android.R.drawable.ic_media_next,
                "下一首",
                nextPendingIntent
            )

            // 创建基础通知（使用系统默认图标）
            val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(playState.song?.name ?: "未知歌曲")
                .setContentText(playState.song?.artists?.joinToString(" / ") ?: "未知歌手")
                .setSmallIcon(android.R.drawable.ic_media_play) // 使用系统默认图标
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .addAction(previousAction)
                .addAction(playPauseAction)
                .addAction(nextAction)
                .setOngoing(playState.isPlaying) // 正在播放时显示为持续状态

            // 设置 MediaStyle（如果 MediaSession 可用）
            try {
                // If building the style throws, the notification is still posted with the default
                // layout; the token links the notification to the session updated below.
                notificationBuilder.setStyle(
                    androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession?.sessionToken)
                        .setShowActionsInCompactView(0, 1, 2)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Load album art asynchronously
            playState.song?.coverUrl?.let { coverUrl ->
                if (coverUrl.isNotEmpty()) {
                    // When there is a cover URL, nothing is posted until the load finishes on the
                    // main thread, so updateMediaSession below runs first. Each branch posts
                    // exactly once, with or without the large icon, unless a later update or a
                    // stop came first.
                    loadBitmap(coverUrl) { bitmap ->
                        if (version != notificationVersion) return@loadBitmap
                        // This finishes the builder captured from this call; the large icon must
                        // be set before build() for the cover to appear.
                        bitmap?.let {
                            try {
                                notificationBuilder.setLargeIcon(it)
                                notificationManager?.notify(NOTIFICATION_ID, notificationBuilder.build())
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // 即使设置头像失败，也显示通知
                                notificationManager?.notify(NOTIFICATION_ID, notificationBuilder.build())
                            }
                        } ?: run {
                            // 加载失败时也显示通知
                            notificationManager?.notify(NOTIFICATION_ID, notificationBuilder.build())
                        }
                    }
                } else {
                    // 没有封面URL时直接显示通知
                    notificationManager?.notify(NOTIFICATION_ID, notificationBuilder.build())
                }
            } ?: run {
                // 没有封面时直接显示通知
                notificationManager?.notify(NOTIFICATION_ID, notificationBuilder.build())
            }

            // 更新 MediaSession
            updateMediaSession(playState)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadBitmap(url: String, callback: (Bitmap?) -> Unit) {
        // Each call starts its own load with a fresh ImageLoader, so rapid updates can finish out
        // of order; updateNotification drops the outdated ones.
        CoroutineScope(Dispatchers.IO).launch {
            // Every path, whether success, a non-success result or an exception, ends by invoking
            // callback on the main thread, with null unless a bitmap was obtained.
            try {
                val imageLoader = ImageLoader(context)
                val request = ImageRequest.Builder(context)
                    .data(url)
                    .allowHardware(false) // Required for Bitmap access
                    .build()

                // execute suspends on the IO dispatcher until the image is fetched and decoded; a
                // failed load comes back as a non-SuccessResult rather than as an exception.
                val result = imageLoader.execute(request)
                if (result is SuccessResult) {
                    val drawable = result.drawable
                    // A drawable that is not a BitmapDrawable yields null, so the notification is
                    // posted without a large icon.
                    val bitmap = (drawable as? BitmapDrawable)?.bitmap
                    withContext(Dispatchers.Main) {
                        callback(bitmap)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        callback(null)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    callback(null)
                }
            }
        }
    }

    private fun updateMediaSession(playState: PlayState) {
        try {
            // Metadata uses the raw song fields. With no song, title and artist stay null instead
            // of the 未知歌曲/未知歌手 placeholders shown in the notification. An empty artist list gives
            // an empty string in both places, and artists A and B give "A / B".
            mediaSession?.let { session ->
                // 更新媒体元数据
                val metadata = MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, playState.song?.name)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, playState.song?.artists?.joinToString(" / "))
                    .build()
                session.setMetadata(metadata)
            }

            // 更新播放状态
            val state = when {
                // Only playing and paused are reported; no stopped or buffering state is ever set.
                playState.isPlaying -> PlaybackStateCompat.STATE_PLAYING
                else -> PlaybackStateCompat.STATE_PAUSED
            }
            // PlaybackStateCompat reads the position from playState as milliseconds, with speed
            // 1f. It is refreshed only when updateNotification runs.
            mediaSession?.setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setState(state, playState.currentPosition, 1f)
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    )
                    .build()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The version is bumped first so any cover load still in flight drops its post and cannot
     * bring the cancelled notification back.
     */
    fun stopNotification() {
        notificationVersion++
        try {
            notificationManager?.cancel(NOTIFICATION_ID)
            // Called when the player's view model is cleared, so the session is released for good.
            mediaSession?.isActive = false
            // The session is deactivated before release so controllers stop treating it as active.
            mediaSession?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
