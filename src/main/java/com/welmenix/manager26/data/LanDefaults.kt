package com.welmenix.manager26.data

/** Port LAN par défaut. */
object LanDefaults {
    /**
     * Kept as a String, not an Int; parse before numeric use.
     */
    const val PORT = "26080"
}
