/*
 * Shows a dialog offering an app update when AppUpdater is enabled and its check reports one.
 * Remembered Compose state holds the found update, the postponed version, download progress, the
 * downloaded APK and an error message. A lifecycle-bound loop refreshes the check on every resume.
 * The confirm button downloads, then installs or opens the install-permission settings. A non-null
 * progress marks a download as started, and it stays set after success, which blocks dismissal and
 * ties the button's enabled state to the APK.
 */
package com.quadarix.atiende.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.io.File
import kotlinx.coroutines.launch

@Composable
fun UpdatePrompt() {
    if (!AppUpdater.isEnabled()) return

    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    var update by remember { mutableStateOf<AppUpdate?>(null) }
    // Starts at 0. The dialog hides only while the current update's versionCode equals this value
    // and the update is not mandatory.
    var dismissedVersion by remember { mutableIntStateOf(0) }
    var progress by remember { mutableStateOf<Float?>(null) }
    var downloadedApk by remember { mutableStateOf<File?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // On every resume: re-check for updates and retry a pending install
        // (e.g. after returning from the install-permission settings).
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Skips the re-check once a download has started, so a running or finished download
            // keeps the update it belongs to.
            if (progress == null) update = AppUpdater.check()
            // Returning with install permission now granted installs the already downloaded APK
            // without another tap.
            downloadedApk?.let {
                if (AppUpdater.canInstall(context)) AppUpdater.install(context, it)
            }
        }
    }

    // No update, or a null check result, renders nothing.
    val available = update ?: return
    // For example, postponing versionCode 12 hides the dialog until a check reports a different
    // code such as 13. Mandatory updates ignore postponement.
    if (available.versionCode == dismissedVersion && !available.mandatory) return

    AlertDialog(
        onDismissRequest = {
            if (!available.mandatory && progress == null) dismissedVersion = available.versionCode
        },
        title = { Text("Nueva versión ${available.versionName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (available.notes.isNotBlank()) {
                    Text(available.notes, fontSize = 13.sp)
                }
                progress?.let { value ->
                    LinearProgressIndicator(
                        progress = { value },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (downloadedApk != null && !AppUpdater.canInstall(context)) {
                    Text(
                        "Autoriza a Atiende a instalar actualizaciones y regresa a la app.",
                        fontSize = 12.sp,
                    )
                }
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val apk = downloadedApk
                    if (apk != null) {
                        // Once downloaded, the same button retries the install or sends the user
                        // back to the permission settings.
                        if (AppUpdater.canInstall(context)) {
                            AppUpdater.install(context, apk)
                        } else {
                            AppUpdater.openInstallPermissionSettings(context)
                        }
                    } else {
                        // Setting progress before launching disables this button and hides the
                        // dismiss button at once, so a second tap cannot start a parallel
                        // download.
                        error = null
                        progress = 0f
                        scope.launch {
                            try {
                                // The callback writes Compose state, so the indicator redraws as
                                // download reports progress fractions.
                                val file = AppUpdater.download(context, available) { progress = it }
                                downloadedApk = file
                                if (AppUpdater.canInstall(context)) {
                                    AppUpdater.install(context, file)
                                } else {
                                    AppUpdater.openInstallPermissionSettings(context)
                                }
                            } catch (e: Exception) {
                                // Resetting progress re-enables the button as a retry and allows
                                // dismissal again. The fallback text covers exceptions without a
                                // message.
                                error = e.message ?: "No se pudo descargar la actualización."
                                progress = null
                            }
                        }
                    }
                },
                enabled = progress == null || downloadedApk != null,
            ) {
                Text(
                    when {
                        // Checked before progress, because progress keeps its last value after a
                        // successful download.
                        downloadedApk != null -> "Instalar"
                        progress != null -> "Descargando…"
                        else -> "Actualizar"
                    }
                )
            }
        },
        dismissButton = {
            if (!available.mandatory && progress == null) {
                TextButton(
                    onClick = { dismissedVersion = available.versionCode },
                    enabled = true,
                ) { Text("Después") }
            }
        },
    )
}
