/*
 * Backs an admin screen with a single AdminUiState flow covering products, lookup lists
 * (categories, sizes, flavours), fare brackets, users and shop open state. Each action launches a
 * coroutine in viewModelScope and calls a repository that returns a Kotlin Result. On success,
 * most actions call refreshAll to reload every list and may set a notice message; on failure they
 * copy the exception message into error. The shop actions instead write the returned open flag
 * straight into state. Creating the view model starts the first full load.
 */
package com.dorredor.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dorredor.data.model.Role
import com.dorredor.data.remote.ProductRequest
import com.dorredor.di.AppContainer

import java.math.BigDecimal

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AdminViewModel : ViewModel() {

    /**
     * Repositories come from AppContainer once, at construction, and every action below goes
     * through these three.
     */
    private val adminRepository = AppContainer.adminRepository
    private val catalogRepository = AppContainer.catalogRepository
    private val shopRepository = AppContainer.shopRepository

    /**
     * The only mutable state; the UI observes the read-only state view, and every change goes
     * through update with copy so fields an action does not touch are kept.
     */
    private val _state = MutableStateFlow(AdminUiState())
    val state: StateFlow<AdminUiState> = _state.asStateFlow()

    init {
        refreshAll()
    }

    fun selectTab(tab: AdminTab) {
        // Switching tabs clears both banners, whereas backToHub leaves any error or notice in
        // place.
        _state.update { it.copy(tab = tab, error = null, notice = null) }
    }

    fun backToHub() {
        _state.update { it.copy(tab = null) }
    }

    fun refreshAll() {
        // The fetches run one after another in this coroutine, and the lists appear in one update
        // at the end; overlapping calls each write their own snapshot, so the one that finishes
        // last decides what is shown.
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            // A failed fetch becomes an empty list through getOrNull and orEmpty, so failures here
            // never set error and only show up as blank lists.
            val products = adminRepository.products().getOrNull().orEmpty()
            val categories = catalogRepository.categories().getOrNull().orEmpty()
            val sizes = catalogRepository.sizes().getOrNull().orEmpty()
            val flavours = catalogRepository.flavours().getOrNull().orEmpty()
            val brackets = adminRepository.listBrackets().getOrNull().orEmpty()
            val users = adminRepository.listUsers().getOrNull().orEmpty()
            // If the status call fails, shop is null and shopOpen falls back to false.
            val shop = shopRepository.status().getOrNull()
            _state.update {
                it.copy(
                    loading = false,
                    products = products,
                    categories = categories,
                    sizes = sizes,
                    flavours = flavours,
                    brackets = brackets,
                    users = users,
                    shopOpen = shop?.open ?: false
                )
            }
        }
    }

    fun createLookup(type: String, name: String) {
        viewModelScope.launch {
            // Any type other than these three returns early and leaves state unchanged, with no
            // error shown.
            val result = when (type) {
                "flavour" -> adminRepository.createFlavour(name)
                "size" -> adminRepository.createSize(name)
                "category" -> adminRepository.createCategory(name)
                else -> return@launch
            }
            if (result.isSuccess) {
                refreshAll()
            }
            result.exceptionOrNull()?.let { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun createProduct(categoryId: Long, sizeId: Long, flavourId: Long, description: String) {
        viewModelScope.launch {
            val result = adminRepository.createProduct(
                ProductRequest(categoryId, sizeId, flavourId, description)
            )
            result.onSuccess {
                // refreshAll launches its own coroutine, so the notice below is set right away;
                // the refresh later copies state and keeps that notice.
                refreshAll()
                _state.update { it.copy(notice = "Product created — set a price below") }
            }
            result.exceptionOrNull()?.let { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun setProductPrice(productId: Long, price: BigDecimal) {
        viewModelScope.launch {
            adminRepository.setPrice(productId, price).onSuccess {
                refreshAll()
                _state.update { it.copy(notice = "Price updated") }
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun toggleProductAvailability(productId: Long, available: Boolean) {
        viewModelScope.launch {
            adminRepository.setAvailability(productId, available).onSuccess {
                refreshAll()
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun createBracket(start: BigDecimal, end: BigDecimal, fare: BigDecimal) {
        viewModelScope.launch {
            // start, end and fare are passed through as given; any check on their range happens in
            // the repository or beyond.
            adminRepository.createBracket(start, end, fare).onSuccess {
                refreshAll()
                // Unlike the other actions, a successful save here also clears an earlier error,
                // and a failure clears the notice.
                _state.update { it.copy(error = null, notice = "Fare row saved") }
            }.onFailure { e ->
                _state.update { it.copy(error = e.message, notice = null) }
            }
        }
    }

    fun deleteBracket(id: Long) {
        viewModelScope.launch {
            adminRepository.deleteBracket(id).onSuccess {
                refreshAll()
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun createUser(username: String, password: String, phone: String?, roles: Set<Role>) {
        viewModelScope.launch {
            adminRepository.createUser(
                username,
                password,
                phone,
                staffRolesForApi(roles)
            ).onSuccess {
                refreshAll()
                _state.update { it.copy(notice = "User created") }
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun toggleUserEnabled(userId: Long, enabled: Boolean) {
        viewModelScope.launch {
            adminRepository.setUserEnabled(userId, enabled).onSuccess {
                refreshAll()
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun updateStaffUser(userId: Long, phone: String?, roles: Set<Role>) {
        viewModelScope.launch {
            // Roles are only sent once the phone update went through
            adminRepository.updateUserPhone(userId, phone).onFailure { e ->
                _state.update { it.copy(error = e.message) }
                return@launch
            }
            // Reached only after the phone update succeeded. If this call fails, the new phone
            // number is already stored but no refresh runs, so the user list keeps the old values
            // until the next reload.
            adminRepository.updateUserRoles(userId, staffRolesForApi(roles))
                .onSuccess {
                    refreshAll()
                    _state.update { it.copy(notice = "Account updated") }
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.message) }
                }
        }
    }

    fun updateStaffRoles(userId: Long, staffRoles: Set<Role>) {
        viewModelScope.launch {
            adminRepository.updateUserRoles(userId, staffRolesForApi(staffRoles))
                .onSuccess { refreshAll() }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    fun resetUserPassword(userId: Long, password: String) {
        viewModelScope.launch {
            adminRepository.resetUserPassword(userId, password).onSuccess {
                refreshAll()
                _state.update { it.copy(notice = "Password reset") }
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun openShop() {
        viewModelScope.launch {
            // shopOpen comes from the status the server returns, not from assuming the call
            // worked, and no full refresh follows.
            shopRepository.open().onSuccess { status ->
                _state.update { it.copy(shopOpen = status.open, notice = null) }
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun closeShop() {
        viewModelScope.launch {
            // Mirrors openShop; a failure leaves shopOpen as it was and only sets error.
            shopRepository.close().onSuccess { status ->
                _state.update { it.copy(shopOpen = status.open, notice = null) }
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }
}
