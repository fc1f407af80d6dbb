package com.dorredor.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dorredor.R
import com.dorredor.ui.theme.PddPrimary
import com.dorredor.ui.theme.PddSurface

/**
 * The bakery's logo. Without [ring] it is drawn [height] tall; with [ring] it sits inside a
 * round avatar of that diameter, outlined [ringBorderWidth] wide.
 */
@Composable
fun BakeryBrandLogo(
    modifier: Modifier = Modifier,
    height: Dp = 48.dp,
    ring: Dp? = null,
    ringBorderWidth: Dp = 2.dp
) {
    if (ring == null) {
        Image(
            painter = painterResource(R.drawable.branding_logo),
            contentDescription = stringResource(R.string.brand_name),
            modifier = modifier.height(height),
            contentScale = ContentScale.Fit
        )
    } else {
        Box(
            modifier = modifier
                .size(ring)
                .clip(CircleShape)
                .background(PddSurface)
                .border(ringBorderWidth, PddPrimary, CircleShape)
                .padding(ringBorderWidth + 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.branding_logo),
                contentDescription = stringResource(R.string.brand_name),
                contentScale = ContentScale.Fit
            )
        }
    }
}
