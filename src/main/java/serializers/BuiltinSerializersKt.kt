/*
 * Exposes kotlinx.serialization serializers for primitives, String, Unit, List and primitive
 * arrays; each function only returns or wraps a value from package em, so all encoding work lives
 * there. Primitive accessors extend the type's Companion, so calls read like Int.intSerializer().
 */
package serializers

import em.a1_2
import em.d0_2
import em.e0_2
import em.e_2
import em.g0_2
import em.g_2
import em.h_2
import em.j_2
import em.k_2
import em.n_2
import em.o_2
import em.q_2
import em.r_2
import em.t_2
import em.u_2
import em.w0_2
import em.x0_2
import em.x_2
import em.y0_2
import em.y_2
import kotlinx.serialization.KSerializer

/**
 * Returns this, cast, when its descriptor already accepts null; otherwise wraps it in g0_2 to get
 * a serializer of T?.
 */
public fun <T : Any> KSerializer<T>.nullable(): KSerializer<T?> = if (descriptor.isNullable) this as KSerializer<T?> else g0_2(this)

public fun Boolean.Companion.booleanSerializer(): KSerializer<Boolean> = h_2

public fun Byte.Companion.byteSerializer(): KSerializer<Byte> = k_2

public fun Char.Companion.charSerializer(): KSerializer<Char> = o_2

public fun Double.Companion.doubleSerializer(): KSerializer<Double> = r_2

public fun Float.Companion.floatSerializer(): KSerializer<Float> = u_2

public fun Int.Companion.intSerializer(): KSerializer<Int> = y_2

public fun Long.Companion.longSerializer(): KSerializer<Long> = e0_2

public fun Short.Companion.shortSerializer(): KSerializer<Short> = x0_2

public fun String.Companion.stringSerializer(): KSerializer<String> = y0_2

/**
 * Unit is an object without a Companion, so this extends the Unit value itself and is called as
 * Unit.unitSerializer().
 */
public fun Unit.unitSerializer(): KSerializer<Unit> = a1_2

/**
 * Passes the element serializer to e_2 on each call, unlike the accessors above, which take no
 * argument.
 */
public fun <T> listSerializer(elementSerializer: KSerializer<T>): KSerializer<List<T>> = e_2(elementSerializer)

public fun floatArraySerializer(): KSerializer<FloatArray> = t_2

public fun byteArraySerializer(): KSerializer<ByteArray> = j_2

public fun shortArraySerializer(): KSerializer<ShortArray> = w0_2

public fun intArraySerializer(): KSerializer<IntArray> = x_2

public fun longArraySerializer(): KSerializer<LongArray> = d0_2

public fun booleanArraySerializer(): KSerializer<BooleanArray> = g_2

public fun charArraySerializer(): KSerializer<CharArray> = n_2

public fun doubleArraySerializer(): KSerializer<DoubleArray> = q_2
