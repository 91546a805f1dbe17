package pl.symero.siec

import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom

/**
 * Wybór lokalnego adresu urządzenia i kodu parowania.
 */
object Adres {

    /** Najlepszy lokalny adres IPv4. Pusty, gdy urządzenie nie ma żadnego rozsądnego IPv4. */
    fun lokalny(): String {
        var najlepszy = ""
        var najlepszaOcena = 0

        val interfejsy = runCatching {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        }.getOrDefault(emptyList())

        for (iface in interfejsy) {
            if (!runCatching { iface.isUp }.getOrDefault(false)) continue
            // An interface whose loopback flag cannot be read is skipped.
            if (runCatching { iface.isLoopback }.getOrDefault(true)) continue

            val nazwa = iface.name.orEmpty().lowercase()
            // Interfejsy Wi-Fi, hotspotu i Ethernetu zyskują punkt.
            val siecLokalna = nazwa.startsWith("wlan") ||
                nazwa.startsWith("ap") ||
                nazwa.startsWith("swlan") ||
                nazwa.startsWith("eth")

            for (adres in iface.inetAddresses.toList()) {
                if (adres !is Inet4Address || adres.isLoopbackAddress) continue
                var ocena = 0
                if (adres.isSiteLocalAddress) ocena += 2          // prywatna: 10/8, 172.16/12, 192.168/16
                if (siecLokalna) ocena += 1
                // A strict comparison keeps the first address on ties. A score of 0 never wins, so
                // a public address on an unlisted interface yields an empty result. Example:
                // site-local on wlan0 scores 3, site-local elsewhere 2, public on eth0 1.
                if (ocena > najlepszaOcena) {
                    najlepszaOcena = ocena
                    najlepszy = adres.hostAddress.orEmpty()
                }
            }
        }
        return najlepszy
    }

    /** Sześciocyfrowy kod parowania z CSPRNG. */
    fun nowyKod(): String {
        val los = SecureRandom()
        return (1..6).map { los.nextInt(10) }.joinToString("")
    }
}
