/*
 * Renders a scrollable tutorial screen that reads its data from EducationViewModel and sends every
 * user action back to it. The composable collects uiState for the player dialog and the
 * highlighted row, while the tutorial list and the current selection are read straight off the
 * view model. Tapping the hero card asks the view model to select and play that tutorial. Tapping
 * a lesson row only changes the selection, so the hero card and the highlight follow it. While
 * uiState reports playerOpen, a video dialog is composed next to the Scaffold, with close and
 * error callbacks routed back to the view model; the private composables are pure layout driven by
 * an EducationTutorial.
 */
package com.welmenix.manager26.ui.education

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.welmenix.manager26.R
import com.welmenix.manager26.data.education.EducationTutorial
import com.welmenix.manager26.ui.components.ManagerTopBar
import com.welmenix.manager26.ui.theme.AccentBlack
import com.welmenix.manager26.ui.theme.BorderGray
import com.welmenix.manager26.ui.theme.CardWhite
import com.welmenix.manager26.ui.theme.InfoBlue
import com.welmenix.manager26.ui.theme.SurfaceGray
import com.welmenix.manager26.ui.theme.TextSecondary

/**
 * Lays out, in order, a header, a hero card for the current tutorial, a button that opens the
 * YouTube channel, a section title, one row per tutorial and a trailing note. `contentPadding` is
 * added on top of the Scaffold's own padding, so a host with its own bars can keep the list clear
 * of them.
 */
@Composable
fun EducationScreen(
    onBack: () -> Unit = {},
    contentPadding: PaddingValues = PaddingValues(0.dp),
    viewModel: EducationViewModel = viewModel()
) {
    // Reading uiState through `by` makes this composable recompose whenever the view model emits a
    // new state, which updates the dialog and the row highlight.
    val state by viewModel.uiState.collectAsState()
    // Context is read during composition and handed to `openYouTubeChannel` when the button is
    // clicked.
    val context = LocalContext.current
    // Falls back to the first tutorial when nothing is selected yet; `first()` throws
    // NoSuchElementException if the tutorial list is empty, so the list must hold at least one
    // entry.
    val selected = viewModel.selectedTutorial ?: viewModel.tutorials.first()

    // The dialog is composed only while playerOpen is true; its lesson label comes from
    // `selected`, while the video id, title and error come from the collected state.
    if (state.playerOpen) {
        EducationVideoDialog(
            videoId = state.selectedVideoId,
            videoTitle = state.videoTitle,
            lessonLabel = stringResource(R.string.education_lesson_label, selected.lessonNumber),
            onClose = viewModel::closePlayer,
            onError = viewModel::onPlayerError,
            playerError = state.playerError
        )
    }

    Scaffold(
        topBar = { ManagerTopBar(title = stringResource(R.string.education_title), onBack = onBack) },
        containerColor = SurfaceGray
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(contentPadding),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp)
        ) {
            // Spacers sit inside the same item as their content, so each gap scrolls with it and
            // no separate item is needed.
            item {
                EducationHeader(tutorialCount = viewModel.tutorials.size)
                Spacer(Modifier.height(14.dp))
            }

            // Tapping the card calls selectVideo with only the tutorial, relying on the method's
            // default for whether the player opens, unlike the lesson rows below.
            item {
                // The hero card and the lesson rows both show `defaultTitle`.
                EducationHeroCard(
                    tutorial = selected,
                    title = selected.defaultTitle,
                    onPlay = { viewModel.selectVideo(selected) }
                )
                Spacer(Modifier.height(16.dp))
            }

            item {
                // The click hands the composition-time context to openYouTubeChannel, which then
                // runs outside composition.
                Button(
                    onClick = { openYouTubeChannel(context) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = AccentBlack, contentColor = Color.White),
                    shape = RectangleShape
                ) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.education_open_youtube),
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(Modifier.height(16.dp))
            }

            item {
                Text(
                    text = stringResource(R.string.education_program),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(12.dp))
            }

            // Keys are tutorial ids, so each id must be unique within the list, since LazyColumn
            // rejects duplicate keys. The highlight compares the id with state.selectedVideoId, so
            // a tutorial's id doubles as its video id, the same value used to build thumbnail
            // URLs. Rows pass openPlayer = false, so a tap moves the selection without opening the
            // dialog.
            items(viewModel.tutorials, key = { it.id }) { tutorial ->
                EducationLessonCard(
                    tutorial = tutorial,
                    selected = tutorial.id == state.selectedVideoId,
                    onClick = { viewModel.selectVideo(tutorial, openPlayer = false) }
                )
            }

            // The closing 24dp spacer leaves room below the last text when the list is scrolled to
            // its end.
            item {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.common_coming_soon),
                    color = TextSecondary,
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * A summary strip with an icon and two lines; the count line formats tutorialCount into the lesson
 * count string, so it shows the list size at each recomposition.
 */
