package com.welmenix.manager26.ui.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.welmenix.manager26.ui.modules.ModuleId

/**
 * Persists which module / sub-view is currently open in the shell.
 *
 * The values are mirrored into [SavedStateHandle] so they survive Activity recreation.
 */
class ShellNavigationViewModel(
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {
    /** The currently open module, or null when on the dashboard launcher. */
    var activeModuleKey: String? by mutableStateOf(savedStateHandle[KEY_MODULE])
        /**
         * Writes go through persistModule so this value and the saved state stay in step.
         */
        private set

    /**
     * Active sub-view within the currently open module.
     *
     * Reset to null whenever the module changes.
     */
    var hubSubViewId: String? by mutableStateOf(savedStateHandle[KEY_SUB_VIEW])
        private set

    /** The active [ModuleId] if a module is open, null when on the dashboard launcher. */
    val activeModule: ModuleId?
        get() = activeModuleKey?.let { key -> ModuleId.entries.firstOrNull { it.key == key } }

    /** Navigate into [module], persisting the choice in the saved state. */
    fun openModule(module: ModuleId) {
        // The dashboard is stored as no module, so activeModule reads null for it.
        val newKey = if (module == ModuleId.DASHBOARD) null else module.key
        // The old key is compared before it is overwritten. Reopening the module that is already
        // open keeps its sub-view.
        if (activeModuleKey != newKey) {
            setHubSubView(null)
        }
        persistModule(newKey)
    }

    /** Return to the dashboard launcher, clearing all sub-view state. */
    fun closeModule() {
        persistModule(null)
        setHubSubView(null)
    }

    /** Update the active sub-view and persist it in the saved state. */
    fun setHubSubView(subViewId: String?) {
        hubSubViewId = subViewId
        // Null removes the entry rather than storing null, so a restored handle reads it as
        // absent.
        if (subViewId == null) {
            savedStateHandle.remove<String>(KEY_SUB_VIEW)
        } else {
            savedStateHandle[KEY_SUB_VIEW] = subViewId
        }
    }

    /** Open the Products module on its stock sub-view and remember it for [restoreIfPending]. */
    fun pinProductsStock() {
        // Only one pin is pending at a time; setting one clears the other.
        pendingProductsStock = true
        pendingSalesSubView = null
        persistModule(ModuleId.PRODUCTS.key)
        setHubSubView("stock")
    }

    /** Open the Sales module on [subViewId] and remember it for [restoreIfPending]. */
    fun pinSalesSubView(subViewId: String) {
        pendingProductsStock = false
        pendingSalesSubView = subViewId
        persistModule(ModuleId.SALES.key)
        setHubSubView(subViewId)
    }

    /** Re-applies the last pinned destination, if any. */
    fun restoreIfPending() {
        // A pin is applied on the resume that follows the scanner, then consumed, so later
        // resumes keep wherever the user went. When both could apply, the Products stock pin
        // takes precedence.
        if (pendingProductsStock) {
            pinProductsStock()
        } else if (pendingSalesSubView != null) {
            pinSalesSubView(pendingSalesSubView!!)
        }
        pendingProductsStock = false
        pendingSalesSubView = null
    }

    // ------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------

    private fun persistModule(key: String?) {
        activeModuleKey = key
        if (key == null) {
            savedStateHandle.remove<String>(KEY_MODULE)
        } else {
            savedStateHandle[KEY_MODULE] = key
        }
    }

    /**
     * The pending pins live in the companion, so they are shared by all instances and outlive a
     * single ViewModel. They are not written to SavedStateHandle, so they do not survive process
     * death.
     */
    companion object {
        private const val KEY_MODULE = "shell_active_module_key"
        private const val KEY_SUB_VIEW = "shell_hub_sub_view_id"

        const val VIEW_MODEL_KEY = "shell_navigation"

        /** Pinned destinations shared across instances, consumed by [restoreIfPending]. */
        @Volatile
        private var pendingProductsStock: Boolean = false

        @Volatile
        private var pendingSalesSubView: String? = null
    }
}
