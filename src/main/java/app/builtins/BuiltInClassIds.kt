package app.builtins

import app.builtins.classid.ClassIdUtils
import app.builtins.descriptors.ClassDescriptor
import app.builtins.names.ClassId
import app.builtins.util.DescriptorUtils
import java.util.Collections

object BuiltInClassIds {
	// Class ids of the number types followed by three further built-in names, in insertion order.
	private val classIds = (PrimitiveType.NUMBER_TYPES.map { BuildTypeProvider.getPrimitiveFqName(it) } + BuildTypeProvider.names.firstExtraName.toFqName() + BuildTypeProvider.names.secondExtraName.toFqName() + BuildTypeProvider.names.thirdExtraName.toFqName())
		.mapTo(LinkedHashSet()) { ClassId.topLevel(it) }

	fun isBuiltInClass(classDescriptor: ClassDescriptor): Boolean {
		// Classes not defined in the built-ins are rejected before any class id is worked out.
		if (!DescriptorUtils.isDefinedInBuiltIns(classDescriptor)) return false

		val classId = ClassIdUtils.fromClassDescriptor(classDescriptor)
		// A class matches on its own class id; a null id returns false.
		return classId != null && classIds.contains(classId)
	}

	fun getClassIds(): Set<ClassId> {
		// Read-only view of the shared set, so callers cannot change it.
		return Collections.unmodifiableSet(classIds)
	}
}
