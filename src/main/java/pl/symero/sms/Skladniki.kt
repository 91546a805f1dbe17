package pl.symero.sms

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.IBinder

/*
 * Składniki, które Android wymaga od aplikacji mogącej być domyślną aplikacją SMS.
 * Aplikacja tylko zapisuje przywracane wiadomości — nie odbiera ani nie wysyła,
 * więc składniki nic nie robią.
 */

/** SMS_DELIVER. */
class OdbiorSms : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Unit
}

/** WAP_PUSH_DELIVER. */
class OdbiorMms : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Unit
}

/** RESPOND_VIA_MESSAGE. */
class UslugaOdpowiedzi : Service() {
    override fun onBind(intent: Intent): IBinder? = null
}
