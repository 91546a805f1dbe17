/*
 * Runs a small HTTP/1.1 server inside a foreground service so a computer on the local network can
 * fetch the phone's contacts, messages, call log, calendar, MMS attachments and shared-storage
 * files. wlacz starts the service with a pairing code; onStartCommand opens the listening socket
 * and a thread that accepts connections, each of them handled on its own thread by obsluz. obsluz
 * reads the request line, checks the kod query parameter, routes the path through odpowiedz and
 * writes one response before closing. The companion's stan flow carries running state, port, code
 * or error to the screen.
 */
package pl.symero.siec

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put
import pl.symero.Kanal
import pl.symero.R
import pl.symero.model.PlikKalendarza
import pl.symero.model.PlikKontaktow
import pl.symero.model.PlikPolaczen
import pl.symero.model.PlikWiadomosci
import pl.symero.zrodlo.ZrodloDanych

/**
 * Serwer HTTP dla komputera w sieci lokalnej, jako usługa pierwszoplanowa. Każde zapytanie musi
 * nieść kod parowania w parametrze `kod`.
 */
class UslugaSerwera : Service() {

    /** Stan widoczny na ekranie telefonu. */
    data class Stan(val dziala: Boolean = false, val port: Int = 0, val kod: String = "", val blad: String = "")

    /**
     * Non-null while the server listens; it is also the flag that stops a second start from
     * opening another socket.
     */
    private var gniazdo: ServerSocket? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs first on every start, so the service enters the foreground as
        // startForegroundService requires, even when the server is already up or then fails to
        // open.
        pokazPowiadomienie()
        // Drugi start nie rusza działającego serwera.
        if (gniazdo != null) return START_NOT_STICKY
        // A missing extra gives an empty code, and obsluz then refuses every request.
        val kod = intent?.getStringExtra(KOD).orEmpty()
        try {
            // Bez adresu nasłuchuje na wszystkich, więc także na 127.0.0.1.
            val serwer = ServerSocket(PORT)
            gniazdo = serwer
            stan.value = Stan(dziala = true, port = PORT, kod = kod)
            thread(name = "SymeRo-serwer") {
                // accept rzuca po zamknięciu gniazda i wtedy wątek się kończy.
                runCatching {
                    while (true) {
                        val polaczenie = serwer.accept()
                        // A separate thread per connection, so one slow client does not hold up
                        // accepting others.
                        thread { obsluz(polaczenie, kod) }
                    }
                }
            }
        } catch (e: Exception) {
            stan.value = Stan(blad = "Nie udało się uruchomić serwera: ${e.message}")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Closing the socket makes accept throw, which ends the accept thread; stan keeps its port
        // and code and only dziala turns false.
        runCatching { gniazdo?.close() }
        gniazdo = null
        stan.update { it.copy(dziala = false) }
        super.onDestroy()
    }

