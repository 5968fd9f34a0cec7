/*
 * Drives export through the UI under Robolectric. A click on a row's Export button must start an
 * activity for result. The test answers that request itself, with RESULT_OK and a file URI or with
 * a cancel. The written file is then compared byte for byte with the installed APK files.
 */
package id.web.bongsojoyo.eksporapk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult

/** Job 2: Export on a row, the save dialog, and the file written. */
@RunWith(AndroidJUnit4::class)
class ExportTest {
    @get:Rule(order = 0)
    val apps = InstalledApps()

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val out = File(apps.context.cacheDir, "out.apk")

    /**
     * Every row has an Export button, so the button is found through a sibling holding the app's
     * name. Returns null when no activity for result was started.
     */
    private fun export(appName: String): IntentForResult? {
        composeRule.waitForText(appName)
        composeRule.onNode(hasText("Export") and hasAnySibling(hasText(appName))).performClick()
        composeRule.waitForIdle()
        return shadowOf(composeRule.activity).nextStartedActivityForResult
    }

    /**
     * A null uri is answered as RESULT_CANCELED with no data intent, as when the user dismisses
     * the save dialog.
     */
    private fun save(request: IntentForResult?, uri: Uri?) {
        val result = if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        shadowOf(composeRule.activity).receiveResult(request!!.intent, result, uri?.let { Intent().setData(it) })
    }

    @Test
    fun exportsSingleApkAsItIs() {
        val request = export("Single App")
        // "Single App" at version 1.0 must give the suggested file name Single_App_v1.0.apk, with
        // the space replaced by an underscore.
        assertEquals("Single_App_v1.0.apk", request!!.intent.getStringExtra(Intent.EXTRA_TITLE))
        save(request, Uri.fromFile(out))
        composeRule.waitForText("Exported Single App")
        assertArrayEquals(apps.single.readBytes(), out.readBytes())
    }

    @Test
    fun exportsSplitAppAsZipOfBaseThenSplits() {
        save(export("Split App"), Uri.fromFile(out))
        composeRule.waitForText("Exported Split App")
        val entries = ZipInputStream(out.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.map { it.name to zip.readBytes().toList() }.toList()
        }
        val sources = listOf(apps.base) + apps.splits
        assertEquals(listOf("base.apk") + apps.splits.map { it.name }, entries.map { it.first })
        assertEquals(sources.map { it.readBytes().toList() }, entries.map { it.second })
    }

    @Test
    fun cancelWritesNothingAndExportOpensTheDialogAgain() {
        save(export("Single App"), null)
        assertFalse(out.exists())
        // A second click must start a new save request, so cancelling must not leave the screen
        // stuck.
        assertNotNull(export("Single App"))
    }

    @Test
    fun failedExportShowsTheErrorAndNoProgress() {
        // The target lies under out.apk, which doesn't exist as a directory, so opening it for
        // writing fails.
        save(export("Single App"), Uri.fromFile(File(out, "missing/out.apk")))
        composeRule.waitForText("Export failed:", substring = true)
        // No node carries progress range info, so no progress bar is left after the failure.
        composeRule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .assertCountEquals(0)
    }
}
