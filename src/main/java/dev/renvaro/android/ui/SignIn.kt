/*
 * Draws the sign-in screen and passes its two fields to the view model. Email and password sit in
 * saveable local state, and the model's ui state is read only for its busy flag. The button sends
 * the trimmed email and the password as typed to model.login, together with onSignedIn, so the
 * model decides when that callback runs.
 */
package dev.renvaro.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import dev.renvaro.android.AppViewModel
import dev.renvaro.android.R
import dev.renvaro.android.ui.theme.RenvaRoPalette
import dev.renvaro.android.ui.theme.renvaRoGradients

/**
 * E-mail and password sign-in. A failed sign-in leaves the app signed out; its message shows in
 * the app's message dialog.
 */
@Composable
internal fun SignIn(model: AppViewModel, onSignedIn: () -> Unit) {
    // Recomposes on each new ui state from the model; only busy is read here, and it disables the
    // button.
    val ui by model.ui.collectAsState()
    // rememberSaveable keeps the typed text across configuration changes such as rotation; both
    // fields start empty.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // The outer column scrolls, so the fields and button stay reachable on a short screen or with
    // the keyboard open; when everything fits, CenterVertically centers the block.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.renvaRoGradients.background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Image(painter = painterResource(R.drawable.renvaro_logo), contentDescription = null, modifier = Modifier.size(72.dp))
        Text(text = "RenvaRo", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = RenvaRoPalette.canvasText)
        // The card is capped at 420 dp but fills narrower space. For example, a 360 dp wide screen
        // minus 24 dp padding on each side gives a 312 dp card.
        Surface(shape = MaterialTheme.shapes.large, modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(text = "Sign in", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // The Email keyboard type only changes the soft keyboard layout. Nothing here
                // checks the address format.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("Email") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The transformation masks only what is shown; the state holds the real
                // characters, and those are what login receives.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The email must not be blank, but the password only needs to be non-empty. A
                // password of only spaces therefore enables the button, and it is sent untrimmed.
                Button(
                    onClick = { model.login(email.trim(), password, onSignedIn) },
                    enabled = !ui.busy && email.isNotBlank() && password.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Sign in")
                }
            }
        }
    }
}
