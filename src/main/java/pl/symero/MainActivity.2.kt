package pl.symero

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pl.symero.model.Kategorie
import pl.symero.model.WynikKategorii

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

        when (stan) {
            StanEkranu.Czekam -> {
                Karta { Text(stringResource(R.string.czekam)) }
                TrybKomputera()
            }

            StanEkranu.PotrzebnaRola -> Karta {
                Text(stringResource(R.string.rola_tytul), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.rola_opis))
                // This button is the only place the role callback is triggered.
                Button(onClick = naPrzejecieRoli) { Text(stringResource(R.string.rola_przycisk)) }
            }

            is StanEkranu.Pracuje -> Karta {
                Text(stringResource(R.string.trwa), style = MaterialTheme.typography.titleMedium)
                // An empty category means no category is known yet, so no label is shown.
                if (stan.postep.kategoria.isNotEmpty()) {
                    Text(Kategorie.etykieta(stan.postep.kategoria))
                }
                // Progress is shown as a fraction only when the total is known, which also keeps
                // the division from running on zero. For example, 3 of 12 gives 0.25. Otherwise
                // the indicator stays indeterminate.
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
                // Only the exact state "blad" gets the error title. Any other value is shown as
                // finished.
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
    // A null reason means the category was processed, so counts are shown. Any reason code not
    // listed here falls back to a generic failure text.
    val opis = when (wynik.powod) {
        "brak_roli_sms" -> "brak zgody na zapis wiadomości"
        "brak_zgody" -> "brak zgody"
        "brak_pliku" -> "komputer nie przysłał danych"
        "brak_kalendarza" -> "telefon nie ma kalendarza do zapisu"
        null -> buildString {
            append("wgrano ${wynik.wgrane}")
            // Zero counts are left out, so 5 uploaded and 2 skipped reads "wgrano 5, pominięto 2".
            if (wynik.pominiete > 0) append(", pominięto ${wynik.pominiete}")
            if (wynik.bledy > 0) append(", błędów ${wynik.bledy}")
        }
        else -> "nie udało się"
    }
    Text("${Kategorie.etykieta(wynik.kategoria)}: $opis")
}

@Composable
private fun Karta(zawartosc: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            zawartosc()
        }
    }
}
