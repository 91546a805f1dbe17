package pl.symero.sms

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony
import kotlinx.coroutines.delay

/**
 * Rola domyślnej aplikacji SMS — bez niej Android nie pozwala zapisywać wiadomości.
 */
object RolaSms {

    private const val PROBY = 10
    private const val ODSTEP_MS = 300L

    /** Czy aplikacja jest teraz domyślną aplikacją SMS. */
    fun maRole(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_SMS) == true
        } else {
            Telephony.Sms.getDefaultSmsPackage(context) == context.packageName
        }

    /** Intencja z prośbą do użytkownika o nadanie roli. */
    fun intentPrzejecia(context: Context): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.getSystemService(RoleManager::class.java)!!
                .createRequestRoleIntent(RoleManager.ROLE_SMS)
        } else {
            Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.packageName)
        }

    /**
     * Czeka chwilę na rolę — komputer mógł ją przekazać tuż przed uruchomieniem aplikacji.
     * Zwraca false, gdy roli nadal brak.
     */
    suspend fun poczekajNaRole(context: Context): Boolean {
        repeat(PROBY - 1) {
            if (maRole(context)) return true
            delay(ODSTEP_MS)
        }
        return maRole(context)
    }
}
