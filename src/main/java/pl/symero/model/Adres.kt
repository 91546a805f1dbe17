package pl.symero.model

import kotlinx.serialization.Serializable

/** Adres kontaktu wraz z jego typem. */
@Serializable
data class Adres(
    val typ: String = "HOME",
    val adres: String = "",
)
