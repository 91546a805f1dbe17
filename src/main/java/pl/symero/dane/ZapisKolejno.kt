package pl.symero.dane

import pl.symero.model.WynikKategorii

/**
 * Wspólna pętla zapisu kategorii. Rekord o kluczu, który telefon już ma (albo dopisany w tym
 * uruchomieniu), jest pomijany; nieudany zapis liczy się jako błąd, a reszta idzie dalej.
 * [postep] dostaje (zrobione, wszystkie) po każdym rekordzie.
 */
internal fun <T> zapiszKolejno(
    kategoria: String,
    rekordy: List<T>,
    istniejace: MutableSet<String>,
    klucz: (T) -> String,
    postep: (Int, Int) -> Unit,
    wstaw: (T) -> Boolean,
): WynikKategorii {
    var wgrane = 0
    var pominiete = 0
    var bledy = 0
    rekordy.forEachIndexed { idx, rekord ->
        when {
            !istniejace.add(klucz(rekord)) -> pominiete++
            wstaw(rekord) -> wgrane++
            else -> bledy++
        }
        postep(idx + 1, rekordy.size)
    }
    return WynikKategorii(kategoria, wgrane, pominiete, bledy)
}
