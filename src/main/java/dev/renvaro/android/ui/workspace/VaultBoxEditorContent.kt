/*
 * Renders the body of the dialog for creating or renaming a vault box. The mode and current name
 * come from the editor, any error comes from the UI state, and every user action is passed to the
 * WorkspaceStore. Typing goes to updateVaultBoxName. The keyboard Done action and the confirm
 * button both call submitVaultBoxName with the editor's current name, so either path submits the
 * same way. The caller supplies the focusRequester, which is attached to the name field so the
 * caller can move focus there.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import dev.renvaro.android.workspace.VaultBoxEditor
import dev.renvaro.android.workspace.VaultBoxEditorMode
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState

// Card content of the vault box create/rename dialog.
@Composable
internal fun ColumnScope.VaultBoxEditorContent(
    title: String,
    editor: VaultBoxEditor,
    store: WorkspaceStore,
    focusRequester: FocusRequester,
    state: WorkspaceUiState
) {
    // The 12dp spacing separates the title, the hint, the field, the optional error and the
    // buttons, so an error line pushes the buttons down.
    Column(
        modifier = Modifier.padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            title,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        // Only CREATE gets the slot explanation, and every other mode gets the rename hint.
        Text(
            if (editor.mode == VaultBoxEditorMode.CREATE) "Boxes have 30 synchronized slots. You can create as many as you need." else "The new name appears on Android and the RenvaRo website.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The field is controlled, so typed text shows only once the store updates editor.name and
        // this content recomposes.
        OutlinedTextField(
            value = editor.name,
            onValueChange = store::updateVaultBoxName,
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).testTag("vault-box-name-field"),
            label = { Text("Box name") },
            supportingText = { Text("Choose a name you can recognize") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                store.submitVaultBoxName(editor.name)
            }),
            singleLine = true
        )
        // Nothing is drawn while state.error is null.
        state.error?.let { error ->
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Both buttons use weight 1f, so each takes half of the row after the 8dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = store::dismissVaultBoxDialog,
                modifier = Modifier.weight(1f)
            ) {
                Text("Cancel")
            }
            Button(
                onClick = {
                    store.submitVaultBoxName(editor.name)
                },
                modifier = Modifier.weight(1f).testTag("vault-box-save")
            ) {
                // The label follows the same mode check as the hint, so CREATE reads "Create box"
                // and every other mode reads "Save name".
                Text(if (editor.mode == VaultBoxEditorMode.CREATE) "Create box" else "Save name")
            }
        }
    }
}
