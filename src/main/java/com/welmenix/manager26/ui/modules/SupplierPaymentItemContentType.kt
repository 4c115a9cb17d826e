package com.welmenix.manager26.ui.modules

class SupplierPaymentItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    // All rows share the same (null) content type.
    override fun invoke(index: Int): Any? {
        // The element is read only so an out-of-range index still throws.
        items[index]
        return null
    }
}
