package pl.symero.stub

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowContentResolver

/**
 * Zastępstwo dostawców treści telefonu (kontakty, rejestr połączeń, kalendarz, SMS, MMS, wątki
 * mms-sms), których Robolectric nie ma. Jeden mały dostawca na SQLite, tylko z tym, czego używa
 * aplikacja; sam nie ma żadnych wierszy.
 *
 * Dane są w pamięci albo w pliku SQLite z właściwości `symero.baza`, żeby przetrwały jedno
 * uruchomienie. Tabele i kolumny powstają przy pierwszym użyciu.
 */
class Dostawca : ContentProvider() {

    private lateinit var baza: SQLiteDatabase

    /** Folder z bajtami części MMS. */
    private lateinit var czesci: File

    /** Tabela, wiersz (_id) i wiersz nadrzędny (kolumna to id), na które wskazuje adres. */
    private class Cel(val tabela: String, val id: Long? = null, val rodzic: Pair<String, Long>? = null)

    override fun onCreate(): Boolean {
        val plik = System.getProperty("symero.baza")
        if (plik.isNullOrEmpty()) {
            baza = SQLiteDatabase.create(null)
            czesci = File(context!!.cacheDir, "czesci_mms")
        } else {
            File(plik).absoluteFile.parentFile?.mkdirs()
            baza = SQLiteDatabase.openOrCreateDatabase(plik, null)
            czesci = File("$plik.czesci")
        }
        return true
    }

    private fun cel(uri: Uri): Cel {
        val s = uri.pathSegments
        return when (uri.authority) {
            "sms" -> Cel("sms", s.getOrNull(0)?.toLong())
            "mms" -> {
                // content://mms[/<id>] albo content://mms[/<id>]/part|addr[/<id>]
                val i = s.indexOfFirst { it == "part" || it == "addr" }
                if (i < 0) Cel("pdu", s.getOrNull(0)?.toLong())
                else Cel(
                    s[i], s.getOrNull(i + 1)?.toLong(),
                    s.getOrNull(i - 1)?.let { (if (s[i] == "part") "mid" else "msg_id") to it.toLong() },
                )
            }
            // Kontakty, połączenia, kalendarz: pierwszy segment to tabela.
            else -> Cel(s[0], s.getOrNull(1)?.toLong())
        }
    }

    /** Wybór wołającego zawężony do wiersza z adresu. */
    private fun gdzie(cel: Cel, selection: String?): String? = listOfNotNull(
        cel.id?.let { "_id = $it" },
        cel.rodzic?.let { (kolumna, id) -> "$kolumna = $id" },
        selection?.takeIf { it.isNotBlank() }?.let { "($it)" },
    ).joinToString(" AND ").ifEmpty { null }

    private fun kolumny(tabela: String): Set<String> =
        baza.rawQuery("PRAGMA table_info($tabela)", null).use { k ->
            buildSet { while (k.moveToNext()) add(k.getString(1).lowercase()) }
        }

    /** Zakłada brakującą tabelę i dopisuje brakujące kolumny (nazwa to typ). */
    @Synchronized
    private fun przygotuj(tabela: String, potrzebne: Map<String, String>) {
        var jest = kolumny(tabela)
        if (jest.isEmpty()) {
            baza.execSQL("CREATE TABLE $tabela (_id INTEGER PRIMARY KEY AUTOINCREMENT)")
            jest = setOf("_id")
        }
        for ((nazwa, typ) in potrzebne) {
            if (nazwa.lowercase() !in jest && nazwa.matches(NAZWA)) {
                baza.execSQL("ALTER TABLE $tabela ADD COLUMN $nazwa $typ")
            }
        }
    }

    /** Czy tabela jest; gdy jest, dopisuje brakujące kolumny, także tę z wiersza nadrzędnego. */
    private fun istnieje(cel: Cel, potrzebne: Map<String, String> = emptyMap()): Boolean {
        if (kolumny(cel.tabela).isEmpty()) return false
        przygotuj(cel.tabela, potrzebne + listOfNotNull(cel.rodzic?.first).associateWith { "" })
        return true
    }

