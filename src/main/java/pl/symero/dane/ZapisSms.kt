/*
 * Restores plain SMS messages from a backup file into the SMS provider, leaving MMS entries out on
 * both the phone side and the file side. The default SMS role is checked before READ_SMS, so
 * without the role the result is BRAK_ROLI_SMS even when the permission is also missing. Known
 * messages are keyed by number, date and type, and zapiszKolejno inserts the rest one row at a
 * time.
 */
package pl.symero.dane

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.provider.Telephony
import android.util.Log
import pl.symero.model.Kategorie
import pl.symero.model.PlikWiadomosci
import pl.symero.model.Powod
import pl.symero.model.Wiadomosc
import pl.symero.model.WynikKategorii
import pl.symero.sms.RolaSms
import pl.symero.zrodlo.ZrodloDanych

/**
 * Zapis SMS-ów do `content://sms/`. MMS-y z tego samego pliku zapisuje potem [ZapisMms].
 * Zapis wymaga roli domyślnej aplikacji SMS.
 */
class ZapisSms(private val context: Context) {

    fun zapisz(dane: PlikWiadomosci, postep: (Int, Int) -> Unit): WynikKategorii {
        if (!RolaSms.maRole(context))
            return WynikKategorii(Kategorie.WIADOMOSCI, powod = Powod.BRAK_ROLI_SMS)
        val zrodlo = ZrodloDanych(context)
        // Only the read permission is checked here; it is needed to list existing messages for the
        // duplicate keys.
        if (!zrodlo.ma(Manifest.permission.READ_SMS))
            return WynikKategorii(Kategorie.WIADOMOSCI, powod = Powod.BRAK_ZGODY)
        // SMS-y już obecne w telefonie (i dopisane w tym uruchomieniu).
        val istniejace = zrodlo.wiadomosci().wiadomosci
            .filter { !it.mms }
            .mapTo(mutableSetOf(), ::klucz)
        // MMS entries are removed first, so progress totals and the counts returned here cover SMS
        // only.
        val sms = dane.wiadomosci.filter { !it.mms }
        return zapiszKolejno(Kategorie.WIADOMOSCI, sms, istniejace, ::klucz, postep, ::wstaw)
    }

    private fun wstaw(w: Wiadomosc): Boolean = runCatching {
        // The trimmed address is used only for the thread lookup; the ADDRESS column keeps the
        // number as given.
        val adres = w.numer.trim()
        // Bez adresu wątek nie jest ustalany.
        val watekId = runCatching {
            if (adres.isEmpty()) null
            else Telephony.Threads.getOrCreateThreadId(context, adres)
        }.getOrNull()
        val wartosci = ContentValues().apply {
            put(Telephony.Sms.ADDRESS, w.numer)
            put(Telephony.Sms.BODY, w.tresc)
            put(Telephony.Sms.DATE, w.dataMs)
            put(Telephony.Sms.TYPE, w.typ)
            put(Telephony.Sms.READ, if (w.przeczytana) 1 else 0)
            if (watekId != null) put(Telephony.Sms.THREAD_ID, watekId)
        }
        context.contentResolver.insert(Telephony.Sms.CONTENT_URI, wartosci) != null
    }.onFailure { Log.w("SymeRo", "Nie udało się zapisać SMS-a", it) }.getOrDefault(false)

    private fun klucz(w: Wiadomosc) = "${w.numer}|${w.dataMs}|${w.typ}"
}