    private fun pokazPowiadomienie() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O, so older versions build the
            // notification without creating one.
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(KANAL, getString(R.string.tryb_pc_powiadomienie), NotificationManager.IMPORTANCE_LOW),
            )
        }
        val powiadomienie = NotificationCompat.Builder(this, KANAL)
            .setContentTitle(getString(R.string.tryb_pc_powiadomienie))
            .setContentText(getString(R.string.tryb_pc_powiadomienie_opis))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, 1, powiadomienie, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    /** Jedno połączenie: jedno zapytanie, jedna odpowiedź, potem zamknięcie. */
    private fun obsluz(polaczenie: Socket, kod: String) {
        try {
            polaczenie.use { p ->
                val wejscie = p.getInputStream().bufferedReader(Charsets.UTF_8)
                // The target is the second space-separated token: "GET /kontakty?kod=1234
                // HTTP/1.1" gives "/kontakty?kod=1234"; an empty stream or a shorter line just
                // closes the connection.
                val cel = wejscie.readLine()?.split(" ")?.getOrNull(1) ?: return
                // Nagłówki są pomijane aż do pustej linii.
                do {
                    val linia = wejscie.readLine()
                } while (!linia.isNullOrEmpty())
                val uri = Uri.parse(cel)
                // The code must match exactly; with an empty pairing code every request gets 403
                // whatever the query holds.
                val wynik = if (kod.isEmpty() || uri.getQueryParameter("kod") != kod) {
                    Odpowiedz.tekst(403, "Zły kod parowania")
                } else {
                    // encodedPath has no query part, so routing sees only the path, still
                    // percent-encoded.
                    odpowiedz(uri.encodedPath.orEmpty())
                }
                val wyjscie = BufferedOutputStream(p.getOutputStream())
                // The header is built by hand: status line, type, length taken from dlugosc and
                // Connection: close, then pisz writes the body.
                wyjscie.write(
                    ("HTTP/1.1 ${wynik.status} ${powod(wynik.status)}\r\n" +
                        "Content-Type: ${wynik.typ}\r\n" +
                        "Content-Length: ${wynik.dlugosc}\r\n" +
                        "Connection: close\r\n\r\n").toByteArray(Charsets.UTF_8),
                )
                wynik.pisz(wyjscie)
                wyjscie.flush()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Połączenie zakończone błędem", e)
        }
    }

    /**
     * Reason phrases for the statuses produced here; any other status gets "Error".
     */
    private fun powod(status: Int) = when (status) {
        200 -> "OK"
        403 -> "Forbidden"
        404 -> "Not Found"
        else -> "Error"
    }

    /** Odpowiedź dla ścieżki (jeszcze zakodowanej). */
    private fun odpowiedz(sciezka: String): Odpowiedz {
        // A new data source per request, so each route reads the providers at the time of the
        // request.
        val zrodlo = ZrodloDanych(this)
        return when {
            sciezka == "/kontakty" ->
                Odpowiedz.json(Kanal.json.encodeToString(PlikKontaktow.serializer(), zrodlo.kontakty()))
            sciezka == "/wiadomosci" ->
                Odpowiedz.json(Kanal.json.encodeToString(PlikWiadomosci.serializer(), zrodlo.wiadomosci()))
            sciezka == "/polaczenia" ->
                Odpowiedz.json(Kanal.json.encodeToString(PlikPolaczen.serializer(), zrodlo.polaczenia()))
            sciezka == "/kalendarz" ->
                Odpowiedz.json(Kanal.json.encodeToString(PlikKalendarza.serializer(), zrodlo.kalendarz()))
            // The rest of the path after "/mms/" goes to zalacznik unchanged; when it returns null
            // the answer is 404.
            sciezka.startsWith("/mms/") ->
                zrodlo.zalacznik(sciezka.removePrefix("/mms/"))?.let { Odpowiedz.bajty(it) } ?: Odpowiedz.brak()
            // Both "/pliki" and "/pliki/..." land here; the remainder is decoded and leading
            // slashes dropped, so "/pliki/DCIM%2Fa.jpg" becomes "DCIM/a.jpg".
            sciezka == "/pliki" || sciezka.startsWith("/pliki/") ->
                plik(Uri.decode(sciezka.removePrefix("/pliki")).trimStart('/'))
            else -> Odpowiedz.brak()
        }
    }

    /** Katalog jako lista wpisów JSON albo plik jako strumień, tylko z pamięci współdzielonej. */
    private fun plik(wzgledna: String): Odpowiedz {
        // Relative paths are resolved against the root of external storage.
        val baza = Environment.getExternalStorageDirectory()
        val plik = if (wzgledna.isEmpty()) baza else File(baza, wzgledna)
        // Sam katalog bazowy przepuszcza tylko pusta ścieżka.
        if (wzgledna.isNotEmpty() && !Kanal.lezyWKatalogu(baza, plik)) {
            return Odpowiedz.tekst(403, "Ścieżka poza pamięcią współdzieloną")
        }
        return when {
            plik.isDirectory -> Odpowiedz.json(
                buildJsonArray {
                    // listFiles returns null on error, which orEmpty turns into an empty JSON
                    // array; entries are sorted by name.
                    plik.listFiles().orEmpty().sortedBy { it.name }.forEach { f ->
                        addJsonObject {
                            put("nazwa", f.name)
                            put("katalog", f.isDirectory)
                            put("rozmiar", f.length())
                        }
                    }
                }.toString(),
            )
            // Only the length is read here; opening the file is deferred to a lambda handed to
            // Odpowiedz.strumien.
            plik.isFile -> Odpowiedz.strumien(plik.length()) { FileInputStream(plik) }
            else -> Odpowiedz.brak()
        }
    }

    companion object {
        private const val TAG = "SymeRo"
        private const val PORT = 8642
        private const val KOD = "kod"
        private const val KANAL = "serwer"

        /**
         * Held in the companion, so it outlives a single service instance; the screen gets only
         * the read-only stanDoPodgladu view.
         */
        private val stan = MutableStateFlow(Stan())
        val stanDoPodgladu: StateFlow<Stan> = stan.asStateFlow()

        /**
         * While the server runs, calling this again keeps the old code, because onStartCommand
         * returns early when gniazdo is set.
         */
        fun wlacz(context: Context, kod: String) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, UslugaSerwera::class.java).putExtra(KOD, kod),
            )
        }

        /**
         * Stopping the service runs onDestroy, which closes the socket and marks the state as
         * stopped.
         */
        fun wylacz(context: Context) {
            context.stopService(Intent(context, UslugaSerwera::class.java))
        }
    }
}
