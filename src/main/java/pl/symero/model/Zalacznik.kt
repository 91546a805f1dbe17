/*
 * Describes one attachment decoded with kotlinx.serialization, where each field defaults to an
 * empty string, so absent keys still decode.
 */
package pl.symero.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The key part_id maps to partId; if plik has no slash, nazwaPliku returns all of plik unchanged.
 */
@Serializable
data class Zalacznik(
    @SerialName("part_id") val partId: String = "",
    val typ: String = "",
    val nazwa: String = "",
    val plik: String = "",
) {
    /** Nazwa pliku bez katalogu (`.../id/nazwa.ext` → `nazwa.ext`). */
    val nazwaPliku: String get() = plik.substringAfterLast('/')
}
