/*
 * Checks the mapping between module hub cards and data kinds. Every card of every module must
 * resolve to a kind, and each kind must be reached by exactly one card. salesHubSubViewId must
 * give the id of the sales card that opens that kind.
 */
package com.welmenix.manager26.ui

import com.welmenix.manager26.ui.modules.ModuleDataKind
import com.welmenix.manager26.ui.modules.ModuleDefinitions
import com.welmenix.manager26.ui.modules.ModuleId
import com.welmenix.manager26.ui.modules.salesHubSubViewId
import org.junit.Assert.assertEquals
import org.junit.Test

class ModuleDefinitionsTest {
    @Test
    fun everyHubCardOpensADataKindAndEveryKindHasOneCard() {
        val kinds = ModuleId.entries.flatMap { module ->
            ModuleDefinitions.hubCards(module).map { card ->
                ModuleDefinitions.dataKind(module, card.id) ?: throw AssertionError("no kind for $module/${card.id}")
            }
        }
        // Comparing sorted lists rather than sets makes a kind opened by two cards, or by none,
        // fail.
        assertEquals(ModuleDataKind.entries.sorted(), kinds.sorted())
    }

    @Test
    fun salesHubSubViewIdIsTheSalesCardOfTheKind() {
        val salesCards = ModuleDefinitions.hubCards(ModuleId.SALES)
        ModuleDataKind.entries.forEach { kind ->
            val card = salesCards.firstOrNull { ModuleDefinitions.dataKind(ModuleId.SALES, it.id) == kind }
            // The kind's name is the failure message; when no sales card maps to the kind,
            // card?.id is null and salesHubSubViewId must also return null.
            assertEquals(kind.name, card?.id, kind.salesHubSubViewId())
        }
    }
}