@Composable
private fun EducationHeader(tutorialCount: Int) {
    // Background and border come before padding(14), so the padding sits inside the bordered white
    // box.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(CardWhite)
            .border(1.dp, BorderGray)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(
            modifier = Modifier.size(44.dp).background(AccentBlack.copy(alpha = 0.08f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.School, contentDescription = null, tint = AccentBlack)
        }
        // weight(1f) lets the text column take the width left after the 44dp icon circle and the
        // 12dp gap.
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.education_subtitle), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text(
                stringResource(R.string.education_lesson_count_chip, tutorialCount),
                color = TextSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
    }
}

/**
 * A large card for one tutorial: a 16:9 thumbnail with overlaid badges and a play icon, then the
 * module tag, title and description. The title arrives as its own parameter rather than being read
 * from the tutorial.
 */
@Composable
private fun EducationHeroCard(
    tutorial: EducationTutorial,
    title: String,
    onPlay: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clickable is on the outer Box, so a tap anywhere on the card, not only on the play circle,
    // triggers onPlay.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(CardWhite)
            .border(1.dp, BorderGray)
            .clickable(onClick = onPlay)
    ) {
        Column {
            // fillMaxWidth plus aspectRatio(16f / 9f) fixes the height from the width. For
            // example, a 320dp wide card gives a 180dp high image area. The black background shows
            // until the image loads or if it fails.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .background(Color.Black)
            ) {
                // Crop fills the 16:9 box and trims any overflow rather than letterboxing.
                AsyncImage(
                    model = youtubeThumbnailFallbackUrl(tutorial.id),
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // The first padding offsets the chip 10dp from the corner and the second pads the
                // text inside the dark background, so modifier order decides which padding is
                // colored.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(10.dp)
                        .background(AccentBlack.copy(alpha = 0.85f))
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Text(
                        stringResource(R.string.education_lesson_label, tutorial.lessonNumber),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The duration badge sits in the bottom right corner and shows the duration string
                // as given.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(10.dp)
                        .background(Color.Black.copy(alpha = 0.75f))
                        .padding(horizontal = 6.dp, vertical = 3.dp)
                ) {
                    Text(tutorial.duration, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                // clip comes before background, so the tinted fill is drawn inside the circle.
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(AccentBlack.copy(alpha = 0.82f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.PlayArrow,
                        contentDescription = stringResource(R.string.education_tap_to_play),
                        modifier = Modifier.size(36.dp),
                        tint = Color.White
                    )
                }
            }
            Column(modifier = Modifier.padding(14.dp)) {
                Text(tutorial.moduleTag, color = InfoBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp), lineHeight = 20.sp)
                Text(tutorial.description, color = TextSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }
    }
}

/**
 * One list row. `selected` swaps the background tint, the border width and color, the number
 * circle colors and the module tag color, so the current row stands out.
 */
@Composable
private fun EducationLessonCard(tutorial: EducationTutorial, selected: Boolean, onClick: () -> Unit) {
    // padding(bottom = 10.dp) comes before background and border, so it makes a gap between rows
    // outside the card. clickable comes before the inner padding, so the whole padded row responds
    // to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .background(if (selected) AccentBlack.copy(alpha = 0.06f) else CardWhite)
            .border(if (selected) 2.dp else 1.dp, if (selected) AccentBlack else BorderGray)
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(if (selected) AccentBlack else SurfaceGray, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // Pads the lesson number to two digits: 7 becomes "07", 12 stays "12", and 123 stays
            // "123" because padStart never truncates.
            Text(
                tutorial.lessonNumber.toString().padStart(2, '0'),
                color = if (selected) Color.White else AccentBlack,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // A width of 96dp at 16:9 gives a thumbnail 54dp high.
        Box(
            modifier = Modifier
                .width(96.dp)
                .aspectRatio(16f / 9f)
                .border(1.dp, BorderGray)
        ) {
            AsyncImage(
                model = youtubeThumbnailFallbackUrl(tutorial.id),
                contentDescription = tutorial.defaultTitle,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The circle background is drawn before padding(3.dp), so the 22dp circle holds a
            // glyph inset by 3dp on each side.
            Icon(
                Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(22.dp)
                    .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                    .padding(3.dp),
                tint = Color.White
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                tutorial.moduleTag,
                color = if (selected) AccentBlack else TextSecondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Titles are capped at two lines with an ellipsis, so long titles keep rows compact.
            Text(
                tutorial.defaultTitle,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 3.dp)
            )
            Text(
                tutorial.duration,
                color = TextSecondary,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}
