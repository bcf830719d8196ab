/*
 * Creates the recommend view model with a RecommendService built from the fragment's context,
 * returning it regardless of the requested class.
 */
package savecondition

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import app.estate.search.RecommendService

class RecommendViewModelFactory(
    private val fragment: RecommendTabFragment
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val context = fragment.requireContext()
        val service = RecommendService(context)

        @Suppress("UNCHECKED_CAST")
        return RecommendViewModel(service) as T
    }
}
