/*
 * Wraps one price as a BigDecimal, which keeps decimal amounts exact.
 */
package com.dorredor.data.remote

import java.math.BigDecimal

data class SetPriceRequest(val price: BigDecimal)
