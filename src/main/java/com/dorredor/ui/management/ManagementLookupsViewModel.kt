/*
 * Drives the lookup settings screen by loading five lookup lists into one state flow and sending
 * edits to the admin repository. Product types, sizes and flavours are read through the catalog
 * repository, and reasons and fares through the admin repository. Every edit goes through mutate,
 * which marks the busy row, runs the call and, on success, reloads only that kind before posting
 * the done message.
 */
package com.dorredor.ui.management

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.DeclineReasonRequest
import com.dorredor.data.repository.AdminRepository
import com.dorredor.data.repository.CatalogRepository
import com.dorredor.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Settings lookups: product types, sizes, flavours, cancel reasons and delivery fares. Every save or
 * delete reloads its own list; busyId marks the row in flight (0 while a new item is created).
 */
class ManagementLookupsViewModel : ViewModel() {
    private val adminRepository: AdminRepository = AppContainer.adminRepository
    private val catalogRepository: CatalogRepository = AppContainer.catalogRepository

    /**
     * Every write uses update, so each coroutine copies the latest state rather than a stale
     * snapshot.
     */
    private val _state = MutableStateFlow(ManagementLookupsUiState())
    val state: StateFlow<ManagementLookupsUiState> = _state.asStateFlow()

    /** Reloads every list; the first failure's message is shown. */
    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            // map is eager, so every kind is loaded one after another before the first non-null
            // text is picked. If sizes and flavours both fail, the one declared earlier in
            // ManagementLookupKind supplies the message.
            val error = ManagementLookupKind.entries.map { load(it) }.firstOrNull { it != null }
            _state.update { it.copy(isLoading = false, error = error) }
        }
    }

    fun openKind(kind: ManagementLookupKind) {
        // This is cleared outside the coroutine so the chosen kind shows at once and text left
        // from the previous kind is gone before the fetch starts.
        _state.update { it.copy(activeKind = kind, error = null, message = null) }
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            val error = load(kind)
            _state.update { it.copy(isLoading = false, error = error) }
        }
    }

    /** Creates (id null) or renames a product type, size or flavour. */
    fun saveName(kind: ManagementLookupKind, id: Long?, name: String) {
        // Trimming first makes a name of only spaces count as empty, so it never reaches the
        // repository.
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            _state.update { it.copy(error = "Enter a name") }
            return
        }
        mutate(kind, id, "${kind.title}: saved") {
            when (kind) {
                // A rename sends back the image URL already held in state, so the image is kept;
                // if the id is not in the loaded list, null is sent.
                ManagementLookupKind.CATEGORIES -> if (id == null) adminRepository.createCategory(trimmed)
                    else adminRepository.updateCategory(id, trimmed, _state.value.categories.firstOrNull { it.id == id }?.imageUrl)
                ManagementLookupKind.SIZES -> if (id == null) adminRepository.createSize(trimmed)
                    else adminRepository.updateSize(id, trimmed)
                ManagementLookupKind.FLAVOURS -> if (id == null) adminRepository.createFlavour(trimmed)
                    else adminRepository.updateFlavour(id, trimmed)
                // These kinds carry more than a name and are saved through saveDeclineReason and
                // saveBracket instead.
                ManagementLookupKind.CANCEL_REASONS, ManagementLookupKind.DELIVERY_FARES ->
                    error("${kind.title} is not a list of names")
            }
        }
    }

    fun saveDeclineReason(id: Long?, label: String, subtitle: String, status: OrderStatus, note: String) {
        if (label.isBlank()) {
            _state.update { it.copy(error = "Enter a label") }
            return
        }
        val request = DeclineReasonRequest(label.trim(), subtitle.trim(), status, note.trim())
        mutate(ManagementLookupKind.CANCEL_REASONS, id, "Reason saved") {
            if (id == null) adminRepository.createDeclineReason(request)
            else adminRepository.updateDeclineReason(id, request)
        }
    }

    /** Distances are in km; all three fields must be numbers. */
    fun saveBracket(id: Long?, startText: String, endText: String, fareText: String) {
        // Each text is parsed as a BigDecimal, so "2.5" gives 2.5, while "2,5" or an empty field
        // gives null and stops the save.
        val start = startText.trim().toBigDecimalOrNull()
        val end = endText.trim().toBigDecimalOrNull()
        val fare = fareText.trim().toBigDecimalOrNull()
        if (start == null || end == null || fare == null) {
            _state.update { it.copy(error = "Enter the distances and the fare as numbers") }
            return
        }
        mutate(ManagementLookupKind.DELIVERY_FARES, id, "Fare saved") {
            if (id == null) adminRepository.createBracket(start, end, fare)
            else adminRepository.updateBracket(id, start, end, fare)
        }
    }

    fun delete(kind: ManagementLookupKind, id: Long) {
        mutate(kind, id, "Deleted") {
            when (kind) {
                ManagementLookupKind.CATEGORIES -> adminRepository.deleteCategory(id)
                ManagementLookupKind.SIZES -> adminRepository.deleteSize(id)
                ManagementLookupKind.FLAVOURS -> adminRepository.deleteFlavour(id)
                ManagementLookupKind.CANCEL_REASONS -> adminRepository.deleteDeclineReason(id)
                ManagementLookupKind.DELIVERY_FARES -> adminRepository.deleteBracket(id)
            }
        }
    }

    private fun mutate(kind: ManagementLookupKind, id: Long?, done: String, call: suspend () -> Result<*>) {
        viewModelScope.launch {
            // id ?: 0L gives a create a busyId of 0. Error and message are cleared so that only
            // this call's outcome shows.
            _state.update { it.copy(busyId = id ?: 0L, error = null, message = null) }
            // A failed call leaves the lists untouched and shows the exception message, which may
            // be null.
            call()
                .onSuccess {
                    // Only the changed kind is reloaded, and its failure text is dropped, so if
                    // the reload fails that list is left empty while the done message still shows.
                    load(kind)
                    _state.update { it.copy(busyId = null, message = done) }
                }
                .onFailure { e -> _state.update { it.copy(busyId = null, error = e.message) } }
        }
    }

    /** Fetches one list into the state; a failed list becomes empty. Returns the failure text. */
    private suspend fun load(kind: ManagementLookupKind): String? {
        // Every branch writes its list whether the call succeeded or not, with getOrDefault
        // turning a failure into an empty list.
        val result: Result<*> = when (kind) {
            ManagementLookupKind.CATEGORIES -> catalogRepository.categories()
                .also { r -> _state.update { it.copy(categories = r.getOrDefault(emptyList())) } }
            ManagementLookupKind.SIZES -> catalogRepository.sizes()
                .also { r -> _state.update { it.copy(sizes = r.getOrDefault(emptyList())) } }
            ManagementLookupKind.FLAVOURS -> catalogRepository.flavours()
                .also { r -> _state.update { it.copy(flavours = r.getOrDefault(emptyList())) } }
            ManagementLookupKind.CANCEL_REASONS -> adminRepository.listDeclineReasons()
                .also { r -> _state.update { it.copy(declineReasons = r.getOrDefault(emptyList())) } }
            ManagementLookupKind.DELIVERY_FARES -> adminRepository.listBrackets()
                .also { r -> _state.update { it.copy(brackets = r.getOrDefault(emptyList())) } }
        }
        // Returns null on success. A failure whose exception has no message also yields null,
        // which refresh and openKind then show as no error.
        return result.exceptionOrNull()?.message
    }
}
