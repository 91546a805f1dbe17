/*
 * Shows a Compose screen for a restore job and keeps the screen state and the job in the companion
 * object, so a recreated activity shows the same work. onCreate draws Ekran and calls zacznij only
 * when no job is active. zacznij loads the order through Kanal. If the order is missing, it waits;
 * if it needs "wiadomosci", it first waits for the SMS role or asks for it; otherwise it calls
 * ruszaj directly. ruszaj writes a "trwa" result, runs Przywracanie off the main thread while
 * pushing progress into the state, then saves the final result, cleans up and shows the summary.
 */
package pl.symero

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.symero.model.Kategorie
import pl.symero.model.Wynik
import pl.symero.model.WynikKategorii
import pl.symero.model.Zlecenie
import pl.symero.sms.RolaSms

/**
 * Ekran telefonu: stan kopiowania i przycisk prośby o rolę domyślnej
 * obsługi SMS. Samą pracę robi [Przywracanie].
 */
class MainActivity : ComponentActivity() {

    /**
     * Kept so the role dialog's callback can resume the same order; it stays null on a recreated
     * activity whose zacznij was skipped.
     */
    private var zlecenie: Zlecenie? = null
    // Stan jest wspólny dla ekranów procesu: po obrocie nowy ekran pokazuje tę samą pracę.
    private var stan: StanEkranu by stanPracy

    // Wynik okna z prośbą o rolę SMS-ową: potwierdzone albo anulowane,
    // i tak idziemy dalej.
    private val pytanieORole = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // When zlecenie is null, the returning result is simply ignored.
        zlecenie?.let { ruszaj(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Keyed on the activity so the lambda is not rebuilt on every recomposition.
                    val poprosORole = remember(this@MainActivity) {
                        {
                            // The dialog's outcome arrives in pytanieORole, not here.
                            pytanieORole.launch(
                                RolaSms.intentPrzejecia(this@MainActivity)
                            )
                        }
                    }
                    // Reading stan here reads the shared companion state, so any assignment, from
                    // this instance or the background job, recomposes the screen.
                    Ekran(stan, poprosORole)
                }
            }
        }

        // Trwająca praca (np. po obrocie ekranu) nie zaczyna się drugi raz.
        if (praca?.isActive != true) zacznij()
    }

    private fun zacznij() {
        val z = Kanal.wczytajZlecenie(this)
        zlecenie = z

        if (z == null) {
            // Brak zlecenia to nie powód do zamykania — ekran stoi
            // i czeka na zlecenie od komputera.
            Log.i(TAG, "Brak zlecenia w ${Kanal.katalog(this)} — czekam na komputer")
            stan = StanEkranu.Czekam
            return
        }

        Log.i(TAG, "Zlecenie: ${z.kategorie}")

        // Orders without "wiadomosci" skip the role check completely.
        if (!z.ma("wiadomosci")) {
            ruszaj(z)
            return
        }

        // A fresh Postep has wszystkie = 0, so the screen shows an indeterminate bar while the
        // role check suspends.
        stan = StanEkranu.Pracuje(Postep())
        lifecycleScope.launch {
            // The coroutine belongs to lifecycleScope, so if the activity is destroyed during the
            // wait, neither branch runs.
            if (RolaSms.poczekajNaRole(this@MainActivity)) {
                Log.i(TAG, "Mam rolę domyślnej obsługi wiadomości")
                ruszaj(z)
            } else {
                Log.i(TAG, "Brak roli — proszę użytkownika o potwierdzenie")
                stan = StanEkranu.PotrzebnaRola
            }
        }
    }

    private fun ruszaj(zlecenie: Zlecenie) {
        // This resets any earlier progress or summary before a new run.
        stan = StanEkranu.Pracuje(Postep())

        // Od razu wynik "trwa", żeby komputer widział, że praca ruszyła.
        Kanal.zapiszWynik(this, Wynik(stan = "trwa"))

        Log.i(TAG, "Ruszam z wgrywaniem")
        // Praca żyje dłużej niż ekran, więc wynik i sprzątanie nie przepadają przy jego zamknięciu.
        praca = MainScope().launch {
            val wynik = withContext(Dispatchers.IO) {
                try {
                    // Each reported Postep replaces the state, and Ekran redraws its counter and
                    // bar.
                    Przywracanie(applicationContext).wykonaj(zlecenie) { postep ->
                        stan = StanEkranu.Pracuje(postep)
                    }
                } catch (e: Throwable) {
                    // Every Throwable becomes a "blad" result so a final result is still written;
                    // with no message, the class name is used, e.g. "NullPointerException".
                    Wynik(stan = "blad", blad = e.message ?: e.javaClass.simpleName)
                }
            }

            Log.i(TAG, "Skończone: ${wynik.stan}, kategorii ${wynik.kategorie.size}")
            // This is written on the main thread, while the cleanup right after it is moved to IO.
            Kanal.zapiszWynik(applicationContext, wynik)
            withContext(Dispatchers.IO) { Kanal.posprzataj(applicationContext) }

            // The summary appears only after the result is written and the cleanup has finished.
            stan = StanEkranu.Skonczone(wynik)
        }
    }

    private companion object {
        const val TAG = "SymeRo"
        /**
         * It lives as long as the process, not the activity, and starts as Czekam.
         */
        val stanPracy = mutableStateOf<StanEkranu>(StanEkranu.Czekam)
        var praca: Job? = null
    }
}

