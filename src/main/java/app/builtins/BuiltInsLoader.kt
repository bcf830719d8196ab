/*
 * Declares the factory that builds a package fragment provider for built-in declarations from
 * storage, a module, sources, a filter, a class-parts provider and a fallback flag. The companion
 * finds its implementation at run time through ServiceLoader.
 */
package app.builtins

import app.builtins.descriptors.ModuleDescriptor
import app.builtins.descriptors.PackageFragmentProvider
import app.builtins.source.ClassDescriptorSource
import app.builtins.source.ClassPartsProvider
import app.builtins.source.DeclarationFilter
import app.builtins.storage.StorageManager
import java.util.ServiceLoader

interface BuiltInsLoader {
	fun createPackageFragmentProvider(
		storageManager: StorageManager,
		module: ModuleDescriptor,
		classDescriptorSources: Iterable<ClassDescriptorSource>,
		declarationFilter: DeclarationFilter,
		classPartsProvider: ClassPartsProvider,
		isFallback: Boolean
	): PackageFragmentProvider

	companion object BuiltInsLoaderCompanion {
		fun getLoader(): BuiltInsLoader {
			return loaderLazy.value
		}

		// The first implementation registered through META-INF/services.
		private val loaderLazy = lazy(LazyThreadSafetyMode.PUBLICATION) {
			ServiceLoader.load(
				BuiltInsLoader::class.java, BuiltInsLoader::class.java.classLoader
			).firstOrNull() ?: throw IllegalStateException(
				"No BuiltInsLoader implementation was found. Please ensure that the META-INF/services/ is not stripped from your application and that the Java virtual machine is not running under a security manager"
			)
		}
	}
}
