/*
 * Shows a lesson video in a full-width dialog: a header with the lesson label, title and close
 * button, then the embedded player, then a fallback once playback fails. The error state belongs
 * to the caller. The player's onError is passed straight up, and the fallback text and button
 * appear only when the caller sets playerError. Closing by the button or by dismissing the dialog
 * both go to onClose.
 */
package com.welmenix.manager26.ui.education

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welmenix.manager26.R
import com.welmenix.manager26.ui.theme.AccentBlack
import com.welmenix.manager26.ui.theme.CardWhite
import com.welmenix.manager26.ui.theme.DangerRed
import com.welmenix.manager26.ui.theme.TextSecondary

/**
 * Plays [videoId] in a dialog; when the player reports an error, offers the lesson in YouTube.
 */
@Composable
fun EducationVideoDialog(
    videoId: String,
    videoTitle: String,
    lessonLabel: String,
    onClose: () -> Unit,
    onError: () -> Unit,
    playerError: Boolean,
) {
    val context = LocalContext.current
    // usePlatformDefaultWidth = false lets the dialog span the screen width, less the 16 dp
    // padding of the column inside.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp).background(CardWhite)) {
            // The end padding is only 4 dp because the IconButton already reserves its own touch
            // area.
            Row(modifier = Modifier.padding(start = 14.dp, top = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the texts whatever width the close button leaves. A long title
                // wraps to two lines and then ellipsizes instead of pushing the button off.
                Column(modifier = Modifier.weight(1f)) {
                    Text(lessonLabel, color = TextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Text(videoTitle, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                IconButton(onClick = onClose) {
                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.common_close), tint = AccentBlack)
                }
            }
            // The 16:9 ratio sets the player's height from its width; for example, 360 dp wide
            // gives about 202 dp tall.
            EducationYouTubePlayer(videoId = videoId, modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f), onError = onError)
            if (playerError) {
                Text(stringResource(R.string.education_player_error), color = DangerRed, fontSize = 12.sp, modifier = Modifier.padding(14.dp))
                // The fallback needs only videoId, so it works even though the embedded player
                // failed.
                TextButton(onClick = { openYouTubeVideo(context, videoId) }) {
                    Text(stringResource(R.string.education_watch_lesson), color = AccentBlack)
                }
            }
        }
    }
}