@Composable
fun Ekran(stan: StanEkranu, naPrzejecieRoli: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.podtytul), style = MaterialTheme.typography.bodyMedium)

        // Each state draws exactly one card; Czekam also adds the computer-mode section.
        when (stan) {
            StanEkranu.Czekam -> {
                Karta { Text(stringResource(R.string.brak_zlecenia)) }
                TrybKomputera()
            }

            StanEkranu.PotrzebnaRola -> Karta {
                Text(stringResource(R.string.rola_tytul), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.rola_opis))
                Button(onClick = naPrzejecieRoli) { Text(stringResource(R.string.rola_przycisk)) }
            }

            is StanEkranu.Pracuje -> Karta {
                Text(stringResource(R.string.trwa), style = MaterialTheme.typography.titleMedium)
                // The category label is hidden while it is empty, as in a fresh Postep.
                if (stan.postep.kategoria.isNotEmpty()) {
                    Text(Kategorie.etykieta(stan.postep.kategoria))
                }
                // A zero total means unknown and gets an indeterminate bar, which also avoids
                // dividing by zero; e.g. 3 of 12 gives progress 0.25.
                if (stan.postep.wszystkie > 0) {
                    Text("${stan.postep.zrobione} z ${stan.postep.wszystkie}")
                    LinearProgressIndicator(
                        progress = { stan.postep.zrobione.toFloat() / stan.postep.wszystkie },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }

            is StanEkranu.Skonczone -> Karta {
                Text(
                    stringResource(if (stan.wynik.stan == "blad") R.string.blad else R.string.gotowe),
                    style = MaterialTheme.typography.titleMedium,
                )
                stan.wynik.kategorie.forEach { Podsumowanie(it) }
                stan.wynik.uwagi.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
                stan.wynik.blad?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                Text(stringResource(R.string.mozna_zamknac), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun Podsumowanie(wynik: WynikKategorii) {
    // Known powod codes map to fixed texts, and any other code reads "nie udało się". Null means
    // the category ran: wgrane 10, pominiete 2, bledy 0 gives "wgrano 10, pominięto 2".
    val opis = when (wynik.powod) {
        "brak_roli_sms" -> "brak zgody na zapis wiadomości"
        "brak_zgody" -> "brak zgody"
        "brak_pliku" -> "komputer nie przysłał danych"
        "brak_kalendarza" -> "telefon nie ma kalendarza do zapisu"
        null -> buildString {
            append("wgrano ${wynik.wgrane}")
            if (wynik.pominiete > 0) append(", pominięto ${wynik.pominiete}")
            if (wynik.bledy > 0) append(", błędów ${wynik.bledy}")
        }
        else -> "nie udało się"
    }
    Text("${Kategorie.etykieta(wynik.kategoria)}: $opis")
}

@Composable
private fun Karta(zawartosc: @Composable () -> Unit) {
    // Every state card shares this full-width card with the same padding and spacing.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            zawartosc()
        }
    }
}
