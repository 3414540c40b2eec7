/*
 * Renders each screen in a Robolectric activity on a round watch configuration and checks it
 * through the Screen helper. The checks cover what CompassView receives, which texts appear, and
 * which callbacks a tap fires, in order. SelectionContent is checked as a plain predicate.
 */
package app.watch.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.Screen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
class WatchScreensTest {
    /**
     * Ann has the subtitle nearby and Bob has none, so the slot-1 text differs between them.
     */
    private val friends = listOf(NamedListItem(0, "Ann", "f1", "nearby"), NamedListItem(0, "Bob", "f2", null))

    /**
     * Sets the content on a freshly set-up activity and waits on Screen.idle, so composition and
     * layout finish before the test looks.
     */
    private fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also {
            it.setContent(content = content)
            Screen.idle(500)
        }

    @Test
    fun mainScreenShowsTheCompassPageAndTheTocListThatCallsBack() {
        // This state lives outside the composable, so flipping it later recomposes MainScreen in
        // place.
        val showToc = mutableStateOf(false)
        val calls = mutableListOf<String>()
        val toc = listOf(FolderItem("1", "Camp"), NamedListItem(0, "Tent", "1.1", "POINT"))
        val activity = show {
            MainScreen(true, showToc.value, 30f, "120 m", "Ann", "12:00", friends, 0.5f, 200f, false, toc,
                CompassStyle.CLASSIC, { calls += "style $it" }, { calls += "toc" }, { calls += "item ${it.name}" },
                { calls += "close" })
        }
        val compass = Screen.view<CompassView>(activity)
        assertEquals("120 m", compass.distanceText)
        // Each tap appends one call, so the list records their order: first the TOC button, then a
        // style row whose label shows SPACE_GAIA with a space.
        Screen.click(activity, "TOC")
        Screen.click(activity, "SPACE GAIA")
        assertEquals(listOf("toc", "style SPACE_GAIA"), calls)

        calls.clear()
        showToc.value = true
        Screen.idle(500)
        // POINT is Tent's subtitle, shown under its name.
        listOf("Camp", "Tent", "POINT").forEach { Screen.find(activity, it) }
        Screen.click(activity, "Tent")
        // With the list open, both the TOC text and the Close chip are expected to call
        // onTocClose.
        Screen.click(activity, "TOC")
        Screen.click(activity, "Close")
        assertEquals(listOf("item Tent", "close", "close"), calls)
    }

    @Test
    fun settingsScreenListsEveryStyleAndATapPicksIt() {
        var picked: CompassStyle? = null
        val activity = show { SettingsScreen(CompassStyle.CLASSIC, { picked = it }) }
        // Each style's label is its enum name with the underscores turned into spaces.
        CompassStyle.entries.forEach { Screen.find(activity, it.name.replace("_", " ")) }
        Screen.click(activity, "LASER REX")
        assertEquals(CompassStyle.LASER_REX, picked)
    }

    @Test
    fun watchAppContentShowsWhatItIsGiven() {
        val name = mutableStateOf("Ann")
        val activity = show {
            // The arguments are angle, distance, name, time, friends, progress, target, loading
            // and style; DARK should give a black background.
            WatchAppContent(45f, "80 m", name.value, "09:30", friends, 0.25f, 270f, true, CompassStyle.DARK)
        }
        val compass = Screen.view<CompassView>(activity)
        assertEquals(45f, compass.angle)
        assertEquals(listOf("80 m", "Ann", "09:30"), listOf(compass.distanceText, compass.friendName, compass.timeText))
        assertEquals(listOf("Ann", "Bob"), compass.friendNames)
        assertEquals(0.25f, compass.progress)
        assertTrue(compass.loading)
        assertEquals(270f, compass.rallypointBearing)
        assertEquals(Color.BLACK, (compass.background as ColorDrawable).color)
        // Ann matches a friend's name, so she is not a rallypoint.
        assertFalse(compass.rallypointNav)

        // A target that is no friend is a rallypoint.
        name.value = "Camp"
        // Idling lets the update block run with the new name.
        Screen.idle(100)
        assertTrue(compass.rallypointNav)
    }

    @Test
    fun watchTocListShowsNamesAndSubtitlesAndATapSelects() {
        var chosen: ListItem? = null
        val activity = show { WatchTocList(friends + FolderItem("2", "Lake"), { chosen = it }, {}) }
        listOf("Ann", "nearby", "Bob", "Lake").forEach { Screen.find(activity, it) }
        Screen.click(activity, "Bob")
        // friends[1] is Bob, and the callback gets that same item.
        assertEquals(friends[1], chosen)
    }

    @Test
    fun selectionContentIsTrueOnlyForTheCapturedPair() {
        // It matches only the captured key and value together, and a null value matches only null.
        val selection = SelectionContent("units", "metric")
        assertTrue(selection("units", "metric"))
        assertFalse(selection("units", "imperial"))
        assertFalse(selection("theme", "metric"))
        assertFalse(selection("units", null))
        assertTrue(SelectionContent("units", null)("units", null))
    }
}
