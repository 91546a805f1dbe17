/*
 * Reads the phone's contacts, SMS and MMS messages, call log and calendar events through
 * ContentResolver queries and turns each into a model file object. kontakty, wiadomosci,
 * polaczenia and kalendarz each check their read permission through ma first and return an empty
 * file object when it is not granted. Every query takes all rows with no selection or sort order,
 * reads columns through the null-tolerant tekst and liczba cursor helpers, and closes its cursor
 * with use. Contacts are merged from per-detail Data rows into Budowany accumulators keyed by
 * contact id. MMS rows are joined in memory with their part and address tables and then merged
 * with SMS rows in time order, while zalacznik returns the raw bytes of one MMS part by the part
 * id used in attachment paths.
 */
package pl.symero.zrodlo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony
import androidx.core.content.ContextCompat
import pl.symero.model.Adres
import pl.symero.model.Email
import pl.symero.model.Kontakt
import pl.symero.model.PlikKalendarza
import pl.symero.model.PlikKontaktow
import pl.symero.model.PlikPolaczen
import pl.symero.model.PlikWiadomosci
import pl.symero.model.Polaczenie
import pl.symero.model.Telefon
import pl.symero.model.Wiadomosc
import pl.symero.model.Zalacznik
import pl.symero.model.Zdarzenie
import java.util.LinkedHashMap

/**
 * Odczyt danych lokalnych z ContentProviderów telefonu (SMS, MMS, połączenia,
 * kontakty, kalendarz). Metody eksportu sprawdzają najpierw odpowiednie
 * uprawnienie i zwracają pusty plik, jeśli go brakuje — nie rzucają wyjątku.
 */
class ZrodloDanych(private val context: Context) {

    /** Czy aplikacja ma nadane dane uprawnienie. */
    fun ma(uprawnienie: String): Boolean =
        ContextCompat.checkSelfPermission(context, uprawnienie) == PackageManager.PERMISSION_GRANTED

    // ===== Kontakty ==========================================================

