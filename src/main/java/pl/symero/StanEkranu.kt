/*
 * Closed set of screen states; the working state carries progress, the finished state carries a
 * result.
 */
package pl.symero

import pl.symero.model.Wynik

sealed interface StanEkranu {
    data object PotrzebnaRola : StanEkranu
    data object Czekam : StanEkranu
    data class Pracuje(val postep: Postep) : StanEkranu
    data class Skonczone(val wynik: Wynik) : StanEkranu
}
