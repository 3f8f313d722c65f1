package com.caldenor.galloper.ui.theme

import androidx.compose.material3.Typography

/** Material 3 default text styles; screens set their own sizes where they differ. */
val Typography = Typography()
