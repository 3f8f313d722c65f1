/*
 * Checks the ride list on MainActivity and the ride detail screen it opens, using rides written
 * straight into the database through AppTest helpers. The list shows only finished rides, newest
 * first. A row can expand its ground changes or be deleted, and deleting also removes the ride's
 * export file and its ground rows. Tapping a row starts RideDetailActivity, which the test then
 * launches itself from the recorded intent.
 */
package com.caldenor.galloper

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.Lifecycle
import com.caldenor.galloper.storage.entities.RideEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RideListTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun completedRidesNewestFirstWithGroundChangesAndDelete() {
        insertFinishedRide("ride-old", 1_000, 0, 0.0 to 1, 5.0 to 3)
        insertFinishedRide("ride-new", 2_000, 0, 0.0 to 2)
        dao { rideDao().insertRide(RideEntity("ride-open", 3_000, breed = "Донская", riderLevel = 5, initialGround = 1)) }
        val export = exportRide("ride-old")

        // Waits for the two finished rides; ride-open has no end and must never be listed. The
        // single node reading exactly 2 is then tapped twice, to show and then hide ride-old's
        // groundType=3 change.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("ride-", substring = true).fetchSemanticsNodes().size == 2 &&
                compose.onAllNodesWithText("2").fetchSemanticsNodes().size == 1
        }
        // ride-new started at 2000 ms and ride-old at 1000 ms, so newest first puts ride-new
        // higher, with the smaller top.
        assertTrue(top("ride-new") < top("ride-old"))
        compose.onNodeWithText("ride-open").assertDoesNotExist()
        compose.onNodeWithText("2").performClick()
        compose.onNodeWithText("groundType=3", substring = true).assertIsDisplayed()
        compose.onNodeWithText("2").performClick()
        compose.onNodeWithText("groundType=3", substring = true).assertDoesNotExist()

        // With newest first, the second delete button belongs to ride-old.
        compose.onAllNodesWithText("✕")[1].performClick()
        // Polls until both the row and the export file written above are gone.
        waitFor("ride deleted") { dao { rideDao().getRide("ride-old") } == null && !export.exists() }
        assertEquals(0, dao { groundChangeDao().getForRide("ride-old") }.size)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("ride-old").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("ride-new").assertIsDisplayed()
    }

    @Test
    fun tappingRideOpensDetailWithChartsAndGrounds() {
        // 2000 samples over a 60 s ride, with a change to ground 4 at 30 s; the chart must show
        // 1000 points, and the log shows that ground from 0:30 to the ride's end at 1:00.
        insertFinishedRide("ride-d", 1_000, 2_000, 0.0 to 1, 30.0 to 4)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("ride-d").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("ride-d").performClick()
        // Robolectric only records the started activity, so the test finishes MainActivity and
        // launches the detail screen from the recorded intent.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(RideDetailActivity::class.java.name, intent.component!!.className)

        compose.activity.finish()
        ActivityScenario.launch<RideDetailActivity>(intent).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Точек на графике: 1000").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Ускорение, м/с²").assertIsDisplayed()
            compose.onNodeWithText("Гироскоп").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Угловая скорость, рад/с").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Грунты").performClick()
            compose.onNodeWithText("Журнал смен").assertIsDisplayed()
            compose.onNodeWithText("Щебень").assertIsDisplayed()
            compose.onNodeWithText("0:30 → 1:00  (30 с)").assertIsDisplayed()
        }
        // Launched with no ride in its intent, the detail screen finishes at once and ends
        // destroyed.
        ActivityScenario.launch(RideDetailActivity::class.java).use {
            assertEquals(Lifecycle.State.DESTROYED, it.state)
        }
    }
}
