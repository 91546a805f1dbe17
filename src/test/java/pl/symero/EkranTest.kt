/*
 * Robolectric UI tests of the main screen when no restore job is waiting. They check that the
 * waiting screen shows its fixed texts both with no job file and with an unreadable one, and that
 * the permission card marks missing items, asks Android for the four read permissions in one
 * request, updates once the result arrives and opens system settings for all-files access.
 */
package pl.symero

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EkranTest : TestAplikacji() {

    /**
     * Order matters, because the requested list is compared with assertEquals against the order in
     * which the screen asks.
     */
    private val czteryZgody = listOf(
        Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS,
        Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CALENDAR,
    )

    /**
     * performScrollTo comes before assertIsDisplayed, since each text may sit below the visible
     * part of the scrolling screen.
     */
    private fun ekranCzekania() {
        for (id in listOf(R.string.app_name, R.string.podtytul, R.string.brak_zlecenia, R.string.tryb_pc_tytul, R.string.tryb_pc_zgody)) {
            compose.onNodeWithText(tekst(id)).performScrollTo().assertIsDisplayed()
        }
    }

    @Test fun bezZleceniaCzekaNaKomputer() {
        uruchom()
        ekranCzekania()
    }

    @Test fun nieczytelneZlecenieTeżCzeka() {
        // Broken JSON in the job file must leave the screen waiting, just as having no file does.
        File(katalog, "zlecenie.json").writeText("{ to nie jest zlecenie")
        uruchom()
        ekranCzekania()
    }

    @Test fun kartaZgodPokazujeIProsiOBrakujace() {
        uruchom()
        // Five items start as missing; four of them are the permissions requested below.
        compose.onAllNodesWithText(tekst(R.string.zgoda_brak)).assertCountEquals(5)
        compose.onNodeWithText(tekst(R.string.tryb_pc_daj_zgody)).performScrollTo().performClick()
        plyn()
        val prosba = shadowOf(ekran).lastRequestedPermission
        assertEquals(czteryZgody, prosba.requestedPermissions.toList())

        // Android daje zgody i oddaje wynik.
        zezwol(*prosba.requestedPermissions)
        // IntArray(4) holds zeros, which equal PERMISSION_GRANTED, so all four results report
        // granted.
        ekran.onRequestPermissionsResult(prosba.requestCode, prosba.requestedPermissions, IntArray(4))
        plyn()
        compose.onAllNodesWithText(tekst(R.string.zgoda_jest)).assertCountEquals(4)
        // With nothing requestable left, the request button is gone.
        compose.onAllNodesWithText(tekst(R.string.tryb_pc_daj_zgody)).assertCountEquals(0)

        // Dostęp do wszystkich plików daje się w ustawieniach systemu.
        compose.onNodeWithText(tekst(R.string.tryb_pc_ustawienia)).performScrollTo().performClick()
        assertEquals(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            shadowOf(app).nextStartedActivity.action,
        )
    }
}
