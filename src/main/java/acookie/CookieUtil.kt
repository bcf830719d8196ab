package acookie

import org.json.JSONArray

object CookieUtil {
    val parser = Parser()

    /** The stored COOKIES value is a JSON array of Set-Cookie strings. */
    class Parser {
        fun parseList(stored: String?): MutableList<String> {
            if (stored.isNullOrEmpty()) return mutableListOf()
            return try {
                val array = JSONArray(stored)
                MutableList(array.length()) { array.getString(it) }
            } catch (e: Exception) {
                mutableListOf()
            }
        }

        fun join(cookies: List<String>): String? =
            if (cookies.isEmpty()) null else JSONArray(cookies).toString()

        /** name, value, domain and path of a Set-Cookie string; attribute names ignore case. */
        fun parseMap(cookie: String): Map<String, String> {
            val map = HashMap<String, String>()
            cookie.split(";").forEachIndexed { i, part ->
                val key = part.substringBefore("=").trim()
                val value = part.substringAfter("=", "").trim()
                if (i == 0) {
                    map["name"] = key
                    map["value"] = value
                } else if (key.equals("domain", true) || key.equals("path", true)) {
                    map[key.lowercase()] = value
                }
            }
            return map
        }

        /** Index of the stored cookie with the same name, domain and path, or -1. */
        fun findIndex(cookies: List<String>, cookie: String): Int {
            val target = parseMap(cookie)
            return cookies.indexOfFirst { other ->
                val map = parseMap(other)
                listOf("name", "domain", "path").all { map[it] == target[it] }
            }
        }
    }
}
