package pl.symero

import android.app.Application
import android.app.role.RoleManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import pl.symero.model.Wynik
import pl.symero.model.Zlecenie
import pl.symero.stub.Uruchom

/** Wspólne dla testów: dostawcy z stubs/, zlecenie w katalogu kanału, start MainActivity. */
abstract class TestAplikacji {

    @get:Rule val compose = createEmptyComposeRule()

    val app: Application = ApplicationProvider.getApplicationContext()
    val katalog: File get() = Kanal.katalog(app)
    lateinit var ekran: MainActivity
    private var scenariusz: ActivityScenario<MainActivity>? = null

    @Before fun telefon() = Uruchom.przygotujTelefon(app)

    fun zezwol(vararg zgody: String) = shadowOf(app).grantPermissions(*zgody)

    fun tekst(id: Int): String = app.getString(id)

    fun dajRoleSms() = shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)

    /** Zlecenie z plikami danych w podkatalogu "dane", jak je zostawia komputer. */
    fun zlecenie(vararg kategorie: String, pliki: Map<String, String> = emptyMap()): Zlecenie {
        val z = Zlecenie(kategorie = kategorie.toList())
        File(katalog, Zlecenie.PLIK).writeText(Kanal.json.encodeToString(Zlecenie.serializer(), z))
        pliki.forEach { (nazwa, tresc) -> File(katalog, "dane/$nazwa").apply { parentFile!!.mkdirs(); writeText(tresc) } }
        return z
    }

    fun uruchom() {
        scenariusz?.close()
        scenariusz = ActivityScenario.launch(MainActivity::class.java).onActivity { ekran = it }
        plyn(Duration.ZERO)
    }

    /** Puszcza pętlę główną (o [czas] naprzód) i czeka, aż Compose stanie. */
    fun plyn(czas: Duration = Duration.ofMillis(50)) {
        shadowOf(Looper.getMainLooper()).idleFor(czas)
        compose.waitForIdle()
    }

    /** Obraca ekran: Android zamyka MainActivity i tworzy ją od nowa. */
    fun obroc() {
        scenariusz!!.recreate()
    }

    /** Czeka, aż ekran pokaże [napis] po pracy w tle. */
    fun czekajNa(napis: String) {
        val koniec = System.currentTimeMillis() + 30_000
        while (compose.onAllNodesWithText(napis).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < koniec) { "brak na ekranie: $napis" }
            Thread.sleep(20)
            plyn()
        }
    }

    /** Czeka na ekran z wynikiem po pracy w tle. */
    fun czekajNaKoniec(): Wynik {
        czekajNa(tekst(R.string.mozna_zamknac))
        return Kanal.json.decodeFromString(Wynik.serializer(), File(katalog, Wynik.PLIK).readText())
    }
}
