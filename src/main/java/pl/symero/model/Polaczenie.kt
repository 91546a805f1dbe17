/*
 * Serializable record in which every field has a default, so decoding input that lacks any key
 * still succeeds.
 */
package pl.symero.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Polaczenie(
    val id: String = "",
    val numer: String = "",
    val nazwa: String = "",
    @SerialName("data_ms") val dataMs: Long = 0,
    @SerialName("czas_s") val czasS: Int = 0,
    val typ: Int = 1,
)