    /** Spłaszcza wierszowy model Androida (Data) do skupionych kontaktów. */
    fun kontakty(): PlikKontaktow {
        // Without READ_CONTACTS no query is made and an empty PlikKontaktow is returned.
        if (!ma(Manifest.permission.READ_CONTACTS)) return PlikKontaktow()
        // Each contact is spread over many Data rows, one per detail, so rows are gathered per
        // CONTACT_ID here. Insertion order is kept but does not matter, since the result is sorted
        // by name at the end.
        val mapa = linkedMapOf<String, Budowany>()

        // With no selection, every Data row of every contact is read. A null cursor leaves the map
        // empty, so the result is an empty contact list.
        context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.DATA1, ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3, ContactsContract.Data.DATA4,
                ContactsContract.Data.DATA5, ContactsContract.Data.DATA6,
            ),
            null, null, null,
        )?.use { kursor ->
            val iId = kursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)
            // getColumnIndex gives -1 for a missing column, and tekst and liczba then treat that
            // column as null or 0 on every row.
            val iMime = kursor.getColumnIndex(ContactsContract.Data.MIMETYPE)
            val iName = kursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)
            // DATA1 to DATA6 are generic columns whose meaning depends on MIMETYPE. For example,
            // DATA1 holds the number on a phone row, while a name row keeps the given name in
            // DATA2.
            val d1 = kursor.getColumnIndex(ContactsContract.Data.DATA1)
            val d2 = kursor.getColumnIndex(ContactsContract.Data.DATA2)
            val d3 = kursor.getColumnIndex(ContactsContract.Data.DATA3)
            val d4 = kursor.getColumnIndex(ContactsContract.Data.DATA4)
            val d5 = kursor.getColumnIndex(ContactsContract.Data.DATA5)
            val d6 = kursor.getColumnIndex(ContactsContract.Data.DATA6)

            while (kursor.moveToNext()) {
                // A row without a contact id cannot be attached to any entry and is skipped.
                val id = kursor.tekst(iId) ?: continue
                val wpis = mapa.getOrPut(id) { Budowany(id) }
                // Only the first non-null display name is kept; later rows of the same contact do
                // not overwrite it.
                kursor.tekst(iName)?.let { if (wpis.nazwa.isEmpty()) wpis.nazwa = it }

                // A row with a null MIME type is skipped, and continue inside the when skips the
                // rest of the row. Rows of unlisted MIME types fall through without effect.
                when (kursor.tekst(iMime) ?: continue) {
                    MIME_TELEFON -> {
                        val numer = kursor.tekst(d1) ?: continue
                        // DATA2 holds the type code as text. A null or non-numeric value becomes
                        // 0, which typTelefonu maps to "OTHER".
                        val typ = typTelefonu(kursor.tekst(d2)?.toIntOrNull() ?: 0)
                        // Duplicate numbers are dropped by exact string match, so "+48 600" and
                        // "+48600" are both kept.
                        if (wpis.telefony.none { it.numer == numer })
                            wpis.telefony += Telefon(typ, numer)
                    }
                    MIME_EMAIL -> {
                        val adres = kursor.tekst(d1) ?: continue
                        val typ = typEmaila(kursor.tekst(d2)?.toIntOrNull() ?: 0)
                        // Email rows are appended without a duplicate check, so the same address
                        // on two rows appears twice.
                        wpis.emaile += Email(typ, adres)
                    }
                    MIME_NAZWA -> {
                        // On StructuredName rows, DATA2 to DATA6 hold the given name, family name,
                        // prefix, middle name and suffix. A second name row for the same contact
                        // overwrites all five fields, even with empty strings.
                        wpis.imie = kursor.tekst(d2).orEmpty()
                        wpis.nazwisko = kursor.tekst(d3).orEmpty()
                        wpis.przedrostek = kursor.tekst(d4).orEmpty()
                        wpis.drugieImie = kursor.tekst(d5).orEmpty()
                        wpis.przyrostek = kursor.tekst(d6).orEmpty()
                    }
                    MIME_FIRMA -> {
                        // On Organization rows, DATA1 is the company and DATA4 the job title.
                        wpis.firma = kursor.tekst(d1).orEmpty()
                        wpis.stanowisko = kursor.tekst(d4).orEmpty()
                    }
                    MIME_PSEUDONIM ->
                        wpis.pseudonim = kursor.tekst(d1).orEmpty()

                    MIME_NOTATKA ->
                        wpis.notatka = kursor.tekst(d1).orEmpty()

                    MIME_ZDARZENIE -> {
                        // Only birthday events are kept, found by comparing the DATA2 type as text
                        // with the birthday code. DATA1, the date as stored, is copied unparsed.
                        if (kursor.tekst(d2) == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY.toString())
                            wpis.urodziny = kursor.tekst(d1).orEmpty()
                    }
                    MIME_ADRES -> {
                        val adres = kursor.tekst(d1) ?: continue
                        // DATA1 on a postal row is the formatted address, and every address is
                        // tagged "HOME" whatever its stored type.
                        wpis.adresy += Adres("HOME", adres)
                    }
                    MIME_STRONA ->
                        kursor.tekst(d1)?.let { wpis.strony += it }
                }
            }
        }
        // Contacts with neither a display name nor a phone are dropped. The rest are sorted by
        // lowercased name, so a contact with phones but no name sorts first under "".
        return PlikKontaktow(
            mapa.values
                .filter { it.nazwa.isNotEmpty() || it.telefony.isNotEmpty() }
                .map { it.gotowy() }
                .sortedBy { it.nazwa.lowercase() },
        )
    }

    /**
     * Mutable accumulator for one contact while its rows are read. The list fields are read-only
     * lists replaced by +=, so each addition builds a new list.
     */
    private class Budowany(val id: String) {
        var nazwa = ""; var imie = ""; var nazwisko = ""; var drugieImie = ""
        var przedrostek = ""; var przyrostek = ""; var pseudonim = ""; var firma = ""
        var stanowisko = ""; var notatka = ""; var urodziny = ""
        var telefony: List<Telefon> = emptyList()
        var emaile: List<Email> = emptyList()
        var adresy: List<Adres> = emptyList()
        var strony: List<String> = emptyList()

        /**
         * Arguments are positional and most are Strings, so this order must match Kontakt's
         * constructor. A swap would compile and silently move values between fields.
         */
        fun gotowy() = Kontakt(
            id, nazwa, imie, nazwisko, drugieImie, przedrostek, przyrostek,
            pseudonim, firma, stanowisko, notatka, urodziny,
            telefony, emaile, adresy, strony,
        )
    }

    // ===== SMS + MMS =========================================================

    /** Wszystkie wiadomości: SMS i MMS, w jednej chronologicznej kolejności. */
    fun wiadomosci(): PlikWiadomosci {
        // READ_SMS gates both the SMS and the MMS queries.
        if (!ma(Manifest.permission.READ_SMS)) return PlikWiadomosci()
        // The sort is correct only because mms() converts its seconds to milliseconds. sortedBy is
        // stable, so an SMS and an MMS with equal time keep SMS first.
        return PlikWiadomosci((sms() + mms()).sortedBy { it.dataMs })
    }

    private fun sms(): List<Wiadomosc> {
        val lista = mutableListOf<Wiadomosc>()
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI,
            arrayOf(
                Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
                Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ,
            ),
            null, null, null,
        )?.use { k ->
            val iId = k.getColumnIndex(Telephony.Sms._ID)
            val iAdr = k.getColumnIndex(Telephony.Sms.ADDRESS)
            val iBody = k.getColumnIndex(Telephony.Sms.BODY)
            val iDate = k.getColumnIndex(Telephony.Sms.DATE)
            val iType = k.getColumnIndex(Telephony.Sms.TYPE)
            val iRead = k.getColumnIndex(Telephony.Sms.READ)
            while (k.moveToNext()) {
                // A missing column or null value becomes "" or 0 through tekst and liczba. typ
                // keeps the raw Telephony.Sms TYPE code, such as 1 for inbox or 2 for sent.
                lista += Wiadomosc(
                    id = k.tekst(iId).orEmpty(),
                    numer = k.tekst(iAdr).orEmpty(),
                    tresc = k.tekst(iBody).orEmpty(),
                    dataMs = k.liczba(iDate),
                    typ = k.liczba(iType).toInt(),
                    przeczytana = k.liczba(iRead) == 1L,
                    mms = false,
                )
            }
        }
        return lista
    }

    private fun mms(): List<Wiadomosc> {
        // The part and address tables are each loaded once into maps keyed by message id, then
        // joined in a single pass over the MMS rows below.
        val czesci = czesciMms()
        val adresy = adresyMms()
        val lista = mutableListOf<Wiadomosc>()
        context.contentResolver.query(
            Telephony.Mms.CONTENT_URI,
            arrayOf(
                Telephony.Mms._ID, Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX,
                Telephony.Mms.READ, Telephony.Mms.SUBJECT,
            ),
            null, null, null,
        )?.use { k ->
            val iId = k.getColumnIndex(Telephony.Mms._ID)
            val iDate = k.getColumnIndex(Telephony.Mms.DATE)
            val iBox = k.getColumnIndex(Telephony.Mms.MESSAGE_BOX)
            val iRead = k.getColumnIndex(Telephony.Mms.READ)
            val iSubj = k.getColumnIndex(Telephony.Mms.SUBJECT)
            while (k.moveToNext()) {
                // The id is the join key into both maps, so a row without one is skipped.
                val id = k.tekst(iId) ?: continue
                // The MESSAGE_BOX code serves both as the exported typ and as the input to
                // wybierzAdres.
                val box = k.liczba(iBox).toInt()
                val czesciMms = czesci[id].orEmpty()
                // The body is every text/plain part joined with newlines in part order, then
                // trimmed. A message with no text parts gets "".
                val tekst = czesciMms
                    .filter { it.typ == "text/plain" }
                    .joinToString("\n") { it.tekst }
                    .trim()
                lista += Wiadomosc(
                    id = (PRZESUNIECIE_MMS + (id.toLongOrNull() ?: 0)).toString(),
                    numer = wybierzAdres(adresy[id].orEmpty(), box),
                    tresc = tekst,
                    dataMs = k.liczba(iDate) * 1000, // w bazie MMS Android trzyma sekundy
                    typ = box,
                    przeczytana = k.liczba(iRead) == 1L,
                    mms = true,
                    temat = k.tekst(iSubj).orEmpty(),
                    zalaczniki = czesciMms
                        .filter { it.typ != "text/plain" && !it.typ.startsWith("application/smil") }
                        .map { cz ->
                            val fn = cz.nazwa.ifBlank { "zalacznik_${cz.id}" }
                            // A part with id 12 named "photo.jpg" gets the path
                            // "zalaczniki_mms/12_photo.jpg". A blank name becomes "zalacznik_12",
                            // and the path becomes "zalaczniki_mms/12_zalacznik_12".
                            Zalacznik(cz.id, cz.typ, fn, "$KATALOG_ZALACZNIKOW/${cz.id}_$fn")
                        },
                )
            }
        }
        return lista
    }

    /** Części (treść + załączniki) wszystkich MMS, pogrupowane po identyfikatorze wiadomości. */
    private fun czesciMms(): Map<String, List<CzescMms>> {
        // The LinkedHashMap keeps parts in query order, which sets the order of text pieces and
        // attachments within a message.
        val mapa = LinkedHashMap<String, MutableList<CzescMms>>()
        // The part table is reached by a raw content URI and raw column names, so these strings
        // must match the provider's columns exactly.
        context.contentResolver.query(
            Uri.parse("content://mms/part"),
            arrayOf("_id", "mid", "ct", "name", "cl", "text"),
            null, null, null,
        )?.use { k ->
            val iId = k.getColumnIndex("_id")
            val iMid = k.getColumnIndex("mid")
            val iCt = k.getColumnIndex("ct")
            val iName = k.getColumnIndex("name")
            val iCl = k.getColumnIndex("cl")
            val iText = k.getColumnIndex("text")
            while (k.moveToNext()) {
                // A part without a mid belongs to no message and is skipped.
                val mid = k.tekst(iMid) ?: continue
                mapa.getOrPut(mid) { mutableListOf() }.add(
                    CzescMms(
                        id = k.tekst(iId).orEmpty(),
                        typ = k.tekst(iCt).orEmpty().lowercase(),
                        nazwa = k.tekst(iCl) ?: k.tekst(iName).orEmpty(),
                        tekst = k.tekst(iText).orEmpty(),
                    ),
                )
            }
        }
        return mapa
    }

    /** Adresy (typ adresu → adres) wszystkich MMS, pogrupowane po identyfikatorze wiadomości. */
    private fun adresyMms(): Map<String, List<Pair<String, String>>> {
        // Maps msg_id to (type, address) pairs in query order. The type stays a string and is
        // compared with "137" and "151" in wybierzAdres.
        val mapa = LinkedHashMap<String, MutableList<Pair<String, String>>>()
        context.contentResolver.query(
            Uri.parse("content://mms/addr"),
            arrayOf("msg_id", "address", "type"),
            null, null, null,
        )?.use { k ->
            val iMid = k.getColumnIndex("msg_id")
            val iAdr = k.getColumnIndex("address")
            val iTyp = k.getColumnIndex("type")
            while (k.moveToNext()) {
                val mid = k.tekst(iMid) ?: continue
                // Rows with a null address are dropped, so they never reach the fallback in
                // wybierzAdres.
                val adres = k.tekst(iAdr) ?: continue
                mapa.getOrPut(mid) { mutableListOf() }.add((k.tekst(iTyp).orEmpty()) to adres)
            }
        }
        return mapa
    }

    /**
     * Dla odebranych MMS szuka nadawcy (type 137), dla pozostałych odbiorcy (type 151);
     * gdy go brak — pierwszy niepusty prawidłowy adres.
     */
    private fun wybierzAdres(adresy: List<Pair<String, String>>, box: Int): String {
        // Example: an inbox message with pairs ("151", "+48111") and ("137", "+48222") gives
        // "+48222". The same pairs in the sent box give "+48111".
        val docelowy = if (box == Telephony.Mms.MESSAGE_BOX_INBOX) "137" else "151"
        val pasujacy = adresy.firstOrNull { it.second != "insert-address-token" && it.first == docelowy }
        if (pasujacy != null) return pasujacy.second
        // If no pair has the wanted type, the first non-empty address other than the placeholder
        // is used. If there is none, the result is "".
        return adresy.firstOrNull { it.second != "insert-address-token" && it.second.isNotEmpty() }?.second.orEmpty()
    }

    /**
     * id is the part's _id. It also appears in attachment paths and is what zalacznik expects.
     */
    private class CzescMms(val id: String, val typ: String, val nazwa: String, val tekst: String)

    /** Bajty pojedynczej części MMS albo null, gdy nie da się jej odczytać. */
    fun zalacznik(partId: String): ByteArray? = runCatching {
        /**
         * Any exception from opening or reading, and a null stream, both end as null. The whole
         * part is read into memory at once.
         */
        context.contentResolver.openInputStream(Uri.parse("content://mms/part/$partId"))
            ?.use { it.readBytes() }
    }.getOrNull()

    // ===== Połączenia ========================================================

    fun polaczenia(): PlikPolaczen {
        // Without READ_CALL_LOG no query is made and an empty PlikPolaczen is returned.
        if (!ma(Manifest.permission.READ_CALL_LOG)) return PlikPolaczen()
        val lista = mutableListOf<Polaczenie>()
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(
                CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE,
            ),
            null, null, null,
        )?.use { k ->
            val iId = k.getColumnIndex(CallLog.Calls._ID)
            val iNum = k.getColumnIndex(CallLog.Calls.NUMBER)
            val iName = k.getColumnIndex(CallLog.Calls.CACHED_NAME)
            val iDate = k.getColumnIndex(CallLog.Calls.DATE)
            val iDur = k.getColumnIndex(CallLog.Calls.DURATION)
            val iType = k.getColumnIndex(CallLog.Calls.TYPE)
            while (k.moveToNext()) {
                // dataMs is the call time in milliseconds, czasS the duration in seconds and typ
                // the raw CallLog TYPE code. A missing cached name becomes "".
                lista += Polaczenie(
                    id = k.tekst(iId).orEmpty(),
                    numer = k.tekst(iNum).orEmpty(),
                    nazwa = k.tekst(iName).orEmpty(),
                    dataMs = k.liczba(iDate),
                    czasS = k.liczba(iDur).toInt(),
                    typ = k.liczba(iType).toInt(),
                )
            }
        }
        return PlikPolaczen(lista)
    }

    // ===== Kalendarz =========================================================

    fun kalendarz(): PlikKalendarza {
        // Without READ_CALENDAR no query is made and an empty PlikKalendarza is returned.
        if (!ma(Manifest.permission.READ_CALENDAR)) return PlikKalendarza()
        val lista = mutableListOf<Zdarzenie>()
        context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(
                CalendarContract.Events._ID, CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
                CalendarContract.Events.ALL_DAY, CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.DESCRIPTION, CalendarContract.Events.RRULE,
            ),
            null, null, null,
        )?.use { k ->
            val iId = k.getColumnIndex(CalendarContract.Events._ID)
            val iTitle = k.getColumnIndex(CalendarContract.Events.TITLE)
            val iStart = k.getColumnIndex(CalendarContract.Events.DTSTART)
            val iEnd = k.getColumnIndex(CalendarContract.Events.DTEND)
            val iAllDay = k.getColumnIndex(CalendarContract.Events.ALL_DAY)
            val iLoc = k.getColumnIndex(CalendarContract.Events.EVENT_LOCATION)
            val iDesc = k.getColumnIndex(CalendarContract.Events.DESCRIPTION)
            val iRule = k.getColumnIndex(CalendarContract.Events.RRULE)
            while (k.moveToNext()) {
                // A blank or null title becomes "(bez tytułu)". A null DTEND becomes 0, and the
                // RRULE recurrence text is copied unparsed.
                lista += Zdarzenie(
                    id = k.tekst(iId).orEmpty(),
                    tytul = k.tekst(iTitle).orEmpty().ifBlank { "(bez tytułu)" },
                    poczatekMs = k.liczba(iStart),
                    koniecMs = k.liczba(iEnd),
                    calyDzien = k.liczba(iAllDay) == 1L,
                    miejsce = k.tekst(iLoc).orEmpty(),
                    opis = k.tekst(iDesc).orEmpty(),
                    powtarzanie = k.tekst(iRule).orEmpty(),
                )
            }
        }
        return PlikKalendarza(lista)
    }

    // ===== Mapowanie kodów typu ContactsContract ============================

    private fun typTelefonu(kod: Int) = when (kod) {
        // Maps Android phone type codes to uppercase type labels, with combinations joined by
        // commas. For example, TYPE_WORK_MOBILE gives "WORK,CELL", and 0 or any unlisted code
        // gives "OTHER".
        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> "CELL"
        ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> "HOME"
        ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> "WORK"
        ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK -> "WORK,FAX"
        ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME -> "HOME,FAX"
        ContactsContract.CommonDataKinds.Phone.TYPE_PAGER -> "PAGER"
        ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE -> "WORK,CELL"
        else -> "OTHER"
    }

    /**
     * Only home and work email types keep their own label; mobile, custom and unknown codes all
     * become "OTHER".
     */
    private fun typEmaila(kod: Int) = when (kod) {
        ContactsContract.CommonDataKinds.Email.TYPE_HOME -> "HOME"
        ContactsContract.CommonDataKinds.Email.TYPE_WORK -> "WORK"
        else -> "OTHER"
    }

    // ===== Narzędzia kursora ================================================

    private fun Cursor.tekst(indeks: Int): String? =
        if (indeks >= 0 && !isNull(indeks)) getString(indeks) else null

    /**
     * Like tekst above, this tolerates a missing column (-1) and SQL NULL by returning 0L, so an
     * absent value cannot be told apart from a stored 0.
     */
    private fun Cursor.liczba(indeks: Int): Long =
        if (indeks >= 0 && !isNull(indeks)) getLong(indeks) else 0L

    /**
     * PRZESUNIECIE_MMS is added to numeric MMS ids in mms(), and KATALOG_ZALACZNIKOW prefixes the
     * attachment paths built there. Both are public, unlike the MIME constants.
     */
    companion object {
        // Typy MIME wierszy ContactsContract.Data.
        private const val MIME_TELEFON = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        private const val MIME_EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        private const val MIME_NAZWA = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        private const val MIME_FIRMA = ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
        private const val MIME_NOTATKA = ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
        private const val MIME_ZDARZENIE = ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
        private const val MIME_ADRES = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
        private const val MIME_STRONA = ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
        private const val MIME_PSEUDONIM = ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE

        /** Przesunięcie dodawane do identyfikatorów MMS. */
        const val PRZESUNIECIE_MMS = 2_000_000_000L

        /** Katalog, od którego zaczynają się ścieżki załączników MMS. */
        const val KATALOG_ZALACZNIKOW = "zalaczniki_mms"
    }
}
