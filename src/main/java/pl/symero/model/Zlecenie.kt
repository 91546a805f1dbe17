package pl.symero.model

import kotlinx.serialization.Serializable

/**
 * Zlecenie kopii: co Android ma przysłać i dokąd to trafi.
 */
@Serializable
data class Zlecenie(
    val wersja: Int = 1,
    val kategorie: List<String> = emptyList(),
    val katalog: String = "dane"
) {
    /**
     * Exact, case-sensitive match. Always false when kategorie is empty.
     */
    fun ma(kategoria: String): Boolean = kategoria in kategorie

    companion object {
        const val PLIK = "zlecenie.json"
        const val WERSJA = 1
    }
}
