/*
 * Starts the app's single Compose screen: it enables edge-to-edge drawing, then shows XhyApp
 * inside XhyTheme.
 */
package com.example.xhy

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.xhy.ui.theme.XhyTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent, so the content is laid out behind the status and navigation
        // bars.
        enableEdgeToEdge()

        setContent {
            XhyTheme {
                XhyApp()
            }
        }
    }
}
