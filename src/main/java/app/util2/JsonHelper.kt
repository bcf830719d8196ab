/*
 * Turns any object into a JSON string with Gson through a shared Serializer instance.
 */
package app.util2

import com.google.gson.GsonBuilder

class JsonHelper {
    class Serializer {
        fun toJson3(data: Any): String {
            return GsonBuilder().create().toJson(data)
        }
    }

    companion object {
        val instance: Serializer = Serializer()
    }
}
