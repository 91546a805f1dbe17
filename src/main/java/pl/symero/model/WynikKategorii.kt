package pl.symero.model

import kotlinx.serialization.Serializable

/**
 * Wynik wgrywania jednej kategorii.
 *
 * @property kategoria identyfikator kategorii
 * @property wgrane liczba wgranych rekordow
 * @property pominiete liczba pominietych rekordow
 * @property bledy liczba rekordow z bledem
 * @property powod `null` = udana; nie-null = powod niepowodzenia
 */
@Serializable
data class WynikKategorii(
    val kategoria: String,
    val wgrane: Int = 0,
    val pominiete: Int = 0,
    val bledy: Int = 0,
    val powod: String? = null,
) {
    /**
     * Success depends only on `powod` being null; nonzero `bledy` or `pominiete` still counts as
     * successful.
     */
    val udana: Boolean get() = powod == null
}
