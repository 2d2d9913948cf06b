/*
 * Builds the app's Material 3 color scheme from color resources, choosing the dark or light
 * variant from the system setting on each composition, and passes it to MaterialTheme for the
 * wrapped content.
 */
package com.melmebex.autobi.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.melmebex.autobi.R

/**
 * 应用主题：跟随系统的深色/浅色模式，使用 res/values/colors.xml 中的颜色
 */
@Composable
fun AutobiTheme(content: @Composable () -> Unit) {
    val colorScheme = if (isSystemInDarkTheme()) {
        darkColorScheme(
            primary = colorResource(R.color.purple_200),
            secondary = colorResource(R.color.teal_200),
            background = colorResource(R.color.black),
        )
    } else {
        // Only the light scheme sets primaryContainer; the dark scheme leaves it and every other
        // unnamed role at the darkColorScheme defaults.
        lightColorScheme(
            primary = colorResource(R.color.purple_500),
            primaryContainer = colorResource(R.color.purple_700),
            secondary = colorResource(R.color.teal_700),
            background = colorResource(R.color.white),
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
