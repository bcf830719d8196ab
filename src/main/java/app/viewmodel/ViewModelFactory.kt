/*
 * Creates ViewModels by finding initializers whose clazz equals modelClass and calling their
 * lambda with the given extras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelFactory(
    private vararg val initializers: Initializer<*>
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(
        modelClass: Class<T>,
        extras: CreationExtras
    ): T {
        var viewModel: T? = null
        // The last matching initializer wins.
        for (initializer in initializers) {
            if (initializer.clazz == modelClass) {
                // Every matching initializer is invoked in turn, each replacing viewModel.
                viewModel = initializer.initializer.invoke(extras) as? T
            }
        }
        // Thrown when no initializer's clazz equals modelClass.
        return viewModel
            ?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
    }
}
