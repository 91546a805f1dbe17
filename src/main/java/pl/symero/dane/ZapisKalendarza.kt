/*
 * Restores calendar events from a backup file into the phone's calendar provider. zapisz checks
 * both calendar permissions, picks one writable calendar and collects start|title keys of the
 * events already in it. It then hands the file's events to zapiszKolejno, which skips any event
 * whose key is already known and calls wstaw for the rest. Each event is one ContentResolver
 * insert, and a failure is logged and counted instead of thrown.
 */
package pl.symero.dane

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.util.Log
import pl.symero.model.Kategorie
import pl.symero.model.PlikKalendarza
import pl.symero.model.Powod
import pl.symero.model.WynikKategorii
import pl.symero.model.Zdarzenie
import pl.symero.zrodlo.ZrodloDanych
import java.util.TimeZone

/** Zapis zdarzeń do pierwszego kalendarza, do którego aplikacja może pisać. */
class ZapisKalendarza(private val context: Context) {

    /**
     * A getter, so the resolver is taken from the context on each use rather than stored.
     */
    private val resolver get() = context.contentResolver

    fun zapisz(dane: PlikKalendarza, postep: (Int, Int) -> Unit): WynikKategorii {
        val zrodlo = ZrodloDanych(context)
        // Reading is needed for the duplicate keys in wczytajIstniejace and writing for the
        // inserts; missing either returns BRAK_ZGODY before any query runs.
        if (!zrodlo.ma(Manifest.permission.READ_CALENDAR) || !zrodlo.ma(Manifest.permission.WRITE_CALENDAR))
            return WynikKategorii(Kategorie.KALENDARZ, powod = Powod.BRAK_ZGODY)
        // No calendar with contributor access or higher means there is nowhere to write, so the
        // result carries BRAK_KALENDARZA.
        val kalendarz = znajdzKalendarz()
            ?: return WynikKategorii(Kategorie.KALENDARZ, powod = Powod.BRAK_KALENDARZA)
        // Keys come only from the chosen calendar, so an identical event in another calendar does
        // not cause a skip.
        val istniejace = wczytajIstniejace(kalendarz)
        // The key lambda must build the same format as wczytajIstniejace, or events already on the
        // phone would be written again.
        return zapiszKolejno(
            Kategorie.KALENDARZ, dane.zdarzenia, istniejace, { klucz(it.poczatekMs, it.tytul) }, postep,
        ) { wstaw(it, kalendarz) }
    }

    /** Identyfikator pierwszego kalendarza z prawem co najmniej współtworzenia. */
    private fun znajdzKalendarz(): Long? =
        resolver.query(
            Calendars.CONTENT_URI,
            arrayOf(Calendars._ID),
            "${Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
            arrayOf(Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
            null
        )?.use { k -> if (k.moveToFirst()) k.getLong(0) else null }

    /** Klucze (początek | tytuł) zdarzeń już obecnych w kalendarzu. */
    private fun wczytajIstniejace(kalendarz: Long): MutableSet<String> {
        val zbior = mutableSetOf<String>()
        resolver.query(
            Events.CONTENT_URI,
            arrayOf(Events.DTSTART, Events.TITLE),
            "${Events.CALENDAR_ID} = ?",
            arrayOf(kalendarz.toString()),
            null
        )?.use { k ->
            while (k.moveToNext()) {
                // A null title becomes empty, so it matches a file event with an empty title:
                // start 1700000000000 and no title give the key "1700000000000|".
                zbior.add(klucz(k.getLong(0), k.getString(1).orEmpty()))
            }
        }
        return zbior
    }

    /**
     * Returns true only when the provider hands back a row URI; any exception is logged and
     * becomes false, which zapiszKolejno counts as an error.
     */
    private fun wstaw(z: Zdarzenie, kalendarz: Long): Boolean = runCatching {
        val wartosci = ContentValues().apply {
            put(Events.CALENDAR_ID, kalendarz)
            put(Events.TITLE, z.tytul)
            put(Events.DTSTART, z.poczatekMs)
            put(Events.ALL_DAY, if (z.calyDzien) 1 else 0)
            put(Events.EVENT_LOCATION, z.miejsce)
            put(Events.DESCRIPTION, z.opis)
            // Dostawca kalendarza wymaga strefy; zdarzenia całodniowe są w UTC.
            put(Events.EVENT_TIMEZONE, if (z.calyDzien) "UTC" else TimeZone.getDefault().id)
            // isBlank, so a rule made only of spaces is saved as a one-off event with DTEND.
            if (z.powtarzanie.isBlank()) {
                put(Events.DTEND, z.koniecMs)
            } else {
                // Zdarzenie powtarzalne: RRULE + DURATION zamiast DTEND (dostawca nie przyjmie obu).
                put(Events.RRULE, z.powtarzanie)
                // The length is given in whole seconds: start 1700010000000 and end 1700013600000
                // differ by 3600000 ms, giving "P3600S", and an end before the start is clamped to
                // "P0S".
                put(Events.DURATION, "P${((z.koniecMs - z.poczatekMs) / 1000).coerceAtLeast(0)}S")
            }
        }
        resolver.insert(Events.CONTENT_URI, wartosci) != null
    }.onFailure { Log.w("SymeRo", "Nie udało się zapisać zdarzenia", it) }.getOrDefault(false)

    private fun klucz(poczatekMs: Long, tytul: String) = "$poczatekMs|$tytul"
}
