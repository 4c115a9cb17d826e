package com.welmenix.manager26.data

/**
 * Fonctionnalités masquées — réactiver en mettant true si besoin.
 */
object FeatureFlags {
    /**
     * Compile-time constant, so changing it requires a rebuild.
     */
    const val SHOW_LAN_UI = false
}
