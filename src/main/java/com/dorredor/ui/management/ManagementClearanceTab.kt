/*
 * Shows a clock book of kitchen and delivery staff with their duty status, and lets a manager log
 * each person in or out. ManagementClearanceTab collects the view model's state. A tap on a row
 * opens one of two dialogs, chosen by that row's dutyStatus, and each dialog's action is forwarded
 * to viewModel.logIn or viewModel.logOut. Two local target variables hold the row whose dialog is
 * open. They are cleared when the view model publishes a feedback message, and while isSubmitting
 * is true every dismissal path is blocked. Row labels and colors come from dutyStatus and, for
 * LOGGED_OUT rows, from the logoutOutcome string.
 */
package com.dorredor.ui.management

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.data.remote.ClockBookRowDto
import com.dorredor.ui.auth.AuthPrimaryButton
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddBorder
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddSuccess
import com.dorredor.ui.theme.PddSurface
import com.dorredor.ui.theme.PddSurfaceElevated
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextSecondary
import com.dorredor.ui.theme.PddWarning

/**
 * Pairs of the outcome value sent to logOut and the chip text shown for it. List order sets the
 * chip order in the log-out dialog, and "IN_SERVICE" is also the dialog's fallback selection.
 */
private val logoutOutcomes = listOf("IN_SERVICE" to "In service", "SUSPENDED" to "Suspended", "STOPPED" to "Stopped")

/**
 * With showHeader false, the title and instruction text are omitted and the summary row, messages
 * and list are still drawn. The default argument obtains the view model through viewModel().
 */
@Composable
fun ManagementClearanceTab(
    viewModel: ManagementClearanceViewModel = viewModel(),
    showHeader: Boolean = true
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // A row click sets only one of these two targets, and a non-null target is what shows its
    // dialog. remember keeps them across recompositions but not after this composable leaves the
    // composition.
    var logInTarget by remember { mutableStateOf<ClockBookRowDto?>(null) }
    var logOutTarget by remember { mutableStateOf<ClockBookRowDto?>(null) }

    // Keyed on feedback, so the effect runs again whenever the message changes. Any non-null
    // message closes whichever dialog is open, which is how a finished submit dismisses it.
    LaunchedEffect(state.feedback) {
        if (state.feedback != null) {
            logInTarget = null
            logOutTarget = null
        }
    }

    // After confirm, the target stays set, so the dialog remains open with its spinner until
    // feedback arrives and the effect above clears it.
    logInTarget?.let { row ->
        LogInConfirmDialog(
            row = row,
            isSaving = state.isSubmitting,
            onDismiss = {
                if (!state.isSubmitting) {
                    // Dismissing resets both the target and the feedback message, so the next
                    // dialog starts without a leftover message.
                    logInTarget = null
                    viewModel.clearFeedback()
                }
            },
            onConfirm = { viewModel.logIn(row.staffId, row.role) }
        )
    }

    // onSave passes the outcome and notes exactly as they stand in the dialog, together with the
    // row's staffId and role.
    logOutTarget?.let { row ->
        LogOutDialog(
            row = row,
            isSaving = state.isSubmitting,
            onDismiss = {
                if (!state.isSubmitting) {
                    logOutTarget = null
                    viewModel.clearFeedback()
                }
            },
            onSave = { outcome, notes -> viewModel.logOut(row.staffId, row.role, outcome, notes) }
        )
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        if (showHeader) {
            Text("Clock Book", color = PddText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "Tap a staff member to log them in or out. Kitchen and delivery staff need to be logged in before they can use their work screens.",
                modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
                color = PddTextSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = todayClearanceLabel(),
                color = PddText,
                fontWeight = FontWeight.SemiBold
            )
            IconButton(onClick = viewModel::refresh) {
                Icon(Icons.Default.Refresh, null)
            }
        }

        // Only rows whose dutyStatus is exactly "ON_DUTY" are counted. For example, 3 such rows
        // out of 8 gives "3/8 staff currently on duty", and the line is hidden when there are no
        // rows.
        val onDutyCount = state.rows.count { it.dutyStatus == "ON_DUTY" }
        if (state.rows.isNotEmpty()) {
            Text(
                "$onDutyCount/${state.rows.size} staff currently on duty",
                modifier = Modifier.padding(bottom = 8.dp),
                color = PddTextSecondary,
                fontWeight = FontWeight.Medium
            )
        }
        // Error and feedback are independent fields, so both lines can appear at once.
        state.error?.let { Text(it, modifier = Modifier.padding(bottom = 8.dp), color = PddError) }
        state.feedback?.let { Text(it, modifier = Modifier.padding(bottom = 8.dp), color = PddSuccess) }

        // The spinner replaces the list only when nothing is loaded yet. During a refresh with
        // existing rows, the old list stays visible.
        if (state.isLoading && state.rows.isEmpty()) {
            CenteredProgress()
        } else if (state.rows.isEmpty()) {
            Text("No kitchen or delivery staff found.", color = PddTextSecondary)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The key joins staffId and role, so one staff id listed under two roles gives two
                // distinct items. LazyColumn requires keys to be unique, so each staffId-role pair
                // may appear only once. Only ON_DUTY rows open the log-out dialog. OFF_DUTY,
                // LOGGED_OUT and any other status open the log-in dialog.
                items(state.rows, key = { "${it.staffId}-${it.role}" }) { row ->
                    ClearanceStaffRow(
                        row = row,
                        onClick = {
                            if (row.dutyStatus == "ON_DUTY") logOutTarget = row else logInTarget = row
                        }
                    )
                }
            }
        }
    }
}

