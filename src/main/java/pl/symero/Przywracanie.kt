package pl.symero

import android.content.Context
import android.util.Log
import java.io.File
import pl.symero.dane.ZapisKalendarza
import pl.symero.dane.ZapisKontaktow
import pl.symero.dane.ZapisMms
import pl.symero.dane.ZapisPolaczen
import pl.symero.dane.ZapisSms
import pl.symero.model.PlikKalendarza
import pl.symero.model.PlikKontaktow
import pl.symero.model.PlikPolaczen
import pl.symero.model.PlikWiadomosci
import pl.symero.model.Wiadomosc
import pl.symero.model.Wynik
import pl.symero.model.WynikKategorii
import pl.symero.model.Zlecenie

/**
 * Wgrywa do telefonu dane z plikow JSON kopii, dzial po dziale.
 *
 * Kazdy plik jest odczytywany przez [Kanal.json] i przekazywany odpowiedniemu modulowi zapisu,
 * np. [ZapisKontaktow] albo [ZapisPolaczen].
 */
class Przywracanie(private val context: Context) {

    /**
     * Przywraca dzialy wybrane w zleceniu.
     *
     * Blad odczytu lub zapisu jednego dzialu nie przerywa pozostalych; dzial dostaje wtedy
     * wynik "uszkodzony_plik", a brakujacy plik wynik "brak_pliku".
     *
     * @param naPostep odbiera postep biezacego dzialu.
     * @return raport z wynikami poszczegolnych dzialow i uwagami.
     */
    fun wykonaj(zlecenie: Zlecenie, naPostep: (Postep) -> Unit = {}): Wynik {
        val start = System.currentTimeMillis()
        val kategorie = mutableListOf<WynikKategorii>()
        val uwagi = mutableListOf<String>()

        // Categories always run in this fixed order, and the report lists them in the same order
        // whatever order the order object names them in.
        if (zlecenie.ma("kontakty")) kategorie += przywrocKontakty(zlecenie, naPostep)
        if (zlecenie.ma("polaczenia")) kategorie += przywrocPolaczenia(zlecenie, naPostep)
        if (zlecenie.ma("kalendarz")) kategorie += przywrocKalendarz(zlecenie, naPostep)
        // Stays empty unless SMS restore succeeded and the file held at least one MMS, so no note
        // is added otherwise.
        var opisMms = ""
        if (zlecenie.ma("wiadomosci")) {
            // Podsumowanie MMS-ow trafia do uwag wyniku.
            kategorie += przywrocWiadomosci(zlecenie, naPostep) { detale ->
                opisMms = detale
            }
        }
        if (opisMms.isNotEmpty()) uwagi += opisMms

        // Status is always "gotowe"; per-category failures show only in each category's own
        // result.
        return Wynik(
            stan = "gotowe",
            kategorie = kategorie,
            uwagi = uwagi,
            czasMs = System.currentTimeMillis() - start,
        )
    }

    private fun przywrocKontakty(zlecenie: Zlecenie, naPostep: (Postep) -> Unit): WynikKategorii {
        return kategoria(zlecenie, "kontakty", PLIK_KONTAKTY, naPostep) { plik, postep ->
            val dane = Kanal.json.decodeFromString(PlikKontaktow.serializer(), plik.readText())
            ZapisKontaktow(context).zapisz(dane, postep)
        }
    }

    private fun przywrocPolaczenia(zlecenie: Zlecenie, naPostep: (Postep) -> Unit): WynikKategorii {
        return kategoria(zlecenie, "polaczenia", PLIK_POLACZENIA, naPostep) { plik, postep ->
            val dane = Kanal.json.decodeFromString(PlikPolaczen.serializer(), plik.readText())
            ZapisPolaczen(context).zapisz(dane, postep)
        }
    }

    private fun przywrocKalendarz(zlecenie: Zlecenie, naPostep: (Postep) -> Unit): WynikKategorii {
        return kategoria(zlecenie, "kalendarz", PLIK_KALENDARZ, naPostep) { plik, postep ->
            val dane = Kanal.json.decodeFromString(PlikKalendarza.serializer(), plik.readText())
            ZapisKalendarza(context).zapisz(dane, postep)
        }
    }

    /**
     * Przywraca SMS-y, a gdy to sie uda, rowniez MMS-y z tego samego pliku.
     *
     * Liczniki MMS-ow sa doliczane do wyniku SMS-ow, a ich podsumowanie przekazywane przez [naMms].
     */
    private fun przywrocWiadomosci(
        zlecenie: Zlecenie,
        naPostep: (Postep) -> Unit,
        naMms: (String) -> Unit,
    ): WynikKategorii {
        return kategoria(zlecenie, "wiadomosci", PLIK_WIADOMOSCI, naPostep) { plik, postep ->
            val dane = Kanal.json.decodeFromString(PlikWiadomosci.serializer(), plik.readText())
            val sms = ZapisSms(context).zapisz(dane, postep)
            // MMS restore depends on SMS success; on failure the SMS result is returned unchanged
            // and no MMS summary is reported.
            if (sms.udana) {
                val mms = dane.wiadomosci.filter(Wiadomosc::mms)
                // Runs even for an empty MMS list; only the summary below is skipped then.
                val efektyMms = ZapisMms(context).zapisz(mms, Kanal.katalog(context), postep)
                if (mms.isNotEmpty()) {
                    naMms(
                        buildString {
                            append("MMS-y: wgrano ${efektyMms.wgrane} z ${mms.size}")
                            // Zero skip and error counts are left out, e.g. "MMS-y: wgrano 3 z 5,
                            // pominięto 2".
                            if (efektyMms.pominiete > 0) append(", pominięto ${efektyMms.pominiete}")
                            if (efektyMms.bledy > 0) append(", nie udało się ${efektyMms.bledy}")
                        },
                    )
                }
                // MMS counts are added into the SMS result, e.g. 10 SMS plus 3 MMS loaded gives
                // wgrane = 13.
                sms.copy(
                    wgrane = sms.wgrane + efektyMms.wgrane,
                    pominiete = sms.pominiete + efektyMms.pominiete,
                    bledy = sms.bledy + efektyMms.bledy,
                )
            } else sms
        }
    }

    /**
     * Uruchamia jeden modul zapisu, o ile plik dzialu istnieje.
     *
     * Wyjatek rzucony podczas pracy jest logowany, a dzial oznaczany jako "uszkodzony_plik".
     */
    private fun kategoria(
        zlecenie: Zlecenie, nazwa: String, nazwaPliku: String, naPostep: (Postep) -> Unit,
        praca: (File, (Int, Int) -> Unit) -> WynikKategorii,
    ): WynikKategorii {
        // Progress with just the name is sent before the file lookup, so a missing file is still
        // announced.
        naPostep(Postep(nazwa))
        val plik = Kanal.plikDanych(context, zlecenie, nazwaPliku)
            ?: return WynikKategorii(nazwa, 0, 0, 0, "brak_pliku")
        return try {
            praca(plik) { zrobione, wszystkie -> naPostep(Postep(nazwa, zrobione, wszystkie)) }
        } catch (e: Throwable) {
            Log.w("SymeRo", "Kategoria $nazwa nie powiodła się", e)
            WynikKategorii(nazwa, 0, 0, 0, "uszkodzony_plik")
        }
    }

    private companion object {
        const val PLIK_KONTAKTY = "kontakty.json"
        const val PLIK_POLACZENIA = "polaczenia.json"
        const val PLIK_WIADOMOSCI = "wiadomosci.json"
        const val PLIK_KALENDARZ = "kalendarz.json"
    }
}
