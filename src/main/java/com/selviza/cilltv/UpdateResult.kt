/*
 * Handles the PackageInstaller status broadcast for an app update and records a readable outcome
 * in AppUpdater. Final statuses clear the installing flag. A pending-user-action status either
 * opens the system confirmation prompt or abandons the session when the UI is hidden or playback
 * is active.
 */
package com.selviza.cilltv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

class UpdateResult : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra yields -999, which falls through to the not-installed message.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            AppUpdater.installing = false
            AppUpdater.resultStatus = if (status == PackageInstaller.STATUS_SUCCESS) "Update installed" else "Update was not installed; check again to retry"
            return
        }
        // Asking for confirmation is only done in the foreground while nothing is playing.
        if (!MainActivity.visible || MainActivity.playbackActive) {
            AppUpdater.installing = false
            AppUpdater.resultStatus = "Update deferred until app is idle"
            // Abandon the pending session; failures are ignored.
            val session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
            if (session >= 0) runCatching { context.packageManager.packageInstaller.abandonSession(session) }
            return
        }
        @Suppress("DEPRECATION")
        val prompt = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        if (prompt == null) {
            AppUpdater.installing = false
            AppUpdater.resultStatus = "Android did not supply an installation confirmation"
            return
        }
        // installing stays true here, because the final status arrives in a later broadcast after
        // the user answers.
        AppUpdater.resultStatus = "Confirm update installation in Android"
        context.startActivity(prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
