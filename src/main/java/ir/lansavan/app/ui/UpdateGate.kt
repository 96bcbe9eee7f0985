/*
 * Shows an update screen for a release JSON object, downloads the APK at its "url" into the app
 * cache with a progress bar, and installs it through PackageInstaller. The composable keeps
 * progress, status and busy as remembered state. The install button first checks the per-app
 * unknown-sources permission, and only once that is granted does it launch a coroutine that
 * downloads and then calls installApk. installApk runs on the IO dispatcher, streams the file into
 * a new session and commits it with a broadcast PendingIntent, so the outcome arrives later at
 * UpdateInstallReceiver rather than as a return value.
 */
package ir.lansavan.app.ui

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.UpdateInstallReceiver
import ir.lansavan.app.str
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Offers [release] in place of the settings: downloads its APK with progress, then hands it to a
 * PackageInstaller session whose result reaches [UpdateInstallReceiver]. A forced release has no
 * "later" and back does not leave it.
 */
@Composable
fun UpdateGate(repository: LansavanRepository, release: JsonObject, forced: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until a progress callback reports a known total, so no bar is drawn before the
    // download starts or when the size is never known.
    var progress by remember { mutableStateOf<Float?>(null) }
    // Null hides the status line; each step of the button flow overwrites it with the latest
    // message.
    var status by remember { mutableStateOf<String?>(null) }
    // Drives the button's loading look for the whole coroutine and is reset after both success and
    // failure.
    var busy by remember { mutableStateOf(false) }
    // Back is always consumed here: for a forced release it does nothing, otherwise it acts like
    // the later button.
    BackHandler { if (!forced) onDismiss() }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        SectionTitle(if (forced) Copy.Settings.update else Copy.Settings.updateOptional)
        MutedText(if (forced) Copy.Settings.updateForced else Copy.Settings.updateOptionalBody)
        // The version line appears only when the release carries a versionName.
        release.str("versionName")?.let { LtrText("${Copy.Settings.version} $it", LansavanColors.muted, 12.sp) }
        progress?.let { p -> LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth()) }
        status?.let { MutedText(it) }
        GoldButton(Copy.Settings.updateInstall, loading = busy) {
            // Without the per-app install permission the system page is opened; the next tap installs.
            if (!context.packageManager.canRequestPackageInstalls()) {
                status = Copy.Settings.updateAllowUnknownSources
                // The package URI opens the unknown-sources page for this app alone rather than
                // the list of all apps.
                context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
                return@GoldButton
            }
            scope.launch {
                busy = true
                status = Copy.Settings.updateDownloading
                runCatching {
                    // A fixed name in cacheDir, so each attempt overwrites the previous download.
                    val apk = File(context.cacheDir, "update.apk")
                    // A missing url throws inside runCatching and ends as the failure status.
                    // Progress is done over total, so 3 MB of 12 MB gives 0.25; a total of zero or
                    // less leaves the bar as it was.
                    repository.downloadApk(release.str("url") ?: error("no url"), apk) { done, total ->
                        if (total > 0) progress = done.toFloat() / total
                    }
                    status = Copy.Settings.updateInstalling
                    // This returns once the session is committed, not when installation ends; the
                    // outcome goes to the receiver.
                    installApk(context, apk)
                }.onFailure { status = Copy.Settings.updateFailed }
                // runCatching has already absorbed any exception, so this line runs on both paths.
                busy = false
            }
        }
        // Only an optional release offers a way out.
        if (!forced) GhostButton(Copy.Settings.updateLater, onClick = onDismiss)
    }
}

/** Writes [apk] into a new PackageInstaller session and commits it; the status goes to UpdateInstallReceiver. */
internal suspend fun installApk(context: Context, apk: File) = withContext(Dispatchers.IO) {
    val installer = context.packageManager.packageInstaller
    // MODE_FULL_INSTALL makes the APK replace the whole package rather than add split parts.
    val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
    // use closes the session after commit has been called.
    installer.openSession(sessionId).use { session ->
        apk.inputStream().use { input ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                input.copyTo(out)
                // fsync flushes the written bytes to storage before the session is committed.
                session.fsync(out)
            }
        }
        // The request code is the session id, so each session gets its own PendingIntent;
        // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
        val status = PendingIntent.getBroadcast(
            context, sessionId, Intent(context, UpdateInstallReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        // commit returns at once; the installer later sends the status, including any
        // user-confirmation step, through the intent sender.
        session.commit(status.intentSender)
    }
}
