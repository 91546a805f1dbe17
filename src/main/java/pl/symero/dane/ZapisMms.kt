package pl.symero.dane

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.Telephony
import android.provider.Telephony.Mms
import android.util.Log
import pl.symero.model.Wiadomosc
import pl.symero.model.Zalacznik
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Zapis wiadomości MMS do dostawcy `content://mms/`.
 *
 * Każdy MMS rozbijany jest na trzy tabele:
 *  - nagłówek     → `content://mms/`,
 *  - adresy       → `content://mms/<id>/addr`         (nadawca / odbiorca),
 *  - części ciała → `content://mms/<id>/part`         (tekst wiadomości oraz załączniki).
 */
class ZapisMms(private val context: Context) {

    private val resolver get() = context.contentResolver

    /** Wynik zapisu całej partii. */
    data class Wynik(
        val wgrane: Int = 0,
        val pominiete: Int = 0,
        val bledy: Int = 0
    )

    /**
     * Zapisuje podane wiadomości MMS. Wiadomości już obecne w bazie (ta sama data +
     * skrzynka) są pomijane, co pozwala bezpiecznie powtarzać import.
     *
     * @param katalogZalacznikow katalog, w którym leżą pliki załączników referowane
     *   przez [Zalacznik.nazwaPliku].
     * @param naPostep wywoływany po każdej wiadomości: (przetworzono, łącznie).
     */
    fun zapisz(
        wiadomosci: List<Wiadomosc>,
        katalogZalacznikow: File,
        naPostep: (wykonano: Int, lacznie: Int) -> Unit = { _, _ -> }
    ): Wynik {
        if (wiadomosci.isEmpty()) return Wynik()
        val istniejace = wczytajIstniejace()
        var wgrane = 0
        var pominiete = 0
        var bledy = 0
        wiadomosci.forEachIndexed { idx, wiadomosc ->
            val sekundy = wiadomosc.dataMs / 1000
            val skrzynka = skrzynka(wiadomosc.typ)
            if (sekundy <= 0L) {
                bledy++
            } else {
                when {
                    // Deduplikacja względem tego, co jest już w bazie (i tego, co dopisaliśmy
                    // w bieżącym uruchomieniu).
                    !istniejace.add(klucz(sekundy, skrzynka)) -> pominiete++
                    wstaw(wiadomosc, sekundy, skrzynka, katalogZalacznikow) -> wgrane++
                    else -> bledy++
                }
            }
            naPostep(idx + 1, wiadomosci.size)
        }
        return Wynik(wgrane = wgrane, pominiete = pominiete, bledy = bledy)
    }

