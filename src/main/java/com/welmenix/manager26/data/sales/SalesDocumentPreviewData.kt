package com.welmenix.manager26.data.sales

/** A rendered document preview: its title and the HTML the preview dialog shows. */
data class SalesDocumentPreviewData(
    val title: String,
    val html: String,
)
