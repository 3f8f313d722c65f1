/*
 * Composable showing a fixed Russian notice that recording stops, the app closes, and saved rides
 * stay on the device.
 */
package com.caldenor.galloper

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun StoppingMessageText() {
    Text(
        "Приложение остановит запись и полностью закроется. Все сохранённые заезды останутся на устройстве.",
    )
}
