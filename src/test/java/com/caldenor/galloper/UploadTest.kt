/*
 * Tests ride upload end to end through the Compose UI of MainActivity. Each test inserts and
 * exports a finished ride, taps the upload arrow, then waits on the ride's uploaded flag, the
 * phrases spoken and the WorkManager state. The first test saves an authorization first and
 * compares the stored file with the export. The second test first uploads with no authorization
 * saved, which must leave a failed job and a pending ride, then saves one and taps again.
 */
package com.caldenor.galloper

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.caldenor.galloper.auth.TokenProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test

class UploadTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 10 s for the ride's uuid to appear before clicking; onNodeWithText fails unless
     * exactly one "↑" node exists, so a test may show only one ride.
     */
    private fun tapUpload(uuid: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(uuid).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("↑").performClick()
        Host.deliverServiceIntents()
    }

    /**
     * Null when no work was ever queued under the name upload_<uuid>; get() blocks until
     * WorkManager answers.
     */
    private fun uploadState(uuid: String) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("upload_$uuid").get().firstOrNull()?.state

    @Test
    fun uploadButtonStoresExportOnServerAndSpeaksSuccess() {
        TokenProvider(app).saveAuthorization(TOKEN, 7, TokenProvider.MODE_TEST, null)
        insertFinishedRide("ride-up", 1_000, 20, 0.0 to 1)
        val export = exportRide("ride-up")
        tapUpload("ride-up")

        waitFor("ride marked uploaded") { dao { rideDao().getRide("ride-up") }!!.isUploaded }
        // Byte equality shows that the export file is sent unchanged.
        assertArrayEquals(export.readBytes(), File(uploads.toFile(), "ride-up.json.gz").readBytes())
        waitSpoken("Файл доставлен. Спасибо за вклад в науку")
        // Nothing may be spoken between the sending prompt and the success phrase.
        assertEquals(listOf("Отправляю", "Файл доставлен. Спасибо за вклад в науку"), spoken().takeLast(2))
    }

    @Test
    fun uploadCarriesStoredAuthorizationAndIsRefusedWithoutIt() {
        insertFinishedRide("ride-auth", 1_000, 5)
        exportRide("ride-auth")
        tapUpload("ride-auth")
        waitSpoken("Ошибка отправки: сервер отклонил пакет")
        assertEquals(WorkInfo.State.FAILED, uploadState("ride-auth"))
        assertFalse(dao { rideDao().getRide("ride-auth") }!!.isUploaded)
        assertEquals(listOf("ride-auth"), dao { rideDao().getPendingUploadUuids() })

        TokenProvider(app).saveAuthorization(TOKEN, 7, TokenProvider.MODE_COMPETITION, 3)
        tapUpload("ride-auth")
        waitFor("ride marked uploaded") { dao { rideDao().getRide("ride-auth") }!!.isUploaded }
        assertEquals(emptyList<String>(), dao { rideDao().getPendingUploadUuids() })
    }
}
