package pl.symero.model

import kotlinx.serialization.Serializable

/** Wrapper wokół listy wiadomości */
@Serializable
data class PlikWiadomosci(
    val wiadomosci: List<Wiadomosc> = emptyList(),
)
