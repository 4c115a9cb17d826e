/*
 * Holds the education screen's selected video, shown title and player flags; the defaults call
 * first(), which throws on an empty catalog.
 */
package com.welmenix.manager26.ui.education

import com.welmenix.manager26.data.education.EducationCatalog

data class EducationUiState(
    val selectedVideoId: String = EducationCatalog.tutorials.first().id,
    val videoTitle: String = EducationCatalog.tutorials.first().defaultTitle,
    val playerOpen: Boolean = false,
    val playerError: Boolean = false,
)
