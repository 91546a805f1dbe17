package pl.symero.model

import kotlinx.serialization.Serializable

/**
 * Kontener kalendarza: `{ "zdarzenia": [...] }`.
 */
@Serializable
data class PlikKalendarza(
    val zdarzenia: List<Zdarzenie> = emptyList(),
)
