/*
 * Serializable pair of strings; decoding input that lacks typ yields "CELL".
 */
package pl.symero.model

import kotlinx.serialization.Serializable

@Serializable
data class Telefon(
    val typ: String = "CELL",
    val numer: String = "",
)
