/*
 * Renders the shop sign-in screen from LoginViewModel's uiState and forwards each user action back
 * to the view model. The designation text, the loading flag and the status and error message ids
 * all come from that state, so each new state redraws the form. Navigation after sign-in and the
 * reload after a language change are not started here. onLoginSuccess is handed to login and
 * loginDemo, and onLocaleChanged to setLanguage. The WhatsApp sign-up link is the one action that
 * bypasses the view model.
 */
package com.welmenix.manager26.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welmenix.manager26.R
import com.welmenix.manager26.ui.components.LoginBlueTrainBorder
import com.welmenix.manager26.ui.components.LoginLanguageMenu
import com.welmenix.manager26.ui.theme.AccentBlack
import com.welmenix.manager26.ui.theme.PolarisDanger
import com.welmenix.manager26.ui.theme.SurfaceGray
import com.welmenix.manager26.ui.theme.TextSecondary
import com.welmenix.manager26.util.WhatsAppSupport

/**
 * Shop sign-in: the designation field, the demo account, the language menu and the WhatsApp
 * sign-up link. Messages come from [LoginUiState] as string ids.
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    language: String,
    onLoginSuccess: () -> Unit,
    onLocaleChanged: () -> Unit,
) {
    // collectAsState subscribes to the view model's flow while the screen is composed, so each
    // emitted state recomposes the form.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // statusBarsPadding keeps both the language menu and the form below the system status bar.
    Box(modifier = Modifier.fillMaxSize().background(SurfaceGray).statusBarsPadding()) {
        // The menu sits in the top-end corner, outside the scrolling column, so it stays visible
        // while the form scrolls. The chosen code and onLocaleChanged both go to setLanguage
        // rather than being acted on here.
        LoginLanguageMenu(
            currentLanguage = language,
            onLanguageSelected = { code -> viewModel.setLanguage(code, onLocaleChanged) },
            modifier = Modifier.align(Alignment.TopEnd),
        )
        // Centred and scrollable, so on short screens or with the keyboard open the whole form can
        // still be scrolled into view.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LoginBlueTrainBorder {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.login_title), color = AccentBlack, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(
                        stringResource(R.string.login_tagline),
                        color = TextSecondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                    Spacer(Modifier.height(20.dp))
                    // Disabled while a request runs, so the designation cannot be edited during a
                    // login. The test tags here and on the buttons give UI tests stable handles;
                    // renaming them breaks lookups by tag.
                    OutlinedTextField(
                        value = state.designation,
                        onValueChange = viewModel::onDesignationChange,
                        label = { Text(stringResource(R.string.login_shop_label)) },
                        placeholder = { Text(stringResource(R.string.login_shop_hint)) },
                        singleLine = true,
                        enabled = !state.isLoading,
                        modifier = Modifier.fillMaxWidth().testTag("login_designation"),
                    )
                    // Both messages are string resource ids rather than text, so they follow the
                    // current app language. Either may be null and then takes no space.
                    state.statusMessageRes?.let {
                        Text(stringResource(it), color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                    state.errorMessageRes?.let {
                        Text(stringResource(it), color = PolarisDanger, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                    // The field and both sign-in buttons share the isLoading flag, so no second
                    // request can be started from this screen while one is running.
                    Button(
                        onClick = { viewModel.login(onLoginSuccess) },
                        enabled = !state.isLoading,
                        modifier = Modifier.fillMaxWidth().padding(top = 16.dp).testTag("login_submit"),
                        shape = RectangleShape,
                        colors = ButtonDefaults.buttonColors(containerColor = AccentBlack),
                    ) {
                        // While connecting, a spinner sits before the label.
                        if (state.isLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.login_connecting))
                        } else {
                            Text(stringResource(R.string.login_submit))
                        }
                    }
                    // The demo sign-in reports success through the same onLoginSuccess callback as
                    // a normal sign-in.
                    OutlinedButton(
                        onClick = { viewModel.loginDemo(onLoginSuccess) },
                        enabled = !state.isLoading,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("login_demo"),
                        shape = RectangleShape,
                    ) {
                        Text(stringResource(R.string.login_demo_account), color = AccentBlack)
                    }
                    // Sign-up opens a WhatsApp chat through WhatsAppSupport with the composition's
                    // context, without going through the view model.
                    TextButton(onClick = { WhatsAppSupport.openSignupChat(context) }, modifier = Modifier.padding(top = 12.dp)) {
                        Text(stringResource(R.string.login_signup_question), color = AccentBlack, fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}
