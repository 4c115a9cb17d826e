/*
 * Enumerates the app's modules, each with a lowercase string key and a title string resource.
 * ModuleDefinitions.menuItems takes the entries in this order. The when blocks over ModuleId
 * decide each module's hub cards, data kinds and icon.
 */
package com.welmenix.manager26.ui.modules

import com.welmenix.manager26.R

enum class ModuleId(val key: String, val titleRes: Int) {
    DASHBOARD("dashboard", R.string.sidebar_dashboard),
    CLIENTS("clients", R.string.sidebar_clients),
    SUPPLIERS("suppliers", R.string.sidebar_suppliers),
    PRODUCTS("products", R.string.sidebar_products),
    SERVICES("services", R.string.sidebar_services),
    SALES("sales", R.string.sidebar_sales),
    PURCHASES("purchases", R.string.sidebar_purchases),
    MAINTENANCE("maintenance", R.string.sidebar_maintenance),
    PLANIFICATION("planification", R.string.sidebar_planification),
    REPORTS("reports", R.string.sidebar_reports),
    EDUCATION("education", R.string.sidebar_education),
    SYNC("sync", R.string.sidebar_sync),
    SETTINGS("settings", R.string.sidebar_settings),
}
