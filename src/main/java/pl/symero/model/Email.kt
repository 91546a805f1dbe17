package pl.symero.model

import kotlinx.serialization.Serializable

/** Adres e-mail kontaktu wraz z jego typem. */
@Serializable
data class Email(
    val typ: String = "OTHER",
    val adres: String = "",
)
