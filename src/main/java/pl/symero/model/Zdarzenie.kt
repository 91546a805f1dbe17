/*
 * Defines one serializable event record whose start, end and all-day fields use snake_case keys in
 * the serialized form.
 */
package pl.symero.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding works when keys are missing; nothing checks that the end
 * value follows the start.
 */
@Serializable
data class Zdarzenie(
    val id: String = "",
    val tytul: String = "",
    @SerialName("poczatek_ms") val poczatekMs: Long = 0,
    @SerialName("koniec_ms") val koniecMs: Long = 0,
    @SerialName("caly_dzien") val calyDzien: Boolean = false,
    val miejsce: String = "",
    val opis: String = "",
    val powtarzanie: String = "",
)
