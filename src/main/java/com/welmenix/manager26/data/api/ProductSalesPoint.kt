package com.welmenix.manager26.data.api

/**
 * Point de données des ventes : libellé, nombre de ventes, part en pourcentage et couleur.
 */
data class ProductSalesPoint(
    val name: String,
    val sales: Int,
    val percentage: Int,
    val color: String?
)
