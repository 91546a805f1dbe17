/*
 * Robolectric tests that restore backup files into the phone's providers and read them back with
 * ZrodloDanych. Each test writes a job with zlecenie, runs it through the screen with uruchom and
 * czekajNaKoniec or directly with Przywracanie.wykonaj, then compares per-category WynikKategorii
 * and provider contents with the input. Running the same job twice checks duplicate skipping: the
 * first run writes every record and the second counts each one as skipped. Other tests cover
 * missing permissions, a missing calendar, broken or absent files, rotation during work and the
 * default SMS role.
 */
package pl.symero

import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.WRITE_CALENDAR
import android.Manifest.permission.WRITE_CALL_LOG
import android.Manifest.permission.WRITE_CONTACTS
import android.app.Activity
import android.app.role.RoleManager
import android.content.ContentValues
import android.provider.CalendarContract
import android.provider.ContactsContract
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.Duration
import kotlinx.serialization.KSerializer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
import pl.symero.model.WynikKategorii
import pl.symero.model.Zalacznik
import pl.symero.model.Zdarzenie
import pl.symero.zrodlo.ZrodloDanych

@RunWith(RobolectricTestRunner::class)
class PrzywracanieTest : TestAplikacji() {

    /**
     * A getter, so each use builds a fresh ZrodloDanych over the current providers.
     */
    private val zrodlo get() = ZrodloDanych(app)

    private fun <T> json(serializer: KSerializer<T>, dane: T) = Kanal.json.encodeToString(serializer, dane)

    /**
     * The first contact fills every field and uses each phone type string mapped by typTelefonu
     * plus an unmapped "OTHER", with numbers 600100200 to 600100207, so the read-back compares
     * every mapping.
     */
    private val kontakty = PlikKontaktow(listOf(
        Kontakt(
            nazwa = "Anna Nowak", imie = "Anna", nazwisko = "Nowak", drugieImie = "Maria", przedrostek = "dr",
            przyrostek = "jr", pseudonim = "Ania", firma = "Firma", stanowisko = "Szefowa", notatka = "Notatka",
            urodziny = "1990-05-01",
            telefony = listOf("CELL", "HOME", "WORK", "WORK,FAX", "HOME,FAX", "PAGER", "WORK,CELL", "OTHER")
                .mapIndexed { i, typ -> Telefon(typ, "60010020$i") },
            emaile = listOf(Email("WORK", "anna@firma.pl"), Email("HOME", "anna@dom.pl"), Email("OTHER", "a@b.pl")),
            adresy = listOf(Adres("HOME", "ul. Polna 1, Kraków")),
            strony = listOf("https://anna.pl"),
        ),
        Kontakt(nazwa = "Jan Kowalski", telefony = listOf(Telefon("HOME", "123"))),
    ))

    /**
     * The two calls differ in number, date and type, so their keys are distinct.
     */
    private val polaczenia = PlikPolaczen(listOf(
        Polaczenie(numer = "600100200", nazwa = "Anna", dataMs = 1_700_000_000_000, czasS = 65, typ = 1),
        Polaczenie(numer = "123", dataMs = 1_700_000_500_000, czasS = 0, typ = 3),
    ))

    /**
     * A timed event, an all-day event and a weekly repeating one, covering both the DTEND and the
     * RRULE with DURATION path of wstaw.
     */
    private val zdarzenia = PlikKalendarza(listOf(
        Zdarzenie(tytul = "Spotkanie", poczatekMs = 1_700_000_000_000, koniecMs = 1_700_003_600_000, miejsce = "Biuro", opis = "Plan"),
        Zdarzenie(tytul = "Urlop", poczatekMs = 1_700_006_400_000, koniecMs = 1_700_092_800_000, calyDzien = true),
        Zdarzenie(tytul = "Trening", poczatekMs = 1_700_010_000_000, koniecMs = 1_700_013_600_000, powtarzanie = "FREQ=WEEKLY"),
    ))

    private val sms = listOf(
        Wiadomosc(numer = "600100200", tresc = "Cześć", dataMs = 1_700_000_000_000, typ = 1),
        Wiadomosc(numer = "600100200", tresc = "Hej", dataMs = 1_700_000_060_000, typ = 2, przeczytana = false),
    )
    /**
     * Its attachment file is written into the channel directory by smsIMmsZZalacznikiemZRola
     * before each run.
     */
    private val mms = Wiadomosc(
        numer = "600100200", tresc = "Zdjęcie", dataMs = 1_700_000_120_000, typ = 1, mms = true, temat = "Wakacje",
        zalaczniki = listOf(Zalacznik(typ = "image/jpeg", nazwa = "zdjecie.jpg", plik = "zalaczniki_mms/zdjecie.jpg")),
    )
    /**
     * One file holding two SMS and one MMS; the category result counts all three.
     */
    private val wiadomosci = json(PlikWiadomosci.serializer(), PlikWiadomosci(sms + mms))

