/*
 * Builds server responses that carry a status, a content type and a byte length, plus a writer
 * that runs later against the output stream. Text and JSON are encoded as UTF-8 first, so the
 * length counts bytes. strumien opens its source only when writing, copies it in 64 KiB chunks and
 * closes it afterwards.
 */
package pl.symero.siec

import java.io.InputStream
import java.io.OutputStream

/**
 * Jedna odpowiedź serwera. Treść jest leniwa — zapisywana bezpośrednio do strumienia wyjściowego,
 * żeby duży plik nie musiał być trzymany w pamięci przed wysłaniem.
 */
class Odpowiedz(
    val status: Int,
    val typ: String,
    val dlugosc: Long,
    val pisz: (OutputStream) -> Unit
) {
    companion object {
        fun tekst(status: Int, tresc: String): Odpowiedz {
            val bajty = tresc.toByteArray(Charsets.UTF_8)
            // The length is the byte count, so "zł" gives 3, not 2.
            return Odpowiedz(status, "text/plain; charset=utf-8", bajty.size.toLong()) { it.write(bajty) }
        }

        fun json(tresc: String): Odpowiedz {
            val bajty = tresc.toByteArray(Charsets.UTF_8)
            return Odpowiedz(200, "application/json; charset=utf-8", bajty.size.toLong()) { it.write(bajty) }
        }

        fun bajty(dane: ByteArray, typ: String = "application/octet-stream"): Odpowiedz =
            Odpowiedz(200, typ, dane.size.toLong()) { it.write(dane) }

        /**
         * dlugosc is taken as given and is not checked against what the source yields.
         */
        fun strumien(dlugosc: Long, zrodlo: () -> InputStream): Odpowiedz =
            Odpowiedz(200, "application/octet-stream", dlugosc) { out ->
                zrodlo().use { wejscie ->
                    val bufor = ByteArray(65536)
                    while (true) {
                        val ile = wejscie.read(bufor)
                        // -1 marks end of stream, and a zero-byte read also stops copying.
                        if (ile <= 0) break
                        out.write(bufor, 0, ile)
                    }
                }
            }

        fun brak(): Odpowiedz = tekst(404, "Nie ma takiego zasobu")
    }
}
