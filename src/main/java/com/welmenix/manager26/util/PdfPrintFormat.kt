/*
 * Lists the two PDF print layouts, A4 and POS_TICKET.
 */
package com.welmenix.manager26.util

enum class PdfPrintFormat {
    A4,
    POS_TICKET,
}
