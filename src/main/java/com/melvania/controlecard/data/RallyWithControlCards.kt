package com.melvania.controlecard.data

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Cards are matched by rallyId to the rally's id and carry no order, unlike
 * getControlCardsByRallyId.
 */
data class RallyWithControlCards(
    @Embedded val rally: Rally,
    @Relation(
        parentColumn = "id",
        entityColumn = "rallyId"
    )
    val controlCards: List<ControlCard>
)
