/*
 * Restores call log entries from a backup file. Once both call log permissions are confirmed, keys
 * of the calls already on the phone are gathered, and zapiszKolejno inserts one provider row for
 * each file entry whose number|date|type key is new.
 */
package pl.symero.dane

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.provider.CallLog
import android.util.Log
import pl.symero.model.Kategorie
import pl.symero.model.PlikPolaczen
import pl.symero.model.Polaczenie
import pl.symero.model.Powod
import pl.symero.model.WynikKategorii
import pl.symero.zrodlo.ZrodloDanych

/** Zapis historii połączeń do `CallLog.Calls`. */
class ZapisPolaczen(private val context: Context) {

    fun zapisz(dane: PlikPolaczen, postep: (Int, Int) -> Unit): WynikKategorii {
        val zrodlo = ZrodloDanych(context)
        if (!zrodlo.ma(Manifest.permission.READ_CALL_LOG) || !zrodlo.ma(Manifest.permission.WRITE_CALL_LOG))
            return WynikKategorii(Kategorie.POLACZENIA, powod = Powod.BRAK_ZGODY)
        // Połączenia już obecne w telefonie (i dopisane w tym uruchomieniu).
        val istniejace = zrodlo.polaczenia().polaczenia.mapTo(mutableSetOf(), ::klucz)
        return zapiszKolejno(Kategorie.POLACZENIA, dane.polaczenia, istniejace, ::klucz, postep, ::wstaw)
    }

    private fun wstaw(p: Polaczenie): Boolean = runCatching {
        val wartosci = ContentValues().apply {
            put(CallLog.Calls.NUMBER, p.numer)
            // The cached name is set only when non-blank, so an empty name leaves that column
            // unset.
            if (p.nazwa.isNotBlank()) put(CallLog.Calls.CACHED_NAME, p.nazwa)
            put(CallLog.Calls.DATE, p.dataMs)
            put(CallLog.Calls.DURATION, p.czasS)
            put(CallLog.Calls.TYPE, p.typ)
        }
        // True only when the insert returns a row URI; exceptions become false below.
        context.contentResolver.insert(CallLog.Calls.CONTENT_URI, wartosci) != null
    }.onFailure { Log.w("SymeRo", "Nie udało się zapisać połączenia", it) }.getOrDefault(false)

    /**
     * Duration and name are not part of the key, so one number, start time and type count as one
     * call, e.g. "123|1700000500000|3".
     */
    private fun klucz(p: Polaczenie) = "${p.numer}|${p.dataMs}|${p.typ}"
}
