/*
 * String constants grouped in one object; as const vals they are inlined where used.
 */
package pl.symero.model

object Powod {
    const val BRAK_ZGODY = "brak_zgody"
    const val BRAK_KALENDARZA = "brak_kalendarza"
    const val BRAK_ROLI_SMS = "brak_roli_sms"
    const val USZKODZONY_PLIK = "uszkodzony_plik"
    const val BRAK_PLIKU = "brak_pliku"
}
