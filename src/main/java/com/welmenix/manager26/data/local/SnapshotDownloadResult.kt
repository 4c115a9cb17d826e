package com.welmenix.manager26.data.local

/**
 * Résultat d'un téléchargement de snapshot. Soit succès
 * (avec la date de sync renvoyée + taille + sha256), soit erreur avec un message.
 */
sealed class SnapshotDownloadResult {
    /**
     * On success, lastSyncIso and sha256 may still be null; only sizeBytes is always set.
     */
    data class Success(
        val lastSyncIso: String?,
        val sizeBytes: Long,
        val sha256: String?,
    ) : SnapshotDownloadResult()

    data class Error(val message: String) : SnapshotDownloadResult()
}
