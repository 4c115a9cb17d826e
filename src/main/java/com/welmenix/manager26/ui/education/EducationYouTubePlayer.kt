/*
 * Embeds an inline YouTube player in Compose and opens YouTube channels and videos outside the
 * app. The composable builds a view tree once: a player view and, above it, a container that holds
 * the library's fullscreen view. It keeps the ready player in Compose state, so later changes to
 * the video id reload through that player, and it releases the view when Compose releases it. The
 * launch helpers all end in openExternalLink, which tries the YouTube app, then a fixed list of
 * browsers, then Custom Tabs, then any other link handler, then a chooser.
 */
package com.welmenix.manager26.ui.education

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

private const val REFERER_ORIGIN = "https://app-origin.example"

const val WELMENIX_YOUTUBE_CHANNEL_URL = "https://www.youtube.com/@samplechannel"

private const val YOUTUBE_PACKAGE = "com.google.android.youtube"

/**
 * Tried in this order; the first one installed that can resolve the URI receives it, so an earlier
 * entry wins when several are present.
 */
private val BROWSER_PACKAGES = listOf(
    "com.android.chrome",
    "com.google.android.apps.chrome",
    "org.mozilla.firefox",
    "com.microsoft.emmx",
    "com.opera.browser",
    "com.brave.browser",
)

/**
 * Packages skipped when picking a generic link handler, so a link is not passed to one of these
 * apps when no browser was found.
 */
private val EXCLUDED_LINK_HANDLERS = setOf(
    "com.whatsapp",
    "com.whatsapp.w4b",
    "org.telegram.messenger",
    "com.facebook.orca",
    "com.facebook.katana",
)

/**
 * Shows one video whose id may change between recompositions. The callbacks are read through
 * updated state, so the latest lambdas run even though the view and its listeners are created only
 * once.
 */
@Composable
fun EducationYouTubePlayer(
    videoId: String,
    modifier: Modifier = Modifier,
    autoplay: Boolean = true,
    onError: () -> Unit = {},
    onReady: () -> Unit = {},
    onFullscreenChanged: (Boolean) -> Unit = {},
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Null until the player reports ready and again after disposal; while null, loads requested in
    // update are dropped and onReady loads the current id instead.
    var youTubePlayer by remember { mutableStateOf<YouTubePlayer?>(null) }
    val currentVideoId by rememberUpdatedState(videoId)
    val currentOnError by rememberUpdatedState(onError)
    val currentOnReady by rememberUpdatedState(onReady)
    val currentOnFullscreenChanged by rememberUpdatedState(onFullscreenChanged)

    // Clearing the reference on disposal, or when the lifecycle owner changes, stops update from
    // calling a player whose view onRelease has released.
    DisposableEffect(lifecycleOwner) {
        onDispose {
            youTubePlayer = null
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { context ->
            val root = FrameLayout(context)
            val fullscreenContainer = FrameLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
                visibility = View.GONE
            }
            val view = YouTubePlayerView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
                clipToOutline = true
                // Initialization is done by hand below so the custom options, including the
                // origin, are used.
                enableAutomaticInitialization = false
                // The view follows the host lifecycle; onRelease removes this observer before
                // release.
                lifecycleOwner.lifecycle.addObserver(this)
                addFullscreenListener(object : FullscreenListener {
                    // Hides the inline player and shows the container. The container is added to
                    // root after the player view, so it draws on top.
                    override fun onEnterFullscreen(fullscreenView: View, exitFullscreen: () -> Unit) {
                        visibility = View.GONE
                        fullscreenContainer.visibility = View.VISIBLE
                        fullscreenContainer.removeAllViews()
                        // The container is emptied first, so it only ever holds the current
                        // fullscreen view.
                        fullscreenContainer.addView(fullscreenView, FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                        ))
                        currentOnFullscreenChanged(true)
                    }

                    // Reverses onEnterFullscreen and drops the fullscreen view, so re-entering
                    // starts from an empty container.
                    override fun onExitFullscreen() {
                        visibility = View.VISIBLE
                        fullscreenContainer.visibility = View.GONE
                        fullscreenContainer.removeAllViews()
                        currentOnFullscreenChanged(false)
                    }
                })
            }
            val options = IFramePlayerOptions.Builder()
                .controls(1)
                .fullscreen(1)
                .autoplay(if (autoplay) 1 else 0)
                .rel(0)
                .origin(REFERER_ORIGIN)
                .build()

            view.initialize(object : AbstractYouTubePlayerListener() {
                override fun onReady(player: YouTubePlayer) {
                    youTubePlayer = player
                    // Reads the latest id rather than the one captured by the factory, so an id
                    // that changed before the player was ready still loads here. Without autoplay
                    // the video is only cued.
                    if (autoplay) player.loadVideo(currentVideoId, 0f) else player.cueVideo(currentVideoId, 0f)
                    currentOnReady()
                }

                // The error detail is not passed on; callers only learn that some error happened.
                override fun onError(player: YouTubePlayer, error: PlayerConstants.PlayerError) {
                    currentOnError()
                }
            }, options)

            root.addView(view)
            root.addView(fullscreenContainer)
            root.tag = PlayerHost(view, fullscreenContainer)
            root
        },
        onRelease = { root ->
            val host = root.tag as? PlayerHost
            if (host != null) {
                // Removes the fullscreen view, unregisters the lifecycle observer and releases the
                // player, in that order.
                host.fullscreenContainer.removeAllViews()
                lifecycleOwner.lifecycle.removeObserver(host.playerView)
                host.playerView.release()
            }
        },
        update = { root ->
            // The player view's tag remembers the loaded video id, so only a changed id reloads
            val host = root.tag as? PlayerHost
            if (host != null && host.playerView.tag != currentVideoId) {
                // Example: the tag starts null, so the first update stores id "A" and calls the
                // player only if it is already ready; if not, onReady loads "A" itself. A later
                // change to "B" stores "B" and loads or cues it once.
                host.playerView.tag = currentVideoId
                if (autoplay) youTubePlayer?.loadVideo(currentVideoId, 0f) else youTubePlayer?.cueVideo(currentVideoId, 0f)
            }
        },
    )
}

