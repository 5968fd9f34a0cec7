/*
 * Draws the main screen from three MainViewModel state flows. A button hands file picking to the
 * caller. The progress bar and the message appear only while their values are non-null. A lazy
 * list shows one card per installed app. Export on a card only calls requestExport, which records
 * that app as pending. Each flow change recomposes the screen, so progress updates move the bar.
 */
package id.web.bongsojoyo.eksporapk.ui.screen

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import id.web.bongsojoyo.eksporapk.model.AppInfo
import id.web.bongsojoyo.eksporapk.viewmodel.MainViewModel

@Composable
fun HomeScreen(viewModel: MainViewModel, onPickFile: () -> Unit) {
    val apps by viewModel.apps.collectAsState()
    val progress by viewModel.exportProgress.collectAsState()
    val message by viewModel.message.collectAsState()

    Scaffold { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Button(onClick = onPickFile, modifier = Modifier.fillMaxWidth()) {
                Text("Install APK from file")
            }
            // The lambda lets the bar read progress when it draws. A null value, meaning no export
            // is running, removes the bar rather than showing it at zero.
            progress?.let { LinearProgressIndicator(progress = { it }, Modifier.fillMaxWidth()) }
            message?.let { Text(it) }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Package names key the items, so each row keeps its identity when the list is
                // replaced after loading. The keys must be unique in the list.
                items(apps, key = { it.packageName }) { app ->
                    AppRow(app, onExport = { viewModel.requestExport(app) })
                }
            }
        }
    }
}

@Composable
private fun AppRow(app: AppInfo, onExport: () -> Unit) {
    // size is base plus splits, for example 2000 + 1000 + 500 = 3500 bytes for the test's split
    // app. It is formatted with the current context's locale.
    val size = Formatter.formatFileSize(LocalContext.current, app.size)
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(app.appName, style = MaterialTheme.typography.titleMedium)
                Text(app.packageName, style = MaterialTheme.typography.bodySmall)
                Text("v${app.versionName} · $size", style = MaterialTheme.typography.bodySmall)
                // The label shows only when splitSourceDirs is non-empty. An empty array counts as
                // a single APK, like null.
                if (app.isSplitApk) {
                    Text("Split APK", style = MaterialTheme.typography.labelSmall)
                }
            }
            TextButton(onClick = onExport) { Text("Export") }
        }
    }
}
