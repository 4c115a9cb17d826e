@file:JvmName("ShopRepositoryKt")

package com.welmenix.manager26.data.repository

import com.welmenix.manager26.ui.modules.ModuleDataKind

/**
 * Module kinds grouped as sales documents; internal, so visible only inside this module.
 */
internal val SALES_DOCUMENT_KINDS = setOf(
    ModuleDataKind.SALES,
    ModuleDataKind.SALES_INVOICES,
    ModuleDataKind.DELIVERY_NOTES,
    ModuleDataKind.PROFORMAS,
)
