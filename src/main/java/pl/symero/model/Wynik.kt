/*
 * Serializable result record whose defaults (version 1, state "trwa", empty lists, zero time, no
 * error) let JSON missing those keys still decode; czasMs uses key czas_ms.
 */
package pl.symero.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wynik w formacie JSON, przechowywany w pliku [PLIK].
 */
@Serializable
data class Wynik(
    val wersja: Int = 1,
    val stan: String = "trwa",
    val kategorie: List<WynikKategorii> = emptyList(),
    val uwagi: List<String> = emptyList(),
    @SerialName("czas_ms") val czasMs: Long = 0,
    val blad: String? = null,
) {
    companion object {
        const val PLIK = "wynik.json"
    }
}
