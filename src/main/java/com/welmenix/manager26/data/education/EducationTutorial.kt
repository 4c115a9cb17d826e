/*
 * Describes one catalog lesson, with duration kept as display text like 08:45.
 */
package com.welmenix.manager26.data.education

data class EducationTutorial(
    val id: String,
    val lessonNumber: Int,
    val moduleTag: String,
    val defaultTitle: String,
    val duration: String,
    val description: String
)
