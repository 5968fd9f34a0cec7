/*
 * Keeps the screen's state in read-only StateFlows, each backed by a private mutable one, and runs
 * the work in viewModelScope. The app list loads once at creation on the IO dispatcher. Export
 * takes two calls: requestExport remembers an app, then exportAppToUri takes it, clears it and
 * reports progress while ApkEngine copies. If no app is pending, exportAppToUri does nothing.
 * installFromUri only reports whether the file was handed to the installer.
 */
package id.web.bongsojoyo.eksporapk.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.web.bongsojoyo.eksporapk.engine.ApkEngine
import id.web.bongsojoyo.eksporapk.model.AppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val _apps = MutableStateFlow<List<AppInfo>>(emptyList())
    val apps: StateFlow<List<AppInfo>> = _apps.asStateFlow()

    // The app whose export waits for the user to pick where to save it.
    private val _pendingExportApp = MutableStateFlow<AppInfo?>(null)
    val pendingExportApp: StateFlow<AppInfo?> = _pendingExportApp.asStateFlow()

    // Share of the app's size copied so far; null while no export runs.
    private val _exportProgress = MutableStateFlow<Float?>(null)
    val exportProgress: StateFlow<Float?> = _exportProgress.asStateFlow()

    // The outcome of the last export or install.
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    init {
        viewModelScope.launch {
            _apps.value = withContext(Dispatchers.IO) { loadInstalledApps() }
        }
    }

    /**
     * Flag 0 asks for no extra package data. Packages with no applicationInfo are skipped. A
     * missing versionName becomes an empty string, which the row shows as a bare "v". Sorting
     * lowercases labels, so "apps" and "Apps" sort together.
     */
    private fun loadInstalledApps(): List<AppInfo> {
        val packageManager = getApplication<Application>().packageManager
        return packageManager.getInstalledPackages(0).mapNotNull { packageInfo ->
            val info = packageInfo.applicationInfo ?: return@mapNotNull null
            AppInfo(
                appName = info.loadLabel(packageManager).toString(),
                packageName = packageInfo.packageName,
                versionName = packageInfo.versionName.orEmpty(),
                sourceDir = info.sourceDir,
                splitSourceDirs = info.splitSourceDirs,
                size = ApkEngine.calculateAppSize(info.sourceDir, info.splitSourceDirs)
            )
        }.sortedBy { it.appName.lowercase() }
    }

    fun requestExport(app: AppInfo) {
        _pendingExportApp.value = app
    }

    fun clearPendingExport() {
        _pendingExportApp.value = null
    }

    fun exportAppToUri(uri: Uri) {
        val app = _pendingExportApp.value ?: return
        // The pending app is cleared before the copy starts. A second call for the same pick then
        // finds nothing and returns. A new Export can be requested while this copy is still
        // running.
        clearPendingExport()
        _exportProgress.value = 0f
        viewModelScope.launch {
            val result = ApkEngine.exportApp(getApplication(), app, uri) { copied ->
                _exportProgress.value = copied.toFloat() / app.size
            }
            // Progress is set to null before the message is set, so a finished or failed export
            // leaves no bar on screen.
            _exportProgress.value = null
            _message.value = result.fold(
                { "Exported ${app.appName}" },
                { "Export failed: ${it.message}" }
            )
        }
    }

    fun installFromUri(uri: Uri) {
        viewModelScope.launch {
            _message.value = ApkEngine.installFromUri(getApplication(), uri).fold(
                { "Sent to the installer" },
                { "Install failed: ${it.message}" }
            )
        }
    }
}
