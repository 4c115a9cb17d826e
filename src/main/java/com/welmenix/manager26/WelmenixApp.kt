/*
 * Picks the app's root screen from the repository's stored designation and language, and keeps an
 * update check running alongside it. Designation and language arrive as flows collected into
 * Compose state. The update view model is told each new designation and checks for updates, and
 * checks again in the background on every resume. All content sits inside the theme and the
 * force-update gate.
 */
package com.welmenix.manager26

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.welmenix.manager26.data.repository.ShopRepository
import com.welmenix.manager26.ui.login.LoginScreen
import com.welmenix.manager26.ui.login.LoginViewModel
import com.welmenix.manager26.ui.shell.MainShell
import com.welmenix.manager26.ui.theme.WelmenixTheme
import com.welmenix.manager26.ui.update.AppUpdateViewModel
import com.welmenix.manager26.ui.update.ForceUpdateGate

@Composable
fun WelmenixApp(repository: ShopRepository, onLocaleChanged: () -> Unit) {
    // With an initial null, the login screen shows until the flow first emits.
    val designation by repository.designationFlow.collectAsState(initial = null)
    val language by repository.languageFlow.collectAsState(initial = "fr")
    val updateViewModel: AppUpdateViewModel = viewModel()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on designation, so each change re-runs a foreground check with the new value.
    LaunchedEffect(designation) {
        updateViewModel.setDesignation(designation)
        updateViewModel.checkForUpdate(background = false)
    }

    // When the lifecycle owner changes, onDispose removes the old observer before a new one is
    // added.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                updateViewModel.checkForUpdate(background = true)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    WelmenixTheme(language = language) {
        ForceUpdateGate(viewModel = updateViewModel) {
            // A blank designation counts as signed out, just like null.
            if (designation.isNullOrBlank()) {
                val loginViewModel: LoginViewModel = viewModel()
                LoginScreen(loginViewModel, language, {}, onLocaleChanged)
            } else {
                MainShell(repository, onLocaleChanged, onLocaleChanged)
            }
        }
    }
}
