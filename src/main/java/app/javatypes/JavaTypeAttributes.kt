/*
 * Immutable bundle of attributes describing one use of a Java type.
 */
package app.javatypes

import app.typeusage.TypeUsage
import app.types.TypeUpperBound

data class JavaTypeAttributes(
    val howThisTypeIsUsed: TypeUsage,
    val flexibility: TypeFlexibility = TypeFlexibility.INFLEXIBLE,
    val isForAnnotationParameter: Boolean = false,
    val upperBoundOfTypeParameter: TypeUpperBound? = null
) {
    /**
     * Returns a copy; every other attribute keeps its value.
     */
    fun withFlexibility(flexibility: TypeFlexibility) = copy(flexibility = flexibility)
}
