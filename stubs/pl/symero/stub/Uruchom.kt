/*
 * Runs the app under Robolectric, controlled by symero.* system properties. It grants permissions,
 * copies the order and shared files into place, starts MainActivity, clicks the listed texts, and
 * prints the screen and wynik.json. It can also save a PNG and keep the main loop running. The
 * tests use przygotujTelefon too.
 */
package pl.symero.stub

import android.app.AppOpsManager
import android.app.Application
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.provider.Telephony
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import pl.symero.Kanal
import pl.symero.MainActivity
import pl.symero.R
import pl.symero.siec.UslugaSerwera

/**
 * Start aplikacji pod Robolectrikiem, który zastępuje tu telefon: robi część gospodarza i nic
 * więcej. Nie biegnie w zwykłym `mvn test`; uruchamia go `mvn test -Dtest=Uruchom -D...`
 * (ustawienia w README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Uruchom {

    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val rola = System.getProperty("symero.rola") == "tak"
    private val uslugi = mutableListOf<ServiceController<UslugaSerwera>>()
    private lateinit var ekran: Activity
    private var odpowiedzianaProsba: Any? = null

    @Test
    fun uruchom() {
        przygotujTelefon(app)
        val zgody = System.getProperty("symero.zgody")?.split(',')?.filter { it.isNotBlank() }
            ?: app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions.orEmpty().toList()
        shadowOf(app).grantPermissions(*zgody.toTypedArray())
        if (rola) zadajRole()
        // Tak jak komputer przez USB i jak pliki samego telefonu.
        System.getProperty("symero.zlecenie")?.let { File(it).copyRecursively(Kanal.katalog(app), true) }
        System.getProperty("symero.pamiec")?.let {
            File(it).copyRecursively(Environment.getExternalStorageDirectory(), true)
        }

        ActivityScenario.launch(MainActivity::class.java).onActivity { ekran = it }
        pracuj()
        for (tekst in System.getProperty("symero.klik").orEmpty().split('|').filter { it.isNotBlank() }) {
            println("== klikam: $tekst")
            compose.onNodeWithText(tekst).performScrollTo().performClick()
            pracuj()
        }

        val wynik = File(Kanal.katalog(app), "wynik.json")
        if (wynik.isFile) println("== wynik.json\n${wynik.readText()}")
        System.getProperty("symero.png")?.let { zapiszObraz(File(it)) }
        val koniec = System.currentTimeMillis() + 1000L * (System.getProperty("symero.czekaj")?.toLong() ?: 0)
        while (System.currentTimeMillis() < koniec) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            odpowiadaj()
            Thread.sleep(100)
        }
        uslugi.forEach { it.destroy() }
    }

    /** Daje aplikacji biec, póki pokazuje pracę (wgrywanie albo czekanie na rolę), i wypisuje teksty z ekranu. */
    private fun pracuj() {
        val trwa = app.getString(R.string.trwa)
        val koniec = System.currentTimeMillis() + 60_000
        do {
            odpowiadaj()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
            compose.waitForIdle()
        } while (compose.onAllNodesWithText(trwa).fetchSemanticsNodes().isNotEmpty() && System.currentTimeMillis() < koniec)
        odpowiadaj()
        compose.waitForIdle()
        println("== ekran")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }
    }

    /** Odpowiada na to, o co aplikacja prosi system, tak jak Android. */
    private fun odpowiadaj() {
        val cien = shadowOf(ekran)
        cien.lastRequestedPermission?.takeIf { it !== odpowiedzianaProsba }?.let { prosba ->
            odpowiedzianaProsba = prosba
            // Each requested permission is granted with no dialog and with a PERMISSION_GRANTED
            // result, unlike Android, where the user can refuse.
            shadowOf(app).grantPermissions(*prosba.requestedPermissions)
            ekran.onRequestPermissionsResult(
                prosba.requestCode, prosba.requestedPermissions,
                IntArray(prosba.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }
        while (true) {
            val prosba = cien.nextStartedActivityForResult ?: break
            val akcja = prosba.intent.action
            // Prośbę o zgody obsłużył lastRequestedPermission wyżej.
            if (akcja == PROSBA_O_ZGODY) continue
            println("== system: $akcja")
            if (akcja in PROSBY_O_ROLE) {
                if (rola) zadajRole()
                // A role request succeeds only when symero.rola is "tak"; Android would ask the
                // user instead.
                cien.receiveResult(prosba.intent, if (rola) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
        }
        // Te same starty Robolectric zapisuje też w aplikacji.
        shadowOf(app).clearNextStartedActivities()
        while (true) {
            val intencja = shadowOf(app).nextStartedService ?: break
            if (intencja.component?.className != UslugaSerwera::class.java.name) continue
            // Działająca usługa dostaje kolejny start; inaczej Android ją tworzy.
            uslugi.firstOrNull()?.withIntent(intencja)?.startCommand(0, 2)
                ?: uslugi.add(Robolectric.buildService(UslugaSerwera::class.java, intencja).create().startCommand(0, 1))
        }
        while (shadowOf(app).nextStoppedService != null) {
            uslugi.forEach { it.destroy() }
            uslugi.clear()
        }
    }

    private fun zadajRole() {
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
    }

    private fun zapiszObraz(plik: File) {
        val widok = ekran.window.decorView
        val obraz = Bitmap.createBitmap(widok.width.coerceAtLeast(1), widok.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        widok.draw(Canvas(obraz))
        plik.outputStream().use { obraz.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== obraz: $plik")
    }

    companion object {
        /**
         * Część telefonu, której Robolectric nie ma: dostawcy danych, pakiet dla uid aplikacji
         * i pamięć współdzielona (pyta o nie isExternalStorageManager), a dostęp do wszystkich
         * plików zależny od zgody MANAGE_EXTERNAL_STORAGE. Też dla testów.
         */
        fun przygotujTelefon(app: Application) {
            Dostawca.zarejestruj()
            shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
            ShadowEnvironment.addExternalDir("pamiec")
            shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT,
            )
        }

        private const val PROSBA_O_ZGODY = "android.content.pm.action.REQUEST_PERMISSIONS"
        private val PROSBY_O_ROLE = setOf(RoleManager.ACTION_REQUEST_ROLE, Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
    }
}
