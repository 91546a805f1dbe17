package pl.symero

import android.Manifest.permission.READ_CALL_LOG
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.CallLog
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pl.symero.model.PlikPolaczen
import pl.symero.model.Polaczenie
import pl.symero.siec.UslugaSerwera

@RunWith(RobolectricTestRunner::class)
class UslugaSerweraTest : TestAplikacji() {

    private val uslugi = mutableListOf<ServiceController<UslugaSerwera>>()
    private val stan get() = UslugaSerwera.stanDoPodgladu.value

    /** Karta włącza serwer tak jak przycisk; Android tworzy i startuje usługę. */
    private fun wlacz() {
        uruchom()
        UslugaSerwera.wlacz(ekran, "123456")
        // Robolectric only records the start intent, so the service is built and started by hand
        // with flags 0 and startId 1. The controller is kept so that zatrzymaj can destroy it.
        uslugi += Robolectric.buildService(UslugaSerwera::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        plyn()
    }

    /**
     * Destroying each started service after the test releases the port; test one checks that
     * connections are refused after destroy.
     */
    @After fun zatrzymaj() = uslugi.forEach { it.destroy() }

    /** Zapytanie GET przez 127.0.0.1: status i treść. */
    private fun pobierz(sciezka: String): Pair<Int, ByteArray> = Socket("127.0.0.1", stan.port).use { s ->
        s.getOutputStream().write("GET $sciezka HTTP/1.1\r\nHost: telefon\r\n\r\n".toByteArray())
        // readBytes reads until the server closes the connection, so a reply must end with the
        // server closing the socket.
        val calosc = s.getInputStream().readBytes()
        // ISO_8859_1 maps each byte to one char, so naglowki.length equals the byte offset of the
        // blank line. Adding 4 skips the "\r\n\r\n". For example, "HTTP/1.1 200 OK" split on
        // spaces gives "200".
        val naglowki = String(calosc, Charsets.ISO_8859_1).substringBefore("\r\n\r\n")
        naglowki.split(" ")[1].toInt() to calosc.copyOfRange(naglowki.length + 4, calosc.size)
    }

    @Test fun daneTelefonuTylkoZKodemIWylaczenie() {
        zezwol(READ_CALL_LOG)
        val polaczenie = Polaczenie(numer = "600100200", nazwa = "Anna", dataMs = 1_700_000_000_000, czasS = 5, typ = 2)
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, polaczenie.numer); put(CallLog.Calls.CACHED_NAME, polaczenie.nazwa)
            put(CallLog.Calls.DATE, polaczenie.dataMs); put(CallLog.Calls.DURATION, polaczenie.czasS)
            put(CallLog.Calls.TYPE, polaczenie.typ)
        })
        // Dostawca assigns the part row an _id, and that id, taken from the returned URI, is what
        // /mms/<id> asks for.
        val czesc = app.contentResolver.insert(Uri.parse("content://mms/1/part"), ContentValues().apply { put("ct", "image/png") })!!
        val bajty = ByteArray(5000) { it.toByte() }
        app.contentResolver.openOutputStream(czesc)!!.use { it.write(bajty) }

        wlacz()
        assertTrue(stan.dziala)
        compose.onNodeWithText("123456").assertIsDisplayed()
        compose.onNodeWithText(":${stan.port}", substring = true).assertIsDisplayed()

        val (status, json) = pobierz("/polaczenia?kod=123456")
        assertEquals(200, status)
        // The decoded id is replaced with an empty string, so the comparison covers only numer,
        // nazwa, dataMs, czasS and typ.
        assertEquals(listOf(polaczenie), Kanal.json.decodeFromString(PlikPolaczen.serializer(), json.decodeToString())
            .polaczenia.map { it.copy(id = "") })
        val id = czesc.lastPathSegment
        assertEquals(200, pobierz("/mms/$id?kod=123456").first)
        assertArrayEquals(bajty, pobierz("/mms/$id?kod=123456").second)
        assertEquals(404, pobierz("/mms/999?kod=123456").first)
        assertEquals(403, pobierz("/polaczenia").first)
        assertEquals(403, pobierz("/polaczenia?kod=654321").first)
        assertEquals(404, pobierz("/nieznane?kod=123456").first)

        // Robolectric only records the stop request, so the test checks for it and then destroys
        // the service itself before reading the state.
        compose.onNodeWithText(tekst(R.string.tryb_pc_wylacz)).performScrollTo().performClick()
        assertNotNull(shadowOf(app).nextStoppedService)
        uslugi.forEach { it.destroy() }
        plyn()
        assertFalse(stan.dziala)
        compose.onNodeWithText(tekst(R.string.tryb_pc_wlacz)).assertIsDisplayed()
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", stan.port).close() }
    }

    @Test fun plikiZPamieciWspoldzielonej() {
        // The external storage directory is the one set up by przygotujTelefon through
        // addExternalDir.
        val muzyka = File(Environment.getExternalStorageDirectory(), "Muzyka").apply { mkdirs() }
        File(muzyka, "Albumy").mkdir()
        val utwor = ByteArray(200_000) { (it * 7).toByte() }
        File(muzyka, "utwor.mp3").writeBytes(utwor)
        wlacz()

        val (status, lista) = pobierz("/pliki/Muzyka?kod=123456")
        assertEquals(200, status)
        val wpisy = Kanal.json.parseToJsonElement(lista.decodeToString()).jsonArray.map { it.jsonObject }
        // Each listing entry carries nazwa and a katalog flag; only the file entry is then checked
        // for rozmiar.
        assertEquals(listOf("Albumy" to true, "utwor.mp3" to false), wpisy.map {
            it.getValue("nazwa").jsonPrimitive.content to it.getValue("katalog").jsonPrimitive.boolean
        })
        assertEquals(200_000L, wpisy[1].getValue("rozmiar").jsonPrimitive.long)
        assertArrayEquals(utwor, pobierz("/pliki/Muzyka/utwor.mp3?kod=123456").second)
        assertEquals(200, pobierz("/pliki?kod=123456").first)
        // A path that climbs out of the shared storage root is refused with 403, not 404.
        assertEquals(403, pobierz("/pliki/../../etc/passwd?kod=123456").first)
        assertEquals(404, pobierz("/pliki/Muzyka/brak.mp3?kod=123456").first)
    }

    @Test fun zajetyPortToBladWKarcie() {
        // The test holds port 8642 during wlacz, so the service cannot bind it; it must report a
        // non-empty blad, stay off and show the error on screen.
        ServerSocket(8642).use {
            wlacz()
            assertFalse(stan.dziala)
            assertTrue(stan.blad.isNotEmpty())
            compose.onNodeWithText(stan.blad).assertIsDisplayed()
        }
    }
}
