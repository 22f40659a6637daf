package com.melvania.controlecard.data

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Cards are matched by rally_id to the rally's id and carry no order, unlike
 * getControlCardsByRallyId.
 */
data class RallyWithControlCards(
    @Embedded val rally: Rally,
    @Relation(
        parentColumn = "id",
        entityColumn = "rally_id"
    )
    val controlCards: List<ControlCard>
)
