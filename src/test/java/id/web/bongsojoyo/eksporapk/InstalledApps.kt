package id.web.bongsojoyo.eksporapk

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Readies the host before MainActivity starts: installs a single-APK app and a split app on files it writes. */
class InstalledApps : ExternalResource() {
    val context: Application = ApplicationProvider.getApplicationContext()
    lateinit var single: File
    lateinit var base: File
    lateinit var splits: List<File>

    override fun before() {
        // AndroidViewModelFactory keeps the first Application it is given in a static field, and
        // Robolectric makes a new one for each test: the factory must take this test's.
        ReflectionHelpers.setStaticField(AndroidViewModelFactory::class.java, "_instance", null)
        // With these sizes the list shows 3000 for the single app and 2000 + 1000 + 500 = 3500 for
        // the split app.
        single = apk("single.apk", 3000)
        base = apk("base.apk", 2000)
        splits = listOf(apk("split_config.en.apk", 1000), apk("split_config.arm64.apk", 500))
        install("com.example.single", "Single App", "1.0", single, null)
        // ExportTest expects the zip entries in this split order.
        install("com.example.split", "Split App", "2.5", base, splits.map { it.path }.toTypedArray())
    }

    /**
     * Each byte depends on its position and on the name's length, so files of equal size still
     * differ and a mixed-up copy fails a byte comparison.
     */
    private fun apk(name: String, size: Int) = File(context.filesDir, name).apply {
        writeBytes(ByteArray(size) { (it * 7 + name.length).toByte() })
    }

    private fun install(pkg: String, label: String, version: String, apk: File, splitDirs: Array<String>?) {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = version
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                // loadLabel returns nonLocalizedLabel when it is set, so this is the name the list
                // shows.
                nonLocalizedLabel = label
                sourceDir = apk.path
                splitSourceDirs = splitDirs
            }
        })
    }
}

/**
 * Waits up to five seconds for a node with the text; substring lets a partial text match.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(5000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