    /**
     * Wstawia pojedynczego MMS-a. Zwraca true, gdy nagłówek oraz wszystkie części
     * zostały zapisane. W razie błędu po drodze (np. przy załączniku) wiersz nagłówka
     * jest cofany, żeby nie zostawić porzuconego MMS-a bez części.
     */
    private fun wstaw(
        wiadomosc: Wiadomosc,
        sekundy: Long,
        skrzynka: Int,
        katalogZalacznikow: File
    ): Boolean {
        val adres = wiadomosc.numer.trim()
        // Bez adresu wątek nie jest ustalany i kolumna thread_id zostaje pusta.
        val watekId = runCatching {
            if (adres.isEmpty()) null
            else Telephony.Threads.getOrCreateThreadId(context, adres)
        }.getOrNull()

        val naglowek = ContentValues().apply {
            if (watekId != null) put(Mms.THREAD_ID, watekId)
            put(Mms.DATE, sekundy)
            put(Mms.DATE_SENT, sekundy)
            put(Mms.MESSAGE_BOX, skrzynka)
            put(Mms.READ, if (wiadomosc.przeczytana) 1 else 0)
            put(Mms.SEEN, 1)
            put(Mms.MESSAGE_TYPE, if (skrzynka == SKRZYNKA_ODEBRANE) M_TYPE_ODEBRANA else M_TYPE_WYSLANA)
            put(Mms.MMS_VERSION, WERSJA_MMS)
            put(Mms.CONTENT_TYPE, TYP_TRESCI)
            put(Mms.PRIORITY, PRIORYTET_ZWYKLY)
            put(Mms.TEXT_ONLY, if (wiadomosc.zalaczniki.isEmpty()) 1 else 0)
            if (wiadomosc.temat.isNotBlank()) {
                put(Mms.SUBJECT, zakodujTemat(wiadomosc.temat))
                put(Mms.SUBJECT_CHARSET, UTF8)
            }
        }
        val uriMms = runCatching { resolver.insert(Mms.CONTENT_URI, naglowek) }.getOrNull()
            ?: return false
        val id = ContentUris.parseId(uriMms)

        val powodzenie = runCatching {
            if (adres.isNotEmpty()) {
                dopiszAdres(id, adres, skrzynka)
            }
            var seq = 0
            // Tekst wiadomości — osobna część typu text/plain.
            if (wiadomosc.tresc.isNotBlank()) {
                dopiszCzescTekstowa(id, wiadomosc.tresc, seq++)
            }
            for (zalacznik in wiadomosc.zalaczniki) {
                dopiszZalacznik(id, zalacznik, seq++, katalogZalacznikow)
            }
            true
        }.onFailure { blad ->
            Log.w(TAG, "Nie udało się dokończyć MMS-a $id", blad)
        }.getOrDefault(false)

        if (!powodzenie) {
            runCatching { resolver.delete(uriMms, null, null) }
        }
        return powodzenie
    }

    private fun dopiszAdres(id: Long, adres: String, skrzynka: Int) {
        val wartosci = ContentValues().apply {
            put(Mms.Addr.MSG_ID, id)
            put(Mms.Addr.ADDRESS, adres)
            put(Mms.Addr.TYPE, if (skrzynka == SKRZYNKA_ODEBRANE) ADRES_OD else ADRES_DO)
            put(Mms.Addr.CHARSET, UTF8)
        }
        resolver.insert(Uri.parse("content://mms/$id/addr"), wartosci)
    }

    private fun dopiszCzescTekstowa(id: Long, tresc: String, seq: Int) {
        val wartosci = ContentValues().apply {
            put(Mms.Part.MSG_ID, id)
            put(Mms.Part.SEQ, seq)
            put(Mms.Part.CONTENT_TYPE, "text/plain")
            put(Mms.Part.CHARSET, UTF8)
            put(Mms.Part.CONTENT_ID, "<text_$seq>")
            put(Mms.Part.CONTENT_LOCATION, "text_$seq.txt")
            put(Mms.Part.TEXT, tresc)
        }
        val part = Uri.parse("content://mms/$id/part")
        resolver.insert(part, wartosci)
            ?: error("nie udało się dopisać części tekstowej")
    }

    @Throws(IOException::class)
    private fun dopiszZalacznik(
        id: Long,
        zalacznik: Zalacznik,
        seq: Int,
        katalogZalacznikow: File
    ) {
        val zrodlo = File(katalogZalacznikow, zalacznik.nazwaPliku)
        if (!lezyWKatalogu(zrodlo, katalogZalacznikow)) {
            Log.w(TAG, "Załącznik spoza katalogu załączników: ${zalacznik.nazwaPliku}")
            return
        }
        if (!zrodlo.isFile) {
            Log.w(TAG, "Brak pliku załącznika: ${zalacznik.nazwaPliku}")
            return
        }
        val nazwa = zalacznik.nazwa.ifBlank { zrodlo.name }
        val wartosci = ContentValues().apply {
            put(Mms.Part.MSG_ID, id)
            put(Mms.Part.SEQ, seq)
            put(Mms.Part.CONTENT_TYPE, zalacznik.typ.ifBlank { "application/octet-stream" })
            put(Mms.Part.NAME, nazwa)
            put(Mms.Part.CONTENT_LOCATION, nazwa)
            put(Mms.Part.CONTENT_ID, "<$nazwa>")
        }
        val part = Uri.parse("content://mms/$id/part")
        val uriPartu: Uri = resolver.insert(part, wartosci)
            ?: error("nie udało się dopisać części ${zalacznik.nazwaPliku}")

        resolver.openOutputStream(uriPartu)?.use { wyjscie ->
            FileInputStream(zrodlo).use { wejscie -> wejscie.copyTo(wyjscie) }
        } ?: error("nie udało się otworzyć części ${zalacznik.nazwaPliku} do zapisu")
    }

