/*
 * Defines the app's color tokens as top-level Compose Color constants in ARGB hex. A small set of
 * base values covers the app bar, neutrals, brand and status palettes, and many aliases point back
 * to them by screen or state. Because an alias is assigned from another val, changing a base token
 * recolors every alias that refers to it. For example, PddOrderSuccessCard, PddBikerDeliveredCard
 * and PddShopOpenCard all follow PddSuccessMuted. Top-level vals in one file initialize in
 * declaration order, so an alias must stay below its base.
 */
package com.dorredor.ui.theme

import androidx.compose.ui.graphics.Color

// App shell (drawer, headers, logo area)
val PddAppBar = Color(0xFF241D54)
val PddIconButtonBg = Color(0xFF251E57)
val PddOnAppBar = Color(0xFFFFFFFF)
/**
 * The 0xB3 alpha byte is 179/255, about 70% opaque white.
 */
val PddAppBarMuted = Color(0xB3FFFFFF)

// Light neutrals
val PddBackground = Color(0xFFD3DAEA)
val PddSurface = Color(0xFFFFFFFF)
val PddSurfaceElevated = Color(0xFFFFFFFF)
val PddBorder = Color(0xFFD8DFEF)
val PddBorderSubtle = Color(0xFFE8EDF8)
val PddText = Color(0xFF1E1838)
val PddTextSecondary = Color(0xFF5A5478)
val PddTextTertiary = Color(0xFF8A849E)

// Brand
val PddPrimary = Color(0xFFFF701D)
val PddPrimaryLight = Color(0xFFFF8F4D)
/**
 * A 12% alpha orange is translucent, so its final look depends on the surface beneath it.
 */
val PddPrimaryMuted = PddPrimary.copy(alpha = 0.12f)
val PddOnPrimary = Color(0xFFFFFFFF)
val PddPrimaryDisabled = Color(0xFFFFB088)

// Accent aliases
val PddAccent = PddPrimary
val PddAccentMuted = PddPrimaryMuted

// Status palettes
val PddSuccess = Color(0xFF2E9E6A)
val PddSuccessMuted = Color(0xFFE6F6EE)
val PddSuccessBorder = Color(0xFFB8E6CF)

val PddError = Color(0xFFD64545)
val PddErrorMuted = Color(0xFFFDECEC)
val PddErrorBorder = Color(0xFFF5C2C2)

val PddWarning = Color(0xFFE6A017)
val PddWarningMuted = Color(0xFFFFF6E5)
val PddWarningBorder = Color(0xFFF5DFA8)

val PddInfo = Color(0xFF4A6FA5)
val PddInfoMuted = Color(0xFFEAF0FA)
val PddInfoBorder = Color(0xFFC5D4EF)

// Aliases mapped to the tokens above
val PddBlack = PddText
val PddWhite = Color(0xFFFFFFFF)
val PddMuted = PddTextSecondary
val PddSurfaceVariant = PddSurfaceElevated
/**
 * PddYellow, PddYellowDark and PddOrange all resolve to PddPrimary, so they render identically.
 */
val PddYellow = PddPrimary
val PddYellowDark = PddPrimary
val PddSlate700 = PddBorder
val PddMagenta = Color(0xFF7B5EA7)
val PddOrange = PddPrimary

/**
 * Each card fill here has a matching border in the next group from the same status family; for
 * example, shop closed uses PddErrorMuted with PddErrorBorder.
 */
val PddShopOpenCard = PddSuccessMuted
val PddShopClosedCard = PddErrorMuted
val PddOrderPickedCard = PddWarningMuted
val PddOrderEnRouteCard = PddInfoMuted
val PddOrderSuccessCard = PddSuccessMuted
val PddOrderFailedCard = PddErrorMuted

val PddShopOpenBorder = PddSuccessBorder
val PddShopClosedBorder = PddErrorBorder
val PddOrderPickedBorder = PddWarningBorder
val PddOrderEnRouteBorder = PddInfoBorder
val PddOrderSuccessBorder = PddSuccessBorder
val PddOrderFailedBorder = PddErrorBorder

val PddUserEnabledCard = PddSuccessMuted
val PddUserEnabledBorder = PddSuccessBorder
/**
 * A disabled user falls back to the plain surface and border instead of a status palette.
 */
val PddUserDisabledCard = PddSurface
val PddUserDisabledBorder = PddBorder

// Auth
val PddAuthBackground = PddBackground
val PddAuthFieldBackground = PddSurface
val PddAuthFieldBorder = PddBorder
val PddAuthPrimary = PddPrimary
val PddAuthPrimaryDisabled = PddPrimaryDisabled
val PddAuthText = PddText
val PddAuthTextMuted = PddTextSecondary
val PddAuthLogoBelt = PddAppBar
val PddAuthSecondary = PddSurfaceElevated

// Category, client, admin and biker screens
val PddCategoryInactive = Color(0xFFE8EDF8)
val PddClientBorder = PddBorder
val PddAdminFormBackground = PddSurface
val PddAdminShopOpenBanner = PddSuccessMuted
val PddAdminShopClosedBanner = PddErrorMuted
val PddAccepted = PddSuccess
val PddBikerEnRouteCard = PddInfoMuted
val PddBikerDeliveredCard = PddSuccessMuted
val PddBikerFailedCard = PddErrorMuted

/**
 * The selected drawer item reuses the icon-button background, one step off PddAppBar.
 */
val PddDrawerSelected = PddIconButtonBg
