/*
 * Holds the four category codes, lists them in display order, and maps each code to a Polish
 * label, passing unknown codes through unchanged.
 */
package pl.symero.model

/**
 * Kody kategorii i ich etykiety.
 */
object Kategorie {

    /**
     * A new code must also go into WSZYSTKIE and etykieta, or it is not listed and shows as its
     * raw code.
     */
    const val WIADOMOSCI = "wiadomosci"
    const val POLACZENIA = "polaczenia"
    const val KONTAKTY = "kontakty"
    const val KALENDARZ = "kalendarz"

    /** Wszystkie kategorie w kolejności prezentacji. */
    val WSZYSTKIE: List<String> = listOf(WIADOMOSCI, POLACZENIA, KONTAKTY, KALENDARZ)

    fun etykieta(kategoria: String): String = when (kategoria) {
        WIADOMOSCI -> "Wiadomości SMS"
        POLACZENIA -> "Historia połączeń"
        KONTAKTY -> "Kontakty"
        KALENDARZ -> "Kalendarz"
        else -> kategoria
    }
}
