package se.tv4.nordicplayer.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester

/**
 * Simple helper to manage and set focus order between a list of items.
 *
 * Note the internal representation is to filter out any typed as NULL.
 * This is to allow for items that are not always present
 * (so we can have FocusRequesters defined without the need to worry about nulls).
 */
class FocusItemList(vararg items: FocusRequester?) {

    /**
     * Indices used by focusItem count only non-null items. For (a, null, b), index 1 is b.
     */
    private val itemsWithoutNulls: List<FocusRequester> = items.filterNotNull()

    fun getFocusRequester(index: Int): FocusRequester? = itemsWithoutNulls.getOrNull(index)

    fun getFocusLeft(focusRequester: FocusRequester): FocusRequester {
        val currentIndex = itemsWithoutNulls.indexOf(focusRequester)
        // At the first item, index -1 gives null, so focus stays put. Focus also stays put for a
        // requester not in the list, since indexOf returns -1.
        return itemsWithoutNulls.getOrNull(currentIndex - 1) ?: focusRequester
    }

    fun getFocusRight(focusRequester: FocusRequester): FocusRequester {
        val currentIndex = itemsWithoutNulls.indexOf(focusRequester)
        // At the last item focus stays put. A requester not in the list gets -1 + 1 = 0, the first
        // item.
        return itemsWithoutNulls.getOrNull(currentIndex + 1) ?: focusRequester
    }

    fun FocusProperties.applyFor(
        focusRequester: FocusRequester,
        focusUpRequester: FocusRequester? = null,
        focusDownRequester: FocusRequester? = null
    ) {
        left = getFocusLeft(focusRequester)
        right = getFocusRight(focusRequester)
        // With no target, up and down point back to the same item, so focus stays put.
        up = focusUpRequester ?: focusRequester
        down = focusDownRequester ?: focusRequester
    }

    companion object {
        @Composable
        fun Modifier.focusItem(
            focusItemList: FocusItemList,
            index: Int,
            focusUpRequester: FocusRequester? = null,
            focusDownRequester: FocusRequester? = null
        ): Modifier {
            val currentFocusRequester = focusItemList.getFocusRequester(index)
            // An index past the non-null items leaves the modifier unchanged.
            return if (currentFocusRequester == null) {
                this
            } else {
                this
                    .focusRequester(currentFocusRequester)
                    .focusProperties {
                        with(focusItemList) {
                            applyFor(currentFocusRequester, focusUpRequester, focusDownRequester)
                        }
                    }
            }
        }
    }
}
