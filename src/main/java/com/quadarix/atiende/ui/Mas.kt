/*
 * Renders the settings screen for the signed-in user from AtiendeVM: a profile card, presence
 * chips, an optional company switcher, a biometric unlock switch, a support link, logout and the
 * version text. It reads user, role, company and presence from the view model and sends changes
 * back through vm.presencia, vm.cambiarEmpresa and vm.salir. Local remembered flags only drive the
 * two dialogs and the biometric switch. A biometric change is stored through Biometria only after
 * Biometria.pedir succeeds, and logout turns biometric unlock off before calling vm.salir.
 */
package com.quadarix.atiende.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.BuildConfig

/**
 * Maps the role keys held in vm.rol to the labels shown in the profile card.
 */
private val ROL = mapOf("admin" to "Administrador", "supervisor" to "Supervisor", "agent" to "Agente")

@Composable
fun MasScreen(vm: AtiendeVM) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Nothing is drawn while vm.usuario is null, so the remembered states below are only created
    // once a user exists.
    val u = vm.usuario ?: return
    // Read from Biometria.activa once per composition entry; after that the switch follows this
    // local copy, which changes only in the success callback of Biometria.pedir.
    var biometria by remember { mutableStateOf(Biometria.activa(context)) }
    var showEmpresas by remember { mutableStateOf(false) }
    var confirmSalir by remember { mutableStateOf(false) }
    // Presence comes from the user's prefs key "pres"; a missing or blank value falls back to
    // "on", so the En línea chip is selected.
    val estadoActual = u.prefs.optString("pres", "on").ifBlank { "on" }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Tarjeta de perfil
        Card {
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // The avatar dot colour is derived from the same presence value as the chips.
                Avatar(u.nombre, u.avatar, tam = 56.dp, punto = colorPresencia(estadoActual))
                Column {
                    Text(u.nombre, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    Text(u.correo, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    // Role label and active company name, for example "Supervisor en" followed by
                    // vm.nombreEmpresa.
                    Text("${ROL[vm.rol]} en ${vm.nombreEmpresa}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }
        }

        // Presencia
        Text("Tu estado", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each pair is a presence key and its label. A tap only calls vm.presencia, so the
            // selected chip moves only after the user's prefs reflect the new key.
            listOf("on" to "En línea", "away" to "Ausente", "dnd" to "No molestar").forEach { (v, lab) ->
                FilterChip(selected = estadoActual == v, onClick = { vm.presencia(v) }, label = { Text(lab) })
            }
        }

        // Empresa activa
        if (vm.empresas.size > 1) {
            // Shown only with more than one company; tapping opens the company dialog below.
            ListItem(
                headlineContent = { Text("Cambiar empresa") },
                supportingContent = { Text(vm.nombreEmpresa) },
                leadingContent = { Icon(Icons.Default.Business, null) },
                modifier = Modifier.clickable { showEmpresas = true },
            )
        }

        // Biometría
        if (Biometria.disponible(context)) {
            // Shown only when Biometria.disponible is true. Toggling asks Biometria.pedir with a
            // prompt for the target value. Only the success callback stores the choice and updates
            // biometria, so a failed or cancelled prompt leaves the switch unchanged.
            ListItem(
                headlineContent = { Text("Entrar con huella o rostro") },
                supportingContent = { Text("Desbloquea la app con la biometría del teléfono.") },
                leadingContent = { Icon(Icons.Default.Lock, null) },
                trailingContent = {
                    Switch(checked = biometria, onCheckedChange = {
                        Biometria.pedir(context, if (it) "Activar huella o rostro" else "Desactivar huella o rostro",
                            { Biometria.activar(context, it); biometria = it }, {})
                    })
                },
            )
        }

        // Opens the support page through the platform URI handler.
        ListItem(
            headlineContent = { Text("Axis de Ejemplo Soft") },
            supportingContent = { Text("soporte.example") },
            leadingContent = { Icon(Icons.Default.OpenInNew, null) },
            modifier = Modifier.clickable { uriHandler.openUri("https://soporte.example/app") },
        )
        // Logout only raises the confirmation dialog; the sign-out happens in that dialog.
        ListItem(
            headlineContent = { Text("Cerrar sesión") },
            leadingContent = { Icon(Icons.Default.Logout, null) },
            modifier = Modifier.clickable { confirmSalir = true },
        )
        Text(TEXTO_VERSION, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
    }

    // Lists every company in vm.empresas. Tapping a row switches to it and closes the dialog;
    // "Listo" just closes it.
    if (showEmpresas) AlertDialog(
        onDismissRequest = { showEmpresas = false },
        confirmButton = { TextButton(onClick = { showEmpresas = false }) { Text("Listo") } },
        title = { Text("Empresas") },
        text = {
            Column {
                vm.empresas.forEach { e ->
                    Row(Modifier.fillMaxWidth().clickable { vm.cambiarEmpresa(e.id); showEmpresas = false }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The radio is marked for the company whose id equals vm.empresa. Its
                        // onClick is null so the whole row handles the tap.
                        RadioButton(selected = e.id == vm.empresa, onClick = null)
                        Spacer(Modifier.width(8.dp)); Text(e.nombre)
                    }
                }
            }
        },
    )

    // Confirming clears the flag, then disables biometric unlock, then calls vm.salir, so the next
    // sign-in starts without biometrics.
    if (confirmSalir) AlertDialog(
        onDismissRequest = { confirmSalir = false },
        confirmButton = { TextButton(onClick = { confirmSalir = false; Biometria.activar(context, false); vm.salir() }) { Text("Salir") } },
        dismissButton = { TextButton(onClick = { confirmSalir = false }) { Text("Cancelar") } },
        title = { Text("¿Cerrar sesión?") },
        text = { Text("Tendrás que iniciar sesión de nuevo para recibir mensajes.") },
    )
}

/**
 * Built from BuildConfig.VERSION_NAME, which is fixed at build time.
 */
private const val TEXTO_VERSION = "Atiende ${BuildConfig.VERSION_NAME} · Ejemplo Soft"
