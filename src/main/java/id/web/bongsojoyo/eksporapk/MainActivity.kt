/*
 * Hosts the Compose UI and connects it to two system pickers. When the view model's
 * pendingExportApp becomes non-null, an effect keyed on it opens a create-document picker with a
 * generated file name. The chosen Uri goes to exportAppToUri, while cancelling or failing to open
 * the picker clears the pending state. HomeScreen's onPickFile opens a content picker whose result
 * goes to installFromUri.
 */
package id.web.bongsojoyo.eksporapk

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import id.web.bongsojoyo.eksporapk.engine.ApkEngine
import id.web.bongsojoyo.eksporapk.ui.screen.HomeScreen
import id.web.bongsojoyo.eksporapk.ui.theme.EksporAPKTheme
import id.web.bongsojoyo.eksporapk.viewmodel.MainViewModel

class MainActivity : ComponentActivity() {

    /**
     * viewModels() ties the view model to this activity, so pending state survives configuration
     * changes.
     */
    private val viewModel: MainViewModel by viewModels()

    // Launcher: pilih lokasi untuk save APK hasil salin (CreateDocument)
    private val createDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { uri: Uri? ->
        if (uri != null) {
            viewModel.exportAppToUri(uri)
        } else {
            // Clearing on cancel changes the effect key; left set, requesting the same app again
            // would not reopen the picker.
            viewModel.clearPendingExport()
        }
    }

    // Launcher: pilih file untuk diinstal (GetContent)
    private val pickFileLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // A cancelled install pick is ignored, since no pending state exists for installs.
            viewModel.installFromUri(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            EksporAPKTheme {
                Surface(modifier = Modifier.fillMaxSize()) {

                    // Observe pendingExportApp dari ViewModel
                    val pendingExport by viewModel.pendingExportApp.collectAsState()

                    // Saat ada pending export, buka system file picker untuk pilih lokasi save
                    LaunchedEffect(pendingExport) {
                        // Copied into a local val so the null check smart-casts; a delegated
                        // property cannot be smart-cast.
                        val appInfo = pendingExport
                        if (appInfo != null) {
                            val defaultFileName = ApkEngine.generateExportFileName(appInfo)
                            try {
                                // The generated name is only the suggested title; the user may
                                // change it in the picker.
                                createDocumentLauncher.launch(defaultFileName)
                            } catch (e: Exception) {
                                // Gagal membuka picker — bersihkan state
                                viewModel.clearPendingExport()
                            }
                        }
                    }

                    HomeScreen(
                        viewModel = viewModel,
                        onPickFile = { pickFileLauncher.launch("*/*") }
                    )
                }
            }
        }
    }
}
