/*
 * Collects initializers in insertion order and turns them into a ViewModelFactory. A later
 * addInitializer for the same class takes precedence there.
 */
package app.viewmodel

import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

class ViewModelFactoryBuilder {
    private val initializers: MutableList<Initializer<*>> = mutableListOf()

    fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: (CreationExtras) -> T) {
        initializers.add(
            Initializer(
                clazz.java,
                initializer
            )
        )
    }

    /**
     * The current list is copied into an array, so later addInitializer calls do not affect
     * factories already built.
     */
    fun build(): ViewModelProvider.Factory = ViewModelFactory(*initializers.toTypedArray())
}
