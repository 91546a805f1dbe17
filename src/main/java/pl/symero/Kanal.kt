package pl.symero

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.serialization.json.Json
import pl.symero.model.Wynik
import pl.symero.model.Zlecenie

/**
 * Prosty kanał wymiany plików z komputerem przez katalog plików aplikacji
 * (zewnętrzny, a gdy go brak — wewnętrzny).
 *
 * Komputer wgrywa:
 *   zlecenie.json          komenda wraz z parametrami
 *   <katalog>/<plik>...    pliki potrzebne do komendy
 *
 * Telefon odpowiada w tym samym katalogu:
 *   wynik.json             wynik zakończenia
 */
object Kanal {
    private const val TAG = "SymeRo"

    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    /**
     * External storage may be unavailable (null), so internal files are used instead.
     */
    fun katalog(context: Context): File =
        context.getExternalFilesDir(null) ?: context.filesDir

    fun wczytajZlecenie(context: Context): Zlecenie? {
        val plik = File(katalog(context), "zlecenie.json")
        if (!plik.isFile) return null
        // An unreadable or malformed order gives null, the same as a missing one.
        return runCatching {
            json.decodeFromString<Zlecenie>(plik.readText())
        }.onFailure {
            Log.w(TAG, "Nie udało się wczytać zlecenia", it)
        }.getOrNull()
    }

    fun zapiszWynik(context: Context, wynik: Wynik) {
        val katalog = katalog(context)
        val docelowy = File(katalog, "wynik.json")
        val tymczasowy = File(katalog, "wynik.json.tmp")
        runCatching {
            // Najpierw do pliku roboczego, potem przenoszę na miejsce.
            tymczasowy.writeText(json.encodeToString(Wynik.serializer(), wynik))
            // The old result is deleted first because renameTo onto an existing file is
            // platform-dependent.
            if (docelowy.exists()) docelowy.delete()
            tymczasowy.renameTo(docelowy)
        }.onFailure {
            Log.w(TAG, "Nie udało się zapisać wyniku", it)
        }
    }

    /** Plik przesłany z komputera w podkatalogu ze zlecenia, o ile istnieje. */
    fun plikDanych(context: Context, zlecenie: Zlecenie, nazwa: String): File? {
        val katalog = katalog(context)
        val podkatalog = zlecenie.katalog.trim()
        val gdzie = if (podkatalog.isEmpty()) katalog else File(katalog, podkatalog)
        val plik = File(gdzie, nazwa)
        // Checked after joining both the subdirectory and the name, so ".." in either is refused.
        if (!lezyWKatalogu(katalog, plik)) return null
        return plik.takeIf { it.isFile }
    }

    internal fun lezyWKatalogu(katalog: File, plik: File): Boolean = runCatching {
        val baza = katalog.canonicalFile.path
        // The separator is appended so that a sibling such as "files2" does not pass as lying
        // inside "files", and the channel directory itself is rejected. Canonical paths resolve
        // "..".
        plik.canonicalFile.path.startsWith(baza.trimEnd(File.separatorChar) + File.separator)
    }.getOrDefault(false)

    /** Usuwa wszystko z katalogu kanału poza plikiem wynik.json. */
    fun posprzataj(context: Context) {
        val katalog = katalog(context)
        runCatching {
            // This also removes zlecenie.json and every subdirectory.
            katalog.listFiles()?.forEach { plik ->
                if (plik.isDirectory) plik.deleteRecursively()
                else if (plik.name != "wynik.json") plik.delete()
            }
        }.onFailure {
            Log.w(TAG, "Nie udało się posprzątać", it)
        }
    }
}
