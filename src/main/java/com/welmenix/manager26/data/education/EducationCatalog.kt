/*
 * Supplies a fixed, in-memory list of four French-language training lessons. Each lesson carries
 * an id, a lesson number, a module tag, a title, a duration text and a description.
 */
package com.welmenix.manager26.data.education

/**
 * Being an object, the list is built once on first access and shared by every caller.
 */
object EducationCatalog {

    /**
     * List order follows lessonNumber 1 to 4, and duration is mm:ss text such as 12:45 that is
     * never parsed into a number.
     */
    val tutorials: List<EducationTutorial> = listOf(
        EducationTutorial(
            id = "esWtnJiUZZc",
            lessonNumber = 1,
            moduleTag = "Tableau de bord • Clients • Fournisseurs",
            defaultTitle = "Leçon 1 de gestion commercial ( Tableau de bord & Client & Fournisseur )",
            duration = "08:45",
            description = "Formation complète sur les bases du système."
        ),
        EducationTutorial(
            id = "sSmmEh0FSAo",
            lessonNumber = 2,
            moduleTag = "Installation",
            defaultTitle = "Installation logiciel de gestion commercial gratuitement de GESTIO juste en 3 minute",
            duration = "03:15",
            description = "Guide rapide pour installer le logiciel gratuitement."
        ),
        EducationTutorial(
            id = "adjGrQFbU7g",
            lessonNumber = 3,
            moduleTag = "Produits • Stock • Inventaire",
            defaultTitle = "Leçon 02 de gestion de ( Produit & Stock & Inventaire )",
            duration = "12:45",
            description = "Maîtrisez la gestion des articles, des dépôts et des inventaires."
        ),
        EducationTutorial(
            id = "J5Dn7X2dAfk",
            lessonNumber = 4,
            moduleTag = "Factures • Vente comptoir • Paiements",
            defaultTitle = "Leçon 03 de gestion de ( Factures & Vente comptoir & Payments )",
            duration = "15:30",
            description = "Apprenez à gérer vos factures, ventes comptoir et règlements."
        )
    )
}
