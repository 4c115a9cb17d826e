/*
 * Bundles a YouTubePlayerView with a FrameLayout so the two can be held and passed as one value
 * within the module.
 */
package com.welmenix.manager26.ui.education

import android.widget.FrameLayout
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

internal class PlayerHost(
    val playerView: YouTubePlayerView,
    val fullscreenContainer: FrameLayout,
)
