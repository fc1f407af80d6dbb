/*
 * Wraps each management call on PddApi in runCatching, so an exception thrown by the call comes
 * back as a failed Result, and every result then goes through mapError. Apart from the shared api
 * reference, no method keeps state, and the methods can be called in any order. Free-text inputs
 * for sales, expenses and adjustments are trimmed, and blank values are sent as null.
 */
package com.dorredor.data.repository

import com.dorredor.data.remote.AccountAdjustmentDto
import com.dorredor.data.remote.AccountingExpenseDto
import com.dorredor.data.remote.AccountingReportDto
import com.dorredor.data.remote.AccountingSaleDto
import com.dorredor.data.remote.AssignVehicleRequest
import com.dorredor.data.remote.BikerLocationDto
import com.dorredor.data.remote.ClearBikerBatchRequest
import com.dorredor.data.remote.ClockBookRowDto
import com.dorredor.data.remote.CreateAccountAdjustmentRequest
import com.dorredor.data.remote.CreateExpenseRequest
import com.dorredor.data.remote.CreateManualSaleRequest
import com.dorredor.data.remote.CreateVehicleRequest
import com.dorredor.data.remote.DeliveryStaffDto
import com.dorredor.data.remote.ExpenseTypeDto
import com.dorredor.data.remote.KitchenActivitiesDto
import com.dorredor.data.remote.ManagementDashboardDto
import com.dorredor.data.remote.ManagementUnclearedBikerDto
import com.dorredor.data.remote.ManagementVehicleDto
import com.dorredor.data.remote.OrderReviewSummaryDto
import com.dorredor.data.remote.PddApi
import com.dorredor.data.remote.StaffLogInRequest
import com.dorredor.data.remote.StaffLogOutRequest
import com.dorredor.data.remote.VehicleLocationDto

import java.math.BigDecimal

/**
 * Holds only the api reference. Every method is suspend and returns a Result, so callers check for
 * success or failure instead of catching exceptions.
 */
