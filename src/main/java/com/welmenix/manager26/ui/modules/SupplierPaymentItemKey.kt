package com.welmenix.manager26.ui.modules

class SupplierPaymentItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