/**
 * Puts the loading indicator at the top of the content area, centered horizontally, with 24dp of
 * padding.
 */
@Composable
private fun CenteredProgress() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        CircularProgressIndicator(color = PddAuthPrimary)
    }
}

@Composable
private fun ClearanceStaffRow(row: ClockBookRowDto, onClick: () -> Unit) {
    val statusColor = dutyStatusColor(row)
    val statusLabel = rowStatusLabel(row)

    // clip comes before background and clickable, so both the fill and the touch ripple follow the
    // rounded corners. padding comes after clickable, so the padded area is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(PddSurfaceElevated)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the icon and name the remaining width, which pushes the status text to
        // the right edge.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(Icons.Default.People, contentDescription = null,
                tint = PddTextSecondary)

            Spacer(Modifier.width(16.dp))

            Column {
                Text(row.username, color = PddText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(roleStaffLabel(row.role), color = PddTextSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }

        Text(
            statusLabel,
            color = statusColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * confirmButton is left empty, and the Log in and Cancel buttons are placed inside the text slot
 * so they stack at full width.
 */
@Composable
private fun LogInConfirmDialog(
    row: ClockBookRowDto,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Tapping outside or pressing back is ignored while saving, on top of the same check in the
    // parent's onDismiss.
    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        confirmButton = {},
        title = { Text("Log in ${row.username}", color = PddText) },
        text = {
            Column {
                Text(
                    "${roleStaffLabel(row.role)} · ${todayClearanceLabel()}",
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = PddTextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                AuthPrimaryButton(
                    text = if (isSaving) "Logging in…" else "Log in",
                    onClick = onConfirm,
                    enabled = !isSaving,
                    isLoading = isSaving,
                    fullWidth = true
                )
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSaving
                ) {
                    Text("Cancel", color = PddTextSecondary, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    )
}

/**
 * Lets the manager pick one end-of-shift outcome and type notes, then hands both to onSave.
 */
@Composable
private fun LogOutDialog(
    row: ClockBookRowDto,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit
) {
    // Keyed on row, so opening the dialog for a row that is not equal to the previous one resets
    // the selection to that row's stored outcome. A null stored outcome starts as "IN_SERVICE".
    var selectedOutcome by remember(row) { mutableStateOf(row.logoutOutcome ?: "IN_SERVICE") }
    // Notes are prefilled from the row and start empty when the row has none.
    var notes by remember(row) { mutableStateOf(row.notes ?: "") }

    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        confirmButton = {},
        title = { Text("Log out ${row.username}", color = PddText) },
        text = {
            Column {
                Text(
                    "End-of-shift outcome",
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = PddTextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                // selectedOutcome holds one value, so at most one chip is selected. If the stored
                // outcome is not one of the three values, no chip appears selected until one is
                // tapped.
                logoutOutcomes.forEach { (value, label) ->
                    ManagementFilterChip(
                        selected = selectedOutcome == value,
                        onClick = { selectedOutcome = value },
                        label = { Text(label) },
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        enabled = !isSaving
                    )
                }
                Spacer(Modifier.height(8.dp))
                // The field shows between 2 and 4 lines, and editing is disabled during a save.
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSaving,
                    label = { Text("Notes") },
                    maxLines = 4,
                    minLines = 2,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = PddText,
                        unfocusedTextColor = PddText,
                        focusedContainerColor = PddSurface,
                        unfocusedContainerColor = PddSurface,
                        focusedBorderColor = PddAuthPrimary,
                        unfocusedBorderColor = PddBorder
                    )
                )
                Spacer(Modifier.height(8.dp))
                // Sends the current selection and the notes text as typed, without trimming.
                AuthPrimaryButton(
                    text = if (isSaving) "Logging out…" else "Log out",
                    onClick = { onSave(selectedOutcome, notes) },
                    enabled = !isSaving,
                    isLoading = isSaving,
                    fullWidth = true
                )
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSaving
                ) {
                    Text("Cancel", color = PddTextSecondary, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    )
}

/**
 * Gives the text on a row's right side. LOGGED_OUT rows show their outcome label, so a LOGGED_OUT
 * row with "SUSPENDED" shows clearanceOutcomeLabel("SUSPENDED") followed by " · tap to log in".
 * Any other status falls through to dutyStatusLabel.
 */
private fun rowStatusLabel(row: ClockBookRowDto): String {
    return when (row.dutyStatus) {
        "ON_DUTY" -> "On duty · tap to log out"
        "OFF_DUTY" -> "Off duty · tap to log in"
        "LOGGED_OUT" -> "${clearanceOutcomeLabel(row.logoutOutcome)} · tap to log in"
        else -> dutyStatusLabel(row.dutyStatus)
    }
}

/**
 * Follows the same branches as rowStatusLabel, so a row's text and color are picked by the same
 * status. LOGGED_OUT rows take their color from the outcome.
 */
@Composable
private fun dutyStatusColor(row: ClockBookRowDto): Color = when (row.dutyStatus) {
    "ON_DUTY" -> PddSuccess
    "OFF_DUTY" -> PddWarning
    "LOGGED_OUT" -> clearanceOutcomeColor(row.logoutOutcome)
    else -> PddTextSecondary
}

/**
 * A null or unrecognized outcome falls back to the secondary text color.
 */
@Composable
private fun clearanceOutcomeColor(outcome: String?): Color = when (outcome) {
    "IN_SERVICE" -> PddSuccess
    "SUSPENDED" -> PddWarning
    "STOPPED" -> PddError
    else -> PddTextSecondary
}
