/*
 * Shows the phone-side screen that starts the server, shows the computer the address and code to
 * connect with, and manages the permissions the server needs. Server state comes from
 * UslugaSerwera.stanDoPodgladu and decides whether the start button or the connection details are
 * shown. Ordinary permissions are checked into a map and refreshed after the system permission
 * dialog returns. All-files access is granted in system settings rather than in a dialog, so it is
 * read again each time the screen resumes.
 */
package pl.symero

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pl.symero.siec.Adres
import pl.symero.siec.UslugaSerwera

/**
 * Each pair holds a permission and its label resource. The list order sets both the row order on
 * screen and the order of the array passed to the permission request.
 */
private val ZGODY = listOf(
    Manifest.permission.READ_CONTACTS to R.string.zgoda_kontakty,
    Manifest.permission.READ_SMS to R.string.zgoda_wiadomosci,
    Manifest.permission.READ_CALL_LOG to R.string.zgoda_polaczenia,
    Manifest.permission.READ_CALENDAR to R.string.zgoda_kalendarz,
)

/**
 * Ekran ze strony telefonu: uruchamia serwer i pokazuje komputerowi adres oraz kod. Tu
 * prosi się też o zgody.
 */
@Composable
fun TrybKomputera(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Collected with lifecycle awareness, so updates from the service arrive only while the screen
    // is at least started.
    val stan by UslugaSerwera.stanDoPodgladu.collectAsStateWithLifecycle()
    // Created once for this composition and passed to each start, but the screen shows the code
    // reported in stan.kod.
    val kod = remember { Adres.nowyKod() }
    // Read once when the screen is first composed, then replaced only in the permission launcher's
    // callback.
    var zgody by remember { mutableStateOf(sprawdzZgody(context)) }
    var pelnyDostep by remember { mutableStateOf(maPelnyDostepDoPlikow()) }
    // Dostęp daje się w ustawieniach systemu, więc po powrocie na ekran czyta się go od nowa.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { pelnyDostep = maPelnyDostepDoPlikow() }
    // Read again whenever the running flag flips. An empty result means no usable network, which
    // disables the start button and shows the no-network message.
    val adres = remember(stan.dziala) { Adres.lokalny() }

    val zapytajOZgody = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { zgody = sprawdzZgody(context) }

    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.tryb_pc_tytul), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.tryb_pc_opis))

                if (!stan.dziala) {
                    Button(
                        onClick = { UslugaSerwera.wlacz(context, kod) },
                        enabled = adres.isNotEmpty(),
                    ) { Text(stringResource(R.string.tryb_pc_wlacz)) }
                    if (adres.isEmpty()) {
                        Text(stringResource(R.string.tryb_pc_brak_sieci))
                    }
                } else {
                    Text(stringResource(R.string.tryb_pc_czeka))
                    // Joins the local address with the port reported by the server into the
                    // host:port form the computer must enter.
                    Wiersz(stringResource(R.string.tryb_pc_adres), "$adres:${stan.port}")
                    Wiersz(stringResource(R.string.tryb_pc_kod), stan.kod)
                    OutlinedButton(onClick = { UslugaSerwera.wylacz(context) }) {
                        Text(stringResource(R.string.tryb_pc_wylacz))
                    }
                }

                if (stan.blad.isNotEmpty()) {
                    Text(stan.blad)
                }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.tryb_pc_zgody), style = MaterialTheme.typography.titleMedium)
                for ((uprawnienie, etykieta) in ZGODY) {
                    // A missing key gives null, which counts as not granted, just like false.
                    val jest = zgody[uprawnienie] == true
                    Wiersz(
                        stringResource(etykieta),
                        stringResource(if (jest) R.string.zgoda_jest else R.string.zgoda_brak),
                    )
                }
                // Shown while any of the four permissions is missing. The whole list is requested
                // each time, not just the missing ones.
                if (zgody.values.any { !it }) {
                    Button(onClick = { zapytajOZgody.launch(ZGODY.map { it.first }.toTypedArray()) }) {
                        Text(stringResource(R.string.tryb_pc_daj_zgody))
                    }
                }

                // Pełny dostęp do plików daje się w ustawieniach systemu, nie w oknie zgód.
                Wiersz(
                    stringResource(R.string.tryb_pc_pliki),
                    stringResource(if (pelnyDostep) R.string.zgoda_jest else R.string.zgoda_brak),
                )
                if (!pelnyDostep) {
                    Text(
                        stringResource(R.string.tryb_pc_pliki_opis),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedButton(onClick = {
                        otworzUstawieniaPlikow(context)
                        pelnyDostep = maPelnyDostepDoPlikow()
                    }) { Text(stringResource(R.string.tryb_pc_ustawienia)) }
                }
            }
        }
    }
}

private fun sprawdzZgody(context: Context): Map<String, Boolean> =
    ZGODY.associate { (uprawnienie, _) ->
        uprawnienie to (ContextCompat.checkSelfPermission(context, uprawnienie) ==
            PackageManager.PERMISSION_GRANTED)
    }

/**
 * Below Android 11 this special access does not exist, so it is treated as granted. That also
 * keeps the settings button hidden on those versions.
 */
private fun maPelnyDostepDoPlikow(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
    else true

private fun otworzUstawieniaPlikow(context: Context) {
    // The all-files settings actions need Android 11, so older versions do nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    // The package URI opens this app's own entry. The NEW_TASK flag lets the start work even when
    // the context is not an Activity.
    val intencja = Intent(
        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
        Uri.parse("package:${context.packageName}"),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(intencja) }.onFailure {
        // Gdy ekranu dla tej aplikacji nie da się otworzyć, otwiera się ogólny.
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Puts the label on the left and the value in monospace on the right, with SpaceBetween pushing
 * them to opposite edges so codes and addresses line up and read clearly.
 */
@Composable
private fun Wiersz(etykieta: String, wartosc: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(etykieta)
        Text(wartosc, style = MaterialTheme.typography.titleMedium.copy(fontFamily = FontFamily.Monospace))
    }
}
