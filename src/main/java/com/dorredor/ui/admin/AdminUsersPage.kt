package com.dorredor.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorredor.data.model.Role
import com.dorredor.data.remote.UserAdminDto

/**
 * The staff accounts (or with [clients] the accounts holding no staff role), each with its enabled switch; a tap
 * opens its editor under it. The staff page also has the form for a new staff account.
 */
@Composable
fun AdminUsersPage(state: AdminUiState, viewModel: AdminViewModel, clients: Boolean) {
    var editing by remember { mutableStateOf<Long?>(null) }
    if (!clients) {
        var username by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var phone by remember { mutableStateOf("") }
        var roles by remember { mutableStateOf(emptySet<Role>()) }
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Username") })
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") })
        OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Phone") })
        AdminRoleChips(roles) { roles = it }
        Button(onClick = { viewModel.createUser(username, password, phone.ifBlank { null }, roles) }) {
            Text("Create user")
        }
    }
    state.users.filter { it.staffRoles().isEmpty() == clients }.forEach { user ->
        key(user.id) {
            AdminIconListRow(
                icon = Icons.Filled.Person,
                title = user.username,
                modifier = Modifier.clickable { editing = if (editing == user.id) null else user.id },
                subtitle = user.phone,
                detail = user.staffRoles().joinToString(" · ") { it.staffLabel() },
                trailing = {
                    AdminStatusSwitch(user.enabled, { viewModel.toggleUserEnabled(user.id, it) }, "Enabled", "Disabled")
                },
            )
            if (editing == user.id) AdminUserEditor(user, viewModel, onDone = { editing = null })
        }
    }
}

/** Phone and staff roles of one account (Save), and a new password for it (Reset password). */
@Composable
private fun AdminUserEditor(user: UserAdminDto, viewModel: AdminViewModel, onDone: () -> Unit) {
    var phone by remember { mutableStateOf(user.phone.orEmpty()) }
    var roles by remember { mutableStateOf(user.staffRoles()) }
    var password by remember { mutableStateOf("") }
    OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Phone") })
    AdminRoleChips(roles) { roles = it }
    Button(onClick = {
        // Only the roles are sent when the phone is left as it was.
        if (phone == user.phone.orEmpty()) viewModel.updateStaffRoles(user.id, roles)
        else viewModel.updateStaffUser(user.id, phone.ifBlank { null }, roles)
        onDone()
    }) { Text("Save") }
    OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("New password") })
    Button(onClick = { viewModel.resetUserPassword(user.id, password); onDone() }) { Text("Reset password") }
}

/** A chip for each assignable staff role; a tap adds or removes it. */
@Composable
private fun AdminRoleChips(selected: Set<Role>, onChange: (Set<Role>) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AssignableStaffRoles.forEach { role ->
            FilterChip(
                selected = role in selected,
                onClick = { onChange(if (role in selected) selected - role else selected + role) },
                label = { Text(role.staffLabel()) },
            )
        }
    }
}
