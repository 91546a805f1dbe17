/*
 * Restores contacts from a backup file through the contacts provider. zapisz checks both contact
 * permissions, builds keys from the contacts already on the phone and passes the file's contacts
 * to zapiszKolejno, which skips known keys and calls wstaw for each new one. wstaw assembles one
 * raw-contact insert followed by data rows that refer back to it, and submits them in a single
 * applyBatch call. The wiersz helper leaves out blank fields and drops rows left with no text at
 * all.
 */
package pl.symero.dane

import android.Manifest
import android.content.ContentProviderOperation
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import android.util.Log
import pl.symero.model.Kategorie
import pl.symero.model.Kontakt
import pl.symero.model.PlikKontaktow
import pl.symero.model.Powod
import pl.symero.model.WynikKategorii
import pl.symero.zrodlo.ZrodloDanych

/**
 * Zapis kontaktów do `ContactsContract`. Każdy kontakt to jeden surowy kontakt
 * (bez konta) z wierszami danych, wstawiany jedną partią.
 */
class ZapisKontaktow(private val context: Context) {

    fun zapisz(dane: PlikKontaktow, postep: (Int, Int) -> Unit): WynikKategorii {
        val zrodlo = ZrodloDanych(context)
        // Reading feeds the duplicate keys and writing is needed for the batch; without both
        // nothing is read or written.
        if (!zrodlo.ma(Manifest.permission.READ_CONTACTS) || !zrodlo.ma(Manifest.permission.WRITE_CONTACTS))
            return WynikKategorii(Kategorie.KONTAKTY, powod = Powod.BRAK_ZGODY)
        // Kontakty już obecne w telefonie (i dopisane w tym uruchomieniu).
        val istniejace = zrodlo.kontakty().kontakty.mapTo(mutableSetOf(), ::klucz)
        return zapiszKolejno(Kategorie.KONTAKTY, dane.kontakty, istniejace, ::klucz, postep, ::wstaw)
    }

    private fun wstaw(k: Kontakt): Boolean = runCatching {
        // Operation 0 creates the raw contact with null account type and name; every data row
        // refers to it through a back-reference to index 0, so this insert must stay first in the
        // list.
        val ops = arrayListOf(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build()
        )
        // Stałe CommonDataKinds trafiają w kolumny DATA1..DATA6 czytane przez ZrodloDanych.
        ops.wiersz(
            StructuredName.CONTENT_ITEM_TYPE,
            StructuredName.DISPLAY_NAME to k.nazwa,
            StructuredName.GIVEN_NAME to k.imie,
            StructuredName.FAMILY_NAME to k.nazwisko,
            StructuredName.PREFIX to k.przedrostek,
            StructuredName.MIDDLE_NAME to k.drugieImie,
            StructuredName.SUFFIX to k.przyrostek,
        )
        // One row per phone; with a blank number only the Int type remains, so wiersz drops that
        // row.
        for (t in k.telefony) ops.wiersz(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to t.numer, Phone.TYPE to typTelefonu(t.typ))
        // Any email type other than "HOME" or "WORK", including an empty one, is stored as
        // TYPE_OTHER.
        for (e in k.emaile) ops.wiersz(
            Email.CONTENT_ITEM_TYPE,
            Email.ADDRESS to e.adres,
            Email.TYPE to when (e.typ) {
                "HOME" -> Email.TYPE_HOME
                "WORK" -> Email.TYPE_WORK
                else -> Email.TYPE_OTHER
            },
        )
        // The whole address goes into the formatted-address column; no street or city fields are
        // split out.
        for (a in k.adresy) ops.wiersz(
            StructuredPostal.CONTENT_ITEM_TYPE,
            StructuredPostal.FORMATTED_ADDRESS to a.adres,
            StructuredPostal.TYPE to when (a.typ) {
                "HOME" -> StructuredPostal.TYPE_HOME
                "WORK" -> StructuredPostal.TYPE_WORK
                else -> StructuredPostal.TYPE_OTHER
            },
        )
        // Company and job title share one Organization row, which is written when either of them
        // is non-blank.
        ops.wiersz(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY to k.firma, Organization.TITLE to k.stanowisko)
        ops.wiersz(Nickname.CONTENT_ITEM_TYPE, Nickname.NAME to k.pseudonim)
        ops.wiersz(Note.CONTENT_ITEM_TYPE, Note.NOTE to k.notatka)
        // The date string is stored as given; with an empty urodziny only the Int type is left and
        // the row is skipped.
        ops.wiersz(Event.CONTENT_ITEM_TYPE, Event.START_DATE to k.urodziny, Event.TYPE to Event.TYPE_BIRTHDAY)
        for (s in k.strony) ops.wiersz(Website.CONTENT_ITEM_TYPE, Website.URL to s, Website.TYPE to Website.TYPE_OTHER)
        // An exception from applyBatch is caught below and gives false; without one the contact
        // counts as written.
        context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        true
    }.onFailure { Log.w("SymeRo", "Nie udało się zapisać kontaktu", it) }.getOrDefault(false)

    /** Dopisuje wiersz danych bez pustych pól; wiersz bez żadnego tekstu jest pomijany. */
    private fun MutableList<ContentProviderOperation>.wiersz(mime: String, vararg pola: Pair<String, Any>) {
        // Non-string values such as type codes always pass; strings pass only when not blank, so
        // empty fields never become columns.
        val pelne = pola.filter { (_, wartosc) -> wartosc !is String || wartosc.isNotBlank() }
        // A row needs at least one string value left, otherwise it would hold nothing but a type
        // code.
        if (pelne.none { it.second is String }) return
        add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mime)
                .apply { pelne.forEach { (kolumna, wartosc) -> withValue(kolumna, wartosc) } }
                .build()
        )
    }

    /**
     * The match is exact, including comma pairs: "WORK,FAX" maps to TYPE_FAX_WORK, while
     * "FAX,WORK" or lower case falls to TYPE_OTHER.
     */
    private fun typTelefonu(typ: String) = when (typ) {
        "CELL" -> Phone.TYPE_MOBILE
        "HOME" -> Phone.TYPE_HOME
        "WORK" -> Phone.TYPE_WORK
        "WORK,FAX" -> Phone.TYPE_FAX_WORK
        "HOME,FAX" -> Phone.TYPE_FAX_HOME
        "PAGER" -> Phone.TYPE_PAGER
        "WORK,CELL" -> Phone.TYPE_WORK_MOBILE
        else -> Phone.TYPE_OTHER
    }

    /** Nazwa i posortowane numery telefonów — tak samo dla pliku i dla telefonu. */
    private fun klucz(k: Kontakt) =
        k.nazwa + "|" + k.telefony.map { it.numer }.filter { it.isNotBlank() }.distinct().sorted().joinToString(",")
}
