// Stand-in for the LINE videohub SDK's JSON helper (absent from the tree): kotlinx.serialization
// reading that ignores keys it does not know.
package json

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

object JsonHelper {
    private val json = Json { ignoreUnknownKeys = true }

    fun <T> fromJson(value: String, deserializer: DeserializationStrategy<T>): T? = json.decodeFromString(deserializer, value)

    fun <T> toJson(value: T, serializer: SerializationStrategy<T>): String = json.encodeToString(serializer, value)
}