    /**
     * Adds one calendar with owner access as the target; without it the calendar category reports
     * brak_kalendarza.
     */
    private fun kalendarzTelefonu() {
        app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.NAME, "Mój")
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
        })
    }

    @Test fun kontaktyWgraneZgodneZOdczytemIDrugiRazPominiete() {
        zezwol(READ_CONTACTS, WRITE_CONTACTS)
        // Run 0 writes both contacts and run 1 finds both keys on the phone: 2 - 2*raz written and
        // 2*raz skipped.
        repeat(2) { raz ->
            zlecenie("kontakty", pliki = mapOf("kontakty.json" to json(PlikKontaktow.serializer(), kontakty)))
            uruchom()
            val wynik = czekajNaKoniec()
            val opis = if (raz == 0) "wgrano 2" else "wgrano 0, pominięto 2"
            compose.onNodeWithText("Kontakty: $opis").assertIsDisplayed()
            assertEquals("gotowe", wynik.stan)
            assertEquals(listOf(WynikKategorii("kontakty", 2 - 2 * raz, 2 * raz)), wynik.kategorie)
            // Z katalogu kanału zostaje sam wynik.
            assertEquals(listOf("wynik.json"), katalog.list()!!.toList())
        }
        // Ids are blanked before comparing, so every other field must survive the write and read
        // back unchanged.
        assertEquals(kontakty.kontakty, zrodlo.kontakty().kontakty.map { it.copy(id = "") })
    }

    @Test fun obrotEkranuWTrakciePracyNieZaczynaJejOdNowa() {
        zezwol(READ_CONTACTS, WRITE_CONTACTS)
        zlecenie("kontakty", pliki = mapOf("kontakty.json" to json(PlikKontaktow.serializer(), kontakty)))
        // Póki test trzyma dostawcę, praca stoi przy pierwszym zapisie.
        val dostawca = app.contentResolver.acquireContentProviderClient(ContactsContract.AUTHORITY)!!.use { it.localContentProvider!! }
        // Starting and rotating inside the lock makes the rotation happen while the restore is
        // stuck; leaving the block lets it go on.
        synchronized(dostawca) {
            uruchom()
            czekajNa("Kontakty")
            obroc()
        }
        // Exactly two written and none skipped shows the work ran once and was not restarted by
        // the rotation.
        assertEquals(listOf(WynikKategorii("kontakty", 2)), czekajNaKoniec().kategorie)
        assertEquals(2, zrodlo.kontakty().kontakty.size)
    }

    @Test fun polaczeniaIKalendarzZgodneZOdczytemIDrugiRazPominiete() {
        zezwol(READ_CALL_LOG, WRITE_CALL_LOG, READ_CALENDAR, WRITE_CALENDAR)
        kalendarzTelefonu()
        val z = zlecenie("polaczenia", "kalendarz", pliki = mapOf(
            "polaczenia.json" to json(PlikPolaczen.serializer(), polaczenia),
            "kalendarz.json" to json(PlikKalendarza.serializer(), zdarzenia),
        ))
        // wykonaj runs the job directly, without the screen.
        assertEquals(
            listOf(WynikKategorii("polaczenia", 2), WynikKategorii("kalendarz", 3)),
            Przywracanie(app).wykonaj(z).kategorie,
        )
        assertEquals(polaczenia.polaczenia, zrodlo.polaczenia().polaczenia.map { it.copy(id = "") })
        // Zdarzenie powtarzalne ma DURATION zamiast DTEND.
        assertEquals(
            zdarzenia.zdarzenia.map { if (it.powtarzanie.isEmpty()) it else it.copy(koniecMs = 0) },
            zrodlo.kalendarz().zdarzenia.map { it.copy(id = "") },
        )
        // Second run of the same job: every record is found by its key and skipped.
        assertEquals(
            listOf(WynikKategorii("polaczenia", 0, 2), WynikKategorii("kalendarz", 0, 3)),
            Przywracanie(app).wykonaj(z).kategorie,
        )
    }

    @Test fun bladJednejKategoriiNieZatrzymujeInnych() {
        zezwol(READ_CONTACTS, WRITE_CONTACTS, READ_CALENDAR, WRITE_CALENDAR)
        // Polaczenia is requested with no file and kalendarz.json is cut off mid-JSON, so each
        // gets its own powod while contacts still write both records.
        val z = zlecenie("kontakty", "polaczenia", "kalendarz", pliki = mapOf(
            "kontakty.json" to json(PlikKontaktow.serializer(), kontakty),
            "kalendarz.json" to "{ \"zdarzenia\": [ {",
        ))
        assertEquals(
            listOf(
                WynikKategorii("kontakty", 2),
                WynikKategorii("polaczenia", powod = "brak_pliku"),
                WynikKategorii("kalendarz", powod = "uszkodzony_plik"),
            ),
            Przywracanie(app).wykonaj(z).kategorie,
        )
    }

    @Test fun bezZgodyAlboKalendarzaNicNieZapisuje() {
        // Contacts lack WRITE_CONTACTS, the call log and SMS lack any permission, and calendar
        // permissions are granted but no calendar exists, so each category stops for its own
        // reason.
        zezwol(READ_CALENDAR, WRITE_CALENDAR, READ_CONTACTS)
        dajRoleSms()
        val z = zlecenie("kontakty", "polaczenia", "kalendarz", "wiadomosci", pliki = mapOf(
            "kontakty.json" to json(PlikKontaktow.serializer(), kontakty),
            "polaczenia.json" to json(PlikPolaczen.serializer(), polaczenia),
            "kalendarz.json" to json(PlikKalendarza.serializer(), zdarzenia),
            "wiadomosci.json" to wiadomosci,
        ))
        assertEquals(
            listOf(
                WynikKategorii("kontakty", powod = "brak_zgody"),
                WynikKategorii("polaczenia", powod = "brak_zgody"),
                WynikKategorii("kalendarz", powod = "brak_kalendarza"),
                WynikKategorii("wiadomosci", powod = "brak_zgody"),
            ),
            Przywracanie(app).wykonaj(z).kategorie,
        )
        // Read permissions are granted only now, so the providers can be counted to confirm
        // nothing was written.
        zezwol(READ_CALL_LOG, READ_SMS)
        assertEquals(0, zrodlo.kontakty().kontakty.size + zrodlo.polaczenia().polaczenia.size +
            zrodlo.kalendarz().zdarzenia.size + zrodlo.wiadomosci().wiadomosci.size)
    }

    @Test fun smsIMmsZZalacznikiemZRola() {
        zezwol(READ_SMS)
        dajRoleSms()
        // 3000 bytes in a fixed pattern, compared byte for byte after the attachment is read back.
        val bajty = ByteArray(3000) { (it % 251).toByte() }
        repeat(2) { raz ->
            zlecenie("wiadomosci", pliki = mapOf("wiadomosci.json" to wiadomosci))
            // Rewritten before each run, since after a run only wynik.json is left in the channel
            // directory.
            File(katalog, "zdjecie.jpg").writeBytes(bajty)
            uruchom()
            val wynik = czekajNaKoniec()
            // Three per run, both SMS and the MMS; the second run skips all three.
            assertEquals(listOf(WynikKategorii("wiadomosci", 3 - 3 * raz, 3 * raz)), wynik.kategorie)
            assertEquals(listOf(if (raz == 0) "MMS-y: wgrano 1 z 1" else "MMS-y: wgrano 0 z 1, pominięto 1"), wynik.uwagi)
        }
        val odczyt = zrodlo.wiadomosci().wiadomosci
        assertEquals(sms, odczyt.filter { !it.mms }.map { it.copy(id = "") })
        val mmsOdczyt = odczyt.single { it.mms }
        assertEquals(listOf(mms.numer, mms.tresc, mms.temat), listOf(mmsOdczyt.numer, mmsOdczyt.tresc, mmsOdczyt.temat))
        // The attachment is fetched by the part id read back from the provider.
        assertArrayEquals(bajty, zrodlo.zalacznik(mmsOdczyt.zalaczniki.single().partId))
    }

    @Test fun bezRoliPrzyciskProsiSystemIPracaRuszaPoOdpowiedzi() {
        zezwol(READ_SMS)
        zlecenie("wiadomosci", pliki = mapOf("wiadomosci.json" to wiadomosci))
        uruchom()
        // Aplikacja czeka chwilę na rolę, potem pokazuje kartę.
        plyn(Duration.ofSeconds(5))
        compose.onNodeWithText(tekst(R.string.rola_tytul)).assertIsDisplayed()
        compose.onNodeWithText(tekst(R.string.rola_opis)).assertIsDisplayed()
        compose.onNodeWithText(tekst(R.string.rola_przycisk)).performClick()
        val prosba = shadowOf(ekran).nextStartedActivityForResult
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, prosba.intent.action)
        // The request must be the RoleManager intent naming ROLE_SMS.
        assertEquals(RoleManager.ROLE_SMS, prosba.intent.getStringExtra("android.intent.extra.ROLE_NAME"))
        // Użytkownik anuluje: praca i tak rusza, ale bez roli nic nie zapisuje.
        shadowOf(ekran).receiveResult(prosba.intent, Activity.RESULT_CANCELED, null)
        val wynik = czekajNaKoniec()
        compose.onNodeWithText("Wiadomości SMS: brak zgody na zapis wiadomości").assertIsDisplayed()
        // Without the role ZapisSms returns before reading anything, giving brak_roli_sms.
        assertEquals(listOf(WynikKategorii("wiadomosci", powod = "brak_roli_sms")), wynik.kategorie)
    }
}
