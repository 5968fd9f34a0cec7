/*
 * Turns a PackageInstaller status broadcast into feedback for the user. When the installer needs
 * confirmation, its own activity is started. Success shows a long toast. Every other status shows
 * a failure toast. A broadcast with no status extra counts as STATUS_FAILURE.
 */
package id.web.bongsojoyo.eksporapk.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast
import androidx.core.content.IntentCompat

/**
 * Receives the result of a PackageInstaller session committed by ApkEngine.commitSession.
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The installer asks the user to confirm; its own activity is started for that.
                val confirm = IntentCompat.getParcelableExtra(
                    intent, Intent.EXTRA_INTENT, Intent::class.java
                ) ?: return
                // A receiver has no activity task of its own, so the confirmation activity needs
                // FLAG_ACTIVITY_NEW_TASK to start from this context.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS ->
                Toast.makeText(context, "App installed", Toast.LENGTH_LONG).show()
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Toast.makeText(context, "Install failed: $message", Toast.LENGTH_LONG).show()
            }
        }
    }
}
