/*
 * Renders a read-only profile page as one vertical column on a gray surface: a title, a bordered
 * card with a circular avatar, a role line and the caller's designation, then two label/value
 * cards for mode and app version, and a full-width logout button. The screen holds no state of its
 * own. The designation text and the logout action come from the caller, and the button only
 * invokes onLogout. The private InfoCard helper gives each label/value row the same border,
 * spacing and padding. contentPadding lets a hosting scaffold inset the content.
 */
package com.welmenix.manager26.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welmenix.manager26.BuildConfig
import com.welmenix.manager26.R
import com.welmenix.manager26.ui.theme.AccentBlack
import com.welmenix.manager26.ui.theme.AccentLight
import com.welmenix.manager26.ui.theme.BorderGray
import com.welmenix.manager26.ui.theme.PolarisDanger
import com.welmenix.manager26.ui.theme.SurfaceGray
import com.welmenix.manager26.ui.theme.TextSecondary

/**
 * Stateless, so it redraws with whatever designation the caller passes. contentPadding defaults to
 * zero, so the screen also works without a scaffold supplying insets.
 */
@Composable
fun ProfileScreen(
    designation: String,
    onLogout: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    // Background comes before both paddings, so SurfaceGray also fills the area under
    // contentPadding; the 16dp gutter is then added inside that inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SurfaceGray)
            .padding(contentPadding)
            .padding(16.dp),
    ) {
        Text(
            text = stringResource(R.string.profile_title),
            modifier = Modifier.padding(bottom = 20.dp),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )

        // padding(24.dp) comes last in the chain, so the border and surface color span the whole
        // card while the avatar and texts sit 24dp inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, BorderGray)
                .background(MaterialTheme.colorScheme.surface)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Circular avatar holding the person icon
            Column(
                modifier = Modifier
                    .size(64.dp)
                    .background(AccentLight, CircleShape),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null contentDescription lets accessibility services skip this icon as
                // decorative, since the role text below already names the card.
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = AccentBlack,
                )
            }
            Text(
                text = stringResource(R.string.profile_role),
                modifier = Modifier.padding(top = 12.dp),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // The designation is shown verbatim. An empty string still leaves the 4dp gap under
            // the role line.
            Text(
                text = designation,
                modifier = Modifier.padding(top = 4.dp),
                color = TextSecondary,
                fontSize = 13.sp,
            )
        }

        InfoCard(stringResource(R.string.profile_mode_label), stringResource(R.string.profile_mode_value))
        // VERSION_NAME is generated into BuildConfig at build time, so the card shows the version
        // of whichever build variant is installed.
        InfoCard(stringResource(R.string.profile_version_label), BuildConfig.VERSION_NAME)

        // The top padding comes before the border, so the 20dp gap lies outside the frame. The 0dp
        // corner shape keeps the button square like the cards above it.
        Button(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth().padding(top = 20.dp).border(1.dp, BorderGray),
            shape = RoundedCornerShape(0.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = PolarisDanger,
            ),
        ) {
            // This label is a literal rather than a string resource, so it reads the same in every
            // locale.
            Text("Log out", fontSize = 12.sp)
        }
    }
}

@Composable
private fun InfoCard(label: String, value: String) {
    // The first padding sits outside the border and leaves a 12dp gap between stacked cards. The
    // last one gives 16dp of space inside the frame.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .border(1.dp, BorderGray)
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp),
    ) {
        Text(label, color = TextSecondary, fontSize = 12.sp)
        // Only the value gets top padding, which keeps the label 4dp above it whatever the label's
        // length.
        Text(value, modifier = Modifier.padding(top = 4.dp), fontWeight = FontWeight.SemiBold)
    }
}
