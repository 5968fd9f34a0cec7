/*
 * Checks the list MainActivity shows for the two packages that InstalledApps installs. For each
 * row it checks the label, the package name and the "v<version> · <size>" line, and it expects
 * exactly one "Split APK" label. Rule order 0 makes the packages exist before the activity starts.
 */
package id.web.bongsojoyo.eksporapk

import android.text.format.Formatter
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 1: MainActivity lists the installed apps. `mvn test -Dtest=AppListTest` is the start. */
@RunWith(AndroidJUnit4::class)
class AppListTest {
    @get:Rule(order = 0)
    val apps = InstalledApps()

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun listsEachAppWithVersionAndSizeOfBaseAndSplits() {
        // Waiting for the split app's label covers the list loading on another dispatcher.
        composeRule.waitForText("Split App")
        // Expected sizes go through the same Formatter call as the row, so the check doesn't
        // depend on locale units. 3500 is 2000 + 1000 + 500.
        val size = { bytes: Long -> Formatter.formatFileSize(composeRule.activity, bytes) }
        composeRule.onNodeWithText("Single App").assertExists()
        composeRule.onNodeWithText("com.example.single").assertExists()
        composeRule.onNodeWithText("v1.0 · ${size(3000)}").assertExists()
        composeRule.onNodeWithText("com.example.split").assertExists()
        composeRule.onNodeWithText("v2.5 · ${size(3500)}").assertExists()
        composeRule.onAllNodesWithText("Split APK").assertCountEquals(1)
        composeRule.onNodeWithText("Install APK from file").assertExists()
    }
}
