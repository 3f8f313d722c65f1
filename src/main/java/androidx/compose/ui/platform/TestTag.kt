/*
 * Adds a test tag to this node's semantics without merging the descendants' semantics into it.
 */
package androidx.compose.ui.platform

import androidx.compose.runtime.Stable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag

@Stable
fun Modifier.testTag(tag: String): Modifier = semantics(mergeDescendants = false) {
    testTag = tag
}
