/*
 * Hosts the signed-in app: a modal drawer of modules wraps a scaffold whose bottom bar switches
 * between the Home and Profile tabs. Which screen fills the Home tab depends on the active module
 * held by ShellNavigationViewModel. The drawer opens modules through that view model, and the back
 * actions and the Home and Profile buttons close them. The repository's designation keys the home
 * view model and is passed to the reports, module hub and profile screens. On each resume the
 * shell asks the navigation view model to restore a pending module, and logout runs in that view
 * model's scope.
 */
package com.welmenix.manager26.ui.shell

import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welmenix.manager26.data.repository.ShopRepository
import com.welmenix.manager26.ui.education.EducationScreen
import com.welmenix.manager26.ui.home.HomeScreen
import com.welmenix.manager26.ui.home.HomeViewModel
import com.welmenix.manager26.ui.modules.ModuleHubScreen
import com.welmenix.manager26.ui.modules.ModuleId
import com.welmenix.manager26.ui.profile.ProfileScreen
import com.welmenix.manager26.ui.reports.ReportsScreen
import com.welmenix.manager26.ui.settings.SettingsScreen
import com.welmenix.manager26.ui.sync.SyncScreen
import com.welmenix.manager26.ui.theme.SurfaceGray
import kotlinx.coroutines.launch

@Composable
fun MainShell(
    repository: ShopRepository,
    onLocaleChanged: () -> Unit,
    onLogout: () -> Unit,
) {
    // The tab is kept by rememberSaveable, while the open module lives in the navigation view
    // model; the two are combined below to pick the screen.
    var tab by rememberSaveable { mutableStateOf(MainTab.Home) }
    // A fixed key means every lookup in the same ViewModelStoreOwner returns the one shared
    // instance.
    val navVm: ShellNavigationViewModel = viewModel(key = ShellNavigationViewModel.VIEW_MODEL_KEY)
    val activeModule = navVm.activeModule
    val lifecycleOwner = LocalLifecycleOwner.current

    // Restore a pending module navigation whenever the screen resumes.
    DisposableEffect(lifecycleOwner, navVm) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) navVm.restoreIfPending()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed on dispose and added again when lifecycleOwner or navVm changes,
        // so only one observer is ever registered.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The value is "" until the flow first emits, so the first composition keys the home view
    // model with "".
    val designation by repository.designationFlow.collectAsState(initial = "")
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // The view model is keyed by designation, so a new designation gets a separate HomeViewModel
    // rather than reusing the earlier one's state.
    val homeVm: HomeViewModel = viewModel(key = designation)
    val homeState by homeVm.uiState.collectAsState()
    var dashboardAnimationKey by remember { mutableIntStateOf(0) }
    // For example, tab Home with SYNC open gives false; closing the module sets activeModule to
    // null, which gives true and restarts the effect below.
    val onDashboard = tab == MainTab.Home && (activeModule == null || activeModule == ModuleId.DASHBOARD)
    // Replay the dashboard animation each time the dashboard becomes visible again.
    LaunchedEffect(onDashboard) {
        // The effect also runs when the value turns false, and this guard keeps leaving the
        // dashboard from bumping the key.
        if (onDashboard) {
            dashboardAnimationKey++
        }
    }
    // On Profile no drawer entry is highlighted; on Home with no module open, the dashboard entry
    // is highlighted.
    val drawerActive = when {
        tab == MainTab.Profile -> null
        else -> activeModule ?: ModuleId.DASHBOARD
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModulesDrawer(
                activeModule = drawerActive,
                onClose = { scope.launch { drawerState.close() } },
                onModuleClick = { module ->
                    scope.launch { drawerState.close() }
                    tab = MainTab.Home
                    navVm.openModule(module)
                },
            )
        },
    ) {
        Scaffold(
            bottomBar = {
                WebViewBottomBar(
                    homeSelected = tab == MainTab.Home && activeModule == null,
                    profileSelected = tab == MainTab.Profile,
                    menuOpen = drawerState.isOpen,
                    onHome = {
                        tab = MainTab.Home
                        navVm.closeModule()
                    },
                    onOpenModules = {
                        scope.launch { drawerState.open() }
                    },
                    onProfile = {
                        tab = MainTab.Profile
                        navVm.closeModule()
                    },
                )
            },
            containerColor = SurfaceGray,
        ) { padding ->
            when (tab) {
                // The null and DASHBOARD cases share the dashboard, and the listed modules get
                // dedicated screens.
                MainTab.Home -> when (activeModule) {
                    null, ModuleId.DASHBOARD -> {
                        HomeScreen(
                            viewModel = homeVm,
                            animationKey = dashboardAnimationKey,
                            contentPadding = padding,
                        )
                    }
                    ModuleId.SYNC -> {
                        SyncScreen(
                            onBack = { navVm.closeModule() },
                            contentPadding = padding,
                        )
                    }
                    ModuleId.SETTINGS -> {
                        SettingsScreen(
                            onLocaleChanged = onLocaleChanged,
                            onBack = { navVm.closeModule() },
                            contentPadding = padding,
                        )
                    }
                    ModuleId.EDUCATION -> {
                        EducationScreen(
                            onBack = { navVm.closeModule() },
                            contentPadding = padding,
                        )
                    }
                    ModuleId.REPORTS -> {
                        ReportsScreen(
                            repository = repository,
                            designation = designation ?: "",
                            onBack = { navVm.closeModule() },
                            contentPadding = padding,
                        )
                    }
                    else -> {
                        // Any other module id reaches the generic hub, which receives navVm so it
                        // can open or close modules itself.
                        ModuleHubScreen(
                            moduleId = activeModule,
                            designation = designation ?: "",
                            repository = repository,
                            navigation = navVm,
                            onBack = { navVm.closeModule() },
                            contentPadding = padding,
                        )
                    }
                }
                MainTab.Profile -> {
                    ProfileScreen(
                        designation = designation ?: "",
                        onLogout = {
                            // Not the shell's scope: the logout clears the session first, which
                            // takes the shell and its scope away before the caches are cleared.
                            navVm.viewModelScope.launch {
                                // The repository logout finishes before onLogout runs, so the
                                // caller acts only once the repository's logout is done.
                                repository.logout()
                                onLogout()
                            }
                        },
                        contentPadding = padding,
                    )
                }
            }
        }
    }
}
