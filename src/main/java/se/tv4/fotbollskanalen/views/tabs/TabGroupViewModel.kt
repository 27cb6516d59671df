package se.tv4.fotbollskanalen.views.tabs

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class TabGroupViewModel @Inject constructor() : ViewModel() {
    /** The id the next page of the tab's stack gets. */
    var nextPageId = 1
}
