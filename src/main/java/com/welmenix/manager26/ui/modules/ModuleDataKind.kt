/*
 * Lists the kinds of list data a hub sub-view can show; ModuleDefinitions.dataKind picks one from
 * a module and sub-view id.
 */
package com.welmenix.manager26.ui.modules

enum class ModuleDataKind {
    CLIENTS,
    CLIENTS_DEBTS,
    SUPPLIERS,
    SUPPLIERS_DEBTS,
    PRODUCTS,
    SERVICES,
    SALES,
    SALES_INVOICES,
    DELIVERY_NOTES,
    PROFORMAS,
    PURCHASES,
    EXPENSES,
    PURCHASE_RETURNS,
    MAINTENANCE,
    PLANNINGS,
}