    /** Klucze (data | skrzynka) MMS-ów już obecnych w bazie — do deduplikacji. */
    private fun wczytajIstniejace(): MutableSet<String> {
        val zbior = mutableSetOf<String>()
        runCatching {
            resolver.query(
                Mms.CONTENT_URI,
                arrayOf(Mms._ID, Mms.DATE, Mms.MESSAGE_BOX),
                null, null, null
            )?.use { k ->
                val iDate = k.getColumnIndex(Mms.DATE)
                val iBox = k.getColumnIndex(Mms.MESSAGE_BOX)
                while (k.moveToNext()) {
                    val sekundy = liczba(k, iDate)
                    val skrzynka = liczba(k, iBox).toInt()
                    zbior.add(klucz(sekundy, skrzynka))
                }
            }
        }
        return zbior
    }

    private fun klucz(sekundy: Long, skrzynka: Int) = "$sekundy|$skrzynka"

    /** Liczba z kolumny; 0 dla brakującej kolumny albo NULL. */
    private fun liczba(kursor: Cursor, indeks: Int): Long =
        if (indeks >= 0 && !kursor.isNull(indeks)) kursor.getLong(indeks) else 0L

    /** Czy plik (po rozwinięciu ścieżki) leży wewnątrz podanego katalogu. */
    @Throws(IOException::class)
    private fun lezyWKatalogu(plik: File, katalog: File): Boolean {
        val baza = File(katalog, ".").canonicalFile.path
        val sciezka = plik.canonicalFile.path
        val prefiks = if (baza.endsWith(File.separator)) baza else baza + File.separator
        return sciezka != baza && sciezka.startsWith(prefiks)
    }

    /**
     * Zapisuje bajty UTF-8 tematu jako znaki ISO-8859-1; kolumna sub_cs wskazuje,
     * że są to bajty UTF-8.
     */
    private fun zakodujTemat(temat: String): String =
        String(temat.toByteArray(Charsets.UTF_8), Charsets.ISO_8859_1)

    private fun skrzynka(typ: Int): Int =
        if (typ == SKRZYNKA_WYSLANE) SKRZYNKA_WYSLANE else SKRZYNKA_ODEBRANE

    private companion object {
        const val TAG = "SymeRo"

        // Wartości MESSAGE_BOX dostawcy MMS.
        const val SKRZYNKA_ODEBRANE = 1
        const val SKRZYNKA_WYSLANE = 2

        // Typ PDU (wysłana = m-send-req, odebrana = m-retrieve-conf).
        const val M_TYPE_WYSLANA = 0x80     // m-send-req
        const val M_TYPE_ODEBRANA = 0x84    // m-retrieve-conf

        // Wersja MMS zapisywana w kolumnie v — oznacza 1.2.
        const val WERSJA_MMS = 0x12
        const val TYP_TRESCI = "application/vnd.wap.multipart.related"
        const val PRIORYTET_ZWYKLY = 0x81 // normal

        // 0x89 = adres nadawcy, 0x97 = adres odbiorcy (konstanty PDU).
        const val ADRES_OD = 0x89
        const val ADRES_DO = 0x97

        // Numer zestawu znaków MIBenum: UTF-8 = 106.
        const val UTF8 = 106
    }
}