class ManagementRepository(
    private val api: PddApi,
) {
    suspend fun dashboard(): Result<ManagementDashboardDto> = runCatching { api.managementDashboard() }.mapError()
    suspend fun kitchenActivities(): Result<KitchenActivitiesDto> =
        runCatching { api.kitchenActivities() }.mapError()

    /**
     * The limit, 20 unless the caller gives one, goes unchanged to managementReviews, and this
     * code does no range check.
     */
    suspend fun recentReviews(limit: Int = 20): Result<List<OrderReviewSummaryDto>> =
        runCatching { api.managementReviews(limit) }.mapError()

    suspend fun listClockBook(): Result<List<ClockBookRowDto>> =
        runCatching { api.listClockBook() }.mapError()

    /**
     * The staff id and request are forwarded as given, and the clock-book row returned by the api
     * becomes the success value.
     */
    suspend fun logInStaff(staffId: Long, request: StaffLogInRequest): Result<ClockBookRowDto> =
        runCatching { api.logInStaff(staffId, request) }.mapError()

    suspend fun logOutStaff(staffId: Long, request: StaffLogOutRequest): Result<ClockBookRowDto> =
        runCatching { api.logOutStaff(staffId, request) }.mapError()

    suspend fun unclearedBikers(): Result<List<ManagementUnclearedBikerDto>> =
        runCatching { api.managementUnclearedBikers() }.mapError()

    /**
     * The batch date is passed as a raw string without any format check here. A null note still
     * produces a ClearBikerBatchRequest, with a null note.
     */
    suspend fun clearBikerBatch(bikerId: Long, batchDate: String, note: String?): Result<Unit> =
        runCatching {
            api.clearBikerBatch(bikerId, batchDate, ClearBikerBatchRequest(note))
            // This explicit Unit is the lambda's last expression, so the success value is Unit
            // whatever clearBikerBatch returns. That keeps the declared Result<Unit> type.
            Unit
        }.mapError()

    suspend fun bikerLocations(): Result<List<BikerLocationDto>> =
        runCatching { api.managementBikerLocations() }.mapError()

    suspend fun listVehicles(): Result<List<ManagementVehicleDto>> =
        runCatching { api.listVehicles() }.mapError()

    suspend fun listDeliveryStaff(): Result<List<DeliveryStaffDto>> =
        runCatching { api.listDeliveryStaff() }.mapError()

    suspend fun vehicleLocations(): Result<List<VehicleLocationDto>> =
        runCatching { api.vehicleLocations() }.mapError()

    suspend fun createVehicle(registrationNumber: String, name: String?): Result<ManagementVehicleDto> =
        runCatching {
            api.createVehicle(CreateVehicleRequest(registrationNumber = registrationNumber, name = name))
        }.mapError()

    suspend fun assignVehicle(vehicleId: Long, bikerId: Long): Result<ManagementVehicleDto> =
        runCatching { api.assignVehicle(vehicleId, AssignVehicleRequest(bikerId = bikerId)) }.mapError()

    suspend fun clearVehicle(vehicleId: Long): Result<ManagementVehicleDto> =
        runCatching { api.clearVehicle(vehicleId) }.mapError()

    suspend fun deleteVehicle(vehicleId: Long): Result<Unit> =
        runCatching {
            api.deleteVehicle(vehicleId)
            // The explicit Unit here works the same way, so deleteVehicle yields Result<Unit>
            // regardless of what the api call returns.
            Unit
        }.mapError()

    suspend fun accountingTodaySales(): Result<List<AccountingSaleDto>> =
        runCatching { api.accountingTodaySales() }.mapError()

    suspend fun addManualSale(amount: BigDecimal, reference: String?, notes: String?): Result<AccountingSaleDto> =
        runCatching {
            // Reference and notes are trimmed, and whitespace-only text becomes null. For example,
            // "  INV-7 " is sent as "INV-7" and "   " is sent as null. The amount is forwarded
            // without validation.
            api.addManualSale(
                CreateManualSaleRequest(
                    amount = amount,
                    reference = reference?.trim()?.takeIf { it.isNotBlank() },
                    notes = notes?.trim()?.takeIf { it.isNotBlank() },
                ),
            )
        }.mapError()

    suspend fun expenseTypes(): Result<List<ExpenseTypeDto>> =
        runCatching { api.expenseTypes() }.mapError()

    /**
     * Both bounds default to null and are passed by name, so the caller can leave either end of
     * the range open.
     */
    suspend fun accountingExpenses(from: String? = null, to: String? = null): Result<List<AccountingExpenseDto>> =
        runCatching { api.accountingExpenses(from = from, to = to) }.mapError()

    suspend fun createExpense(
        expenseTypeId: Long,
        amount: BigDecimal,
        expenseDate: String,
        datePaid: String,
        notes: String?,
    ): Result<AccountingExpenseDto> =
        runCatching {
            // Only notes is normalised. The expense and paid dates are forwarded as the caller's
            // strings, and the type id and amount are not checked.
            api.createExpense(
                CreateExpenseRequest(
                    expenseTypeId = expenseTypeId,
                    amount = amount,
                    expenseDate = expenseDate,
                    datePaid = datePaid,
                    notes = notes?.trim()?.takeIf { it.isNotBlank() },
                ),
            )
        }.mapError()

    suspend fun accountingAdjustments(from: String? = null, to: String? = null): Result<List<AccountAdjustmentDto>> =
        runCatching { api.accountingAdjustments(from = from, to = to) }.mapError()

    suspend fun createAdjustment(effect: String, amount: BigDecimal, notes: String?): Result<AccountAdjustmentDto> =
        runCatching {
            // The effect string is forwarded without checks, and notes gets the same trim-or-null
            // treatment as in the other create calls.
            api.createAdjustment(
                CreateAccountAdjustmentRequest(
                    effect = effect,
                    amount = amount,
                    notes = notes?.trim()?.takeIf { it.isNotBlank() },
                ),
            )
        }.mapError()

    /**
     * The period and any of year, month or quarter that are given go straight to the api, and this
     * code does not check which combination is valid.
     */
    suspend fun accountingReport(
        period: String,
        year: Int? = null,
        month: Int? = null,
        quarter: Int? = null,
    ): Result<AccountingReportDto> =
        runCatching { api.accountingReport(period = period, year = year, month = month, quarter = quarter) }.mapError()
}
