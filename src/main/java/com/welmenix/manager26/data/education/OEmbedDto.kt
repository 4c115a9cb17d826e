/*
 * Gson target for oEmbed JSON that keeps only the title field.
 */
package com.welmenix.manager26.data.education

import com.google.gson.annotations.SerializedName

internal data class OEmbedDto(
    @SerializedName("title")
    val title: String? = null
)
