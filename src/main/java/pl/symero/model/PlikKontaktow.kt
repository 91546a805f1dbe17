package pl.symero.model

import kotlinx.serialization.Serializable

/** Wrapper wokół listy kontaktów */
@Serializable
data class PlikKontaktow(
    val kontakty: List<Kontakt> = emptyList(),
)