/**
 * Opens the fixed channel URL, preferring the YouTube app and falling back through the browser
 * chain.
 */
fun openYouTubeChannel(context: Context) {
    openExternalLink(
        context = context,
        uri = Uri.parse(WELMENIX_YOUTUBE_CHANNEL_URL),
        preferYouTubeApp = true,
    )
}

/**
 * The vnd.youtube URI is tried first, pinned to the YouTube package. If nothing resolves it, the
 * https watch URL goes through openExternalLink, which tries the YouTube app again with that URL
 * before any browser.
 */
fun openYouTubeVideo(context: Context, videoId: String) {
    val watchUri = Uri.parse("https://www.youtube.com/watch?v=$videoId")
    val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$videoId")).apply {
        setPackage(YOUTUBE_PACKAGE)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    if (appIntent.resolveActivity(context.packageManager) != null) {
        context.startActivity(appIntent)
        return
    }
    openExternalLink(context, watchUri, preferYouTubeApp = true)
}

/**
 * Builds the same watch URL and sends it through the same chain as openYouTubeVideo's fallback,
 * YouTube app first.
 */
fun openYouTubeInBrowser(context: Context, videoId: String) {
    openExternalLink(
        context = context,
        uri = Uri.parse("https://www.youtube.com/watch?v=$videoId"),
        preferYouTubeApp = true,
    )
}

/**
 * Stops at the first step that launches something. NEW_TASK is added to each intent because the
 * context may not be an activity.
 */
private fun openExternalLink(context: Context, uri: Uri, preferYouTubeApp: Boolean) {
    if (preferYouTubeApp) {
        val youtubeAppIntent = Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage(YOUTUBE_PACKAGE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (youtubeAppIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(youtubeAppIntent)
            return
        }
    }

    // setPackage plus the BROWSABLE category means a listed browser is used only if it is
    // installed and can handle this link.
    for (packageName in BROWSER_PACKAGES) {
        val browserIntent = Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage(packageName)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (browserIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(browserIntent)
            return
        }
    }

    // Any exception thrown while launching the Custom Tab is swallowed, and the next step is
    // tried.
    try {
        CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()
            .launchUrl(context, uri)
        return
    } catch (_: Exception) {
        // Fall through to generic browsable intent handling below.
    }

    // Null means every handler found was excluded or none exists.
    val viewIntent = findNonExcludedViewHandler(context, uri)
    if (viewIntent != null) {
        context.startActivity(viewIntent)
        return
    }

    // Final step: the system chooser shows all handlers, including excluded packages, and the call
    // is not guarded, so a failure here is thrown to the caller.
    val fallbackIntent = Intent(Intent.ACTION_VIEW, uri).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    val chooser = Intent.createChooser(fallbackIntent, null).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(chooser)
}

/**
 * Queries only activities that match the DEFAULT category. It returns an explicit intent for the
 * first match, in the order the package manager returns them, whose package is not excluded. An
 * empty result or all-excluded matches give null.
 */
private fun findNonExcludedViewHandler(context: Context, uri: Uri): Intent? {
    val baseIntent = Intent(Intent.ACTION_VIEW, uri).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
    }
    val handlers = context.packageManager.queryIntentActivities(
        baseIntent,
        PackageManager.MATCH_DEFAULT_ONLY,
    )
    val target = handlers.firstOrNull { it.activityInfo.packageName !in EXCLUDED_LINK_HANDLERS } ?: return null
    // setClassName targets that exact activity, so the system does not show a chooser.
    return Intent(Intent.ACTION_VIEW, uri).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
        setClassName(target.activityInfo.packageName, target.activityInfo.name)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}

/**
 * Builds the highest-resolution thumbnail URL for the id.
 */
fun youtubeThumbnailUrl(videoId: String): String =
    "https://img.youtube.com/vi/$videoId/maxresdefault.jpg"

/**
 * Builds the lower-resolution hqdefault thumbnail URL for the same id, for use when the other
 * image cannot be loaded.
 */
fun youtubeThumbnailFallbackUrl(videoId: String): String =
    "https://img.youtube.com/vi/$videoId/hqdefault.jpg"
