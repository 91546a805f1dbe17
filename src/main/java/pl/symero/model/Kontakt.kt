/*
 * Holds one contact as an immutable serializable value: text fields plus lists of Telefon, Email
 * and Adres entries and strony strings.
 */
package pl.symero.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All properties have defaults, so decoding accepts missing keys; drugieImie maps to the key
 * drugie_imie.
 */
@Serializable
data class Kontakt(
    val id: String = "",
    val nazwa: String = "",
    val imie: String = "",
    val nazwisko: String = "",
    @SerialName("drugie_imie") val drugieImie: String = "",
    val przedrostek: String = "",
    val przyrostek: String = "",
    val pseudonim: String = "",
    val firma: String = "",
    val stanowisko: String = "",
    val notatka: String = "",
    val urodziny: String = "",
    val telefony: List<Telefon> = emptyList(),
    val emaile: List<Email> = emptyList(),
    val adresy: List<Adres> = emptyList(),
    val strony: List<String> = emptyList()
)
