package pl.symero.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Komunikat SMS / MMS.
 */
@Serializable
data class Wiadomosc(
    val id:           String    = "",
    val numer:        String    = "",
    val tresc:        String    = "",
    @SerialName("data_ms") val dataMs: Long  = 0L,
    val typ:          Int       = 1,
    val przeczytana:  Boolean   = true,
    val mms:          Boolean   = false,
    val temat:        String    = "",
    val zalaczniki:   List<Zalacznik> = emptyList()
)
