/*
 * Tests the shell's navigation state: the open module and hub sub-view, and pins. A second view
 * model built on the same SavedStateHandle reads back what the first stored, as after the Activity
 * is recreated. Pins outlive the handle: a view model with a fresh SavedStateHandle still restores
 * the last pin through restoreIfPending. A pin is applied only once.
 */
package com.welmenix.manager26.ui

import androidx.lifecycle.SavedStateHandle
import com.welmenix.manager26.ui.modules.ModuleId
import com.welmenix.manager26.ui.shell.ShellNavigationViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A new ViewModel stands for the shell after the Activity was recreated. */
@RunWith(RobolectricTestRunner::class)
class ShellNavigationViewModelTest {
    /**
     * Pairs the active module with its sub-view for one-line assertions.
     */
    private fun ShellNavigationViewModel.at() = activeModule to hubSubViewId

    @Test
    fun openModuleAndSubViewSurviveRecreationThroughSavedState() {
        val handle = SavedStateHandle()
        val vm = ShellNavigationViewModel(handle)
        vm.openModule(ModuleId.SALES)
        vm.setHubSubView("proforma")
        assertEquals(ModuleId.SALES to "proforma", ShellNavigationViewModel(handle).at())
        // reopening the open module keeps its sub-view; another module starts on its hub
        vm.openModule(ModuleId.SALES)
        assertEquals("proforma", vm.hubSubViewId)
        vm.openModule(ModuleId.CLIENTS)
        // Switching to another module clears the stored sub-view, so its hub shows first.
        assertEquals(ModuleId.CLIENTS to null, ShellNavigationViewModel(handle).at())
        vm.openModule(ModuleId.DASHBOARD)
        // Opening DASHBOARD stores no active module at all.
        assertNull(ShellNavigationViewModel(handle).activeModule)
    }

    @Test
    fun pinIsRestoredOnANewShellAndTheLastPinWins() {
        ShellNavigationViewModel(SavedStateHandle()).pinProductsStock()
        // The handle is new, so the pin is read from storage other than the saved state.
        val restored = ShellNavigationViewModel(SavedStateHandle()).apply { restoreIfPending() }
        assertEquals(ModuleId.PRODUCTS to "stock", restored.at())
        // A later pin replaces the earlier one.
        restored.pinSalesSubView("deliveryNote")
        val again = ShellNavigationViewModel(SavedStateHandle()).apply { restoreIfPending() }
        assertEquals(ModuleId.SALES to "deliveryNote", again.at())
    }

    @Test
    fun pinIsRestoredOnceNotOnEveryLaterResume() {
        val vm = ShellNavigationViewModel(SavedStateHandle())
        vm.pinProductsStock()
        vm.restoreIfPending() // back from the scanner
        vm.openModule(ModuleId.CLIENTS)
        vm.setHubSubView("list")
        // The pin was used by the first restore, so this one leaves the user's own navigation
        // alone.
        vm.restoreIfPending() // any later resume
        assertEquals(ModuleId.CLIENTS to "list", vm.at())
    }
}
