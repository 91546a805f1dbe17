/*
 * Three compile-time string constants kept in one object namespace.
 */
package pl.symero.model

object Stan {
    const val GOTOWE = "gotowe"
    const val TRWA = "trwa"
    const val BLAD = "blad"
}
