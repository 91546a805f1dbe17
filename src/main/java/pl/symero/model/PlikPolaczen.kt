package pl.symero.model

import kotlinx.serialization.Serializable

/** Wrapper wokół listy połączeń */
@Serializable
data class PlikPolaczen(
    val polaczenia: List<Polaczenie> = emptyList(),
)
