/*
 * Progress snapshot: category, items done and total, where a zero total means unknown.
 */
package pl.symero

data class Postep(
    val kategoria: String = "",
    val zrobione: Int = 0,
    val wszystkie: Int = 0,
)
