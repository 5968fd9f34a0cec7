/*
 * Tests install from a picked file and the handling of the installer's answer. Each install writes
 * a ZIP with the named entries and answers the picker with its file URI. It then waits for "Sent
 * to the installer" and expects exactly one PackageInstaller session. A file left in
 * cacheDir/apk_install beforehand shows whether that directory was removed. The result is
 * delivered through the same PendingIntent the session was committed with, so
 * InstallResultReceiver runs as it does on a device.
 */
package id.web.bongsojoyo.eksporapk

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller.EXTRA_STATUS
import android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE
import android.content.pm.PackageInstaller.STATUS_FAILURE
import android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION
import android.content.pm.PackageInstaller.STATUS_SUCCESS
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import id.web.bongsojoyo.eksporapk.receiver.InstallResultReceiver
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 3 and 4: install from a picked file, and the installer's result. */
@RunWith(AndroidJUnit4::class)
class InstallTest {
    @get:Rule(order = 0)
    val apps = InstalledApps()

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val context = apps.context
    private val leftover = File(context.cacheDir, "apk_install/old.apk")

    private fun pick(file: File) {
        composeRule.onNodeWithText("Install APK from file").performClick()
        composeRule.waitForIdle()
        // The picker is the next activity started for result. It is answered with RESULT_OK and
        // the file as data.
        val request = shadowOf(composeRule.activity).nextStartedActivityForResult
        shadowOf(composeRule.activity)
            .receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Picks a ZIP of the named entries; returns the id of the one session committed. */
    private fun install(vararg entries: String): Int {
        // Each entry holds its own name as bytes. Only the entry names decide between a plain APK
        // and a bundle.
        val file = File(context.cacheDir, "picked.apk")
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(it.toByteArray()) }
        }
        leftover.parentFile!!.mkdirs()
        leftover.writeText("from an earlier run")
        pick(file)
        composeRule.waitForText("Sent to the installer")
        // single() fails if zero or several sessions exist, so a bundle with several APKs must go
        // into one session.
        return context.packageManager.packageInstaller.allSessions.single().sessionId
    }

    /** Reports a status as PackageInstaller does: through the PendingIntent committed with the session. */
    private fun report(sessionId: Int, status: Int, extras: Intent.() -> Unit = {}) {
        val intent = Intent(context, InstallResultReceiver::class.java)
            .setAction("id.web.bongsojoyo.eksporapk.INSTALL_RESULT")
        // With FLAG_NO_CREATE, getBroadcast returns the PendingIntent only if one already exists
        // for this session id as request code and this action. Otherwise it returns null and send
        // fails. FLAG_MUTABLE lets send fill in the status extras.
        val flags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
        PendingIntent.getBroadcast(context, sessionId, intent, flags)
            .send(context, 0, Intent().putExtra(EXTRA_STATUS, status).apply(extras))
        // Idling the main looper delivers the broadcast, so the receiver's toast or activity start
        // happens before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun plainApkIsInstalledAsItIsAndSuccessIsTold() {
        // An APK is a ZIP too; its manifest and dex keep an .apk entry inside from making it a bundle.
        val sessionId = install("AndroidManifest.xml", "classes.dex", "assets/extra.apk")
        assertTrue(leftover.exists())
        report(sessionId, STATUS_SUCCESS)
        assertEquals("App installed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bundleIsUnpackedIntoOneSessionAndTheCopiesRemoved() {
        install("base.apk", "split_config.en.apk")
        // After a bundle is unpacked, the whole apk_install directory, leftover included, must be
        // gone.
        assertFalse(leftover.parentFile!!.exists())
    }

    @Test
    fun failureIsToldWithTheInstallersMessage() {
        report(install("base.apk"), STATUS_FAILURE) {
            putExtra(EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK")
        }
        assertEquals("Install failed: INSTALL_FAILED_INVALID_APK", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pendingUserActionStartsTheConfirmationInANewTask() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        report(install("base.apk"), STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val started = shadowOf(context).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // The receiver's context is not an activity, so the started intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun unreadableFileShowsTheError() {
        // The file is never written, so reading it fails and the view model's failure message must
        // appear.
        pick(File(context.cacheDir, "missing.apk"))
        composeRule.waitForText("Install failed:", substring = true)
    }
}
