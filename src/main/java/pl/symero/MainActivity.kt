package pl.symero

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.symero.model.Wynik
import pl.symero.model.Zlecenie
import pl.symero.sms.RolaSms

/**
 * Ekran telefonu: stan kopiowania i przycisk prośby o rolę domyślnej
 * obsługi SMS. Samą pracę robi [Przywracanie].
 */
class MainActivity : ComponentActivity() {

    private var zlecenie: Zlecenie? = null
    private var stan: StanEkranu by mutableStateOf(StanEkranu.Czekam)

    // Wynik okna z prośbą o rolę SMS-ową: potwierdzone albo anulowane,
    // i tak idziemy dalej.
    private val pytanieORole = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The callback ignores the result code, so both confirming and cancelling the role prompt
        // start the work. A null order means there is nothing to start.
        zlecenie?.let { ruszaj(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Keyed on the activity so the lambda is not rebuilt on every recomposition.
                    // The explicit Unit makes its type () -> Unit.
                    val poprosORole = remember(this@MainActivity) {
                        {
                            pytanieORole.launch(
                                RolaSms.intentPrzejecia(this@MainActivity)
                            )
                            Unit
                        }
                    }
                    Ekran(stan, poprosORole)
                }
            }
        }

        zacznij()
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

        // Only the "wiadomosci" category needs the SMS role, so other orders start at once.
        if (!z.ma("wiadomosci")) {
            ruszaj(z)
            return
        }

        // Shows the working state while waiting for the role, before asking the user.
        stan = StanEkranu.Pracuje(Postep())
        lifecycleScope.launch {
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
        stan = StanEkranu.Pracuje(Postep())

        // Od razu wynik "trwa", żeby komputer widział, że praca ruszyła.
        Kanal.zapiszWynik(this, Wynik(stan = "trwa"))

        Log.i(TAG, "Ruszam z wgrywaniem")
        lifecycleScope.launch {
            val wynik = withContext(Dispatchers.IO) {
                try {
                    Przywracanie(applicationContext).wykonaj(zlecenie) { postep ->
                        stan = StanEkranu.Pracuje(postep)
                    }
                } catch (e: Throwable) {
                    // Every failure, Error included, becomes a "blad" result, so a final result is
                    // still written and the cleanup still runs. When there is no message, the
                    // class name is used.
                    Wynik(stan = "blad", blad = e.message ?: e.javaClass.simpleName)
                }
            }

            Log.i(TAG, "Skończone: ${wynik.stan}, kategorii ${wynik.kategorie.size}")
            Kanal.zapiszWynik(this@MainActivity, wynik)
            // Runs only after the final result has been written.
            withContext(Dispatchers.IO) { Kanal.posprzataj(applicationContext) }

            stan = StanEkranu.Skonczone(wynik)
        }
    }

    private companion object {
        const val TAG = "SymeRo"
    }
}