    /** Typ kolumny z pierwszej wstawianej wartości, żeby "5" z selectionArgs pasowało do liczby 5. */
    private fun typy(wartosci: ContentValues): Map<String, String> =
        wartosci.keySet().associateWith {
            when (wartosci.get(it)) {
                is Double, is Float -> "REAL"
                is Number, is Boolean -> "INTEGER"
                is String -> "TEXT"
                else -> ""
            }
        }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor {
        if (uri.authority == "mms-sms") return watek(uri.getQueryParameter("recipient").orEmpty())
        val cel = cel(uri)
        val dane = cel.tabela == "data"
        val pola = projection.orEmpty().toList()
        val potrzebne = if (dane) pola - POLA_KONTAKTU + POLA_DANYCH else pola
        if (!istnieje(cel, potrzebne.associateWith { "" })) return MatrixCursor(projection ?: arrayOf("_id"))
        return baza.query(if (dane) DANE else cel.tabela, projection, gdzie(cel, selection), selectionArgs, null, null, sortOrder)
    }

    /** Wątek mms-sms odbiorcy: istniejący albo nowy. */
    @Synchronized
    private fun watek(odbiorca: String): Cursor {
        przygotuj("threads", mapOf("recipient" to "TEXT"))
        val id = baza.rawQuery("SELECT _id FROM threads WHERE recipient = ?", arrayOf(odbiorca))
            .use { if (it.moveToFirst()) it.getLong(0) else null }
            ?: baza.insertOrThrow("threads", null, ContentValues().apply { put("recipient", odbiorca) })
        return MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(id)) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val cel = cel(uri)
        val wartosci = ContentValues(values ?: ContentValues())
        cel.rodzic?.let { (kolumna, id) -> if (!wartosci.containsKey(kolumna)) wartosci.put(kolumna, id) }
        przygotuj(cel.tabela, typy(wartosci))
        return ContentUris.withAppendedId(uri, baza.insertOrThrow(cel.tabela, "_id", wartosci))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val cel = cel(uri)
        if (values == null || values.size() == 0 || !istnieje(cel, typy(values))) return 0
        return baza.update(cel.tabela, values, gdzie(cel, selection), selectionArgs)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val cel = cel(uri)
        return if (istnieje(cel)) baza.delete(cel.tabela, gdzie(cel, selection), selectionArgs) else 0
    }

    override fun getType(uri: Uri): String? = null

    /** Bajty części MMS; plik części powstaje przy pierwszym otwarciu, a ścieżka trafia do _data. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val cel = cel(uri)
        if (cel.tabela != "part" || cel.id == null || !istnieje(cel, mapOf("_data" to "TEXT"))) {
            throw FileNotFoundException("Brak pliku dla $uri")
        }
        val sciezka = baza.rawQuery("SELECT _data FROM part WHERE _id = ${cel.id}", null).use { k ->
            if (!k.moveToFirst()) throw FileNotFoundException("Brak części $uri")
            k.getString(0)
        } ?: File(czesci, "czesc_${cel.id}").path.also {
            baza.execSQL("UPDATE part SET _data = ? WHERE _id = ${cel.id}", arrayOf(it))
        }
        val plik = File(sciezka).also { it.parentFile?.mkdirs() }
        return ParcelFileDescriptor.open(plik, ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        private val NAZWA = Regex("\\w+")
        private val POLA_KONTAKTU = setOf("contact_id", "display_name")
        private val POLA_DANYCH = listOf("raw_contact_id", "mimetype", "data1")

        /** Wiersze data z contact_id i display_name, które dokłada prawdziwy dostawca. */
        private const val DANE = "(SELECT d.*, d.raw_contact_id AS contact_id, " +
            "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id " +
            "AND n.mimetype = 'vnd.android.cursor.item/name') AS display_name FROM data d)"

        private val WLADZE = listOf("com.android.contacts", "call_log", "com.android.calendar", "sms", "mms", "mms-sms")

        /**
         * Jedna instancja dla wszystkich adresów. Dostaje je wszystkie także w ProviderInfo, bo
         * openInputStream i openOutputStream idą przez Transport, który sprawdza adres.
         */
        fun zarejestruj(): Dostawca =
            Robolectric.setupContentProvider(Dostawca::class.java, WLADZE.joinToString(";")).also { d ->
                WLADZE.forEach { ShadowContentResolver.registerProviderInternal(it, d) }
            }
    }
}
