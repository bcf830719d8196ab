/*
 * Stores pairs of strings as Gson JSON in one private SharedPreferences file, one entry per key.
 * Saving writes a list of keys against a list of pairs with the same index in one editor. Loading
 * reads each key back, and the suspend variant reads many keys concurrently on the default
 * context. The Gson instance is built lazily on first use and shared by every read and write.
 */
package app.util2

import android.content.Context
import android.content.SharedPreferences
import app.extensions.withDefaultContext
import app.util3.createGson
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * 大字のコードと名称をSharedPreferencesに保存するためのヘルパークラス
 *
 */
object OazaSharedPreferences {
    /**
     * The default lazy is synchronized, so concurrent loads from loadCodeNames create the Gson
     * only once.
     */
    private val gsonLazy = lazy(GsonProvider)

    private object GsonProvider : () -> Gson {
        override fun invoke(): Gson {
            return createGson()
        }
    }

    private val gson: Gson
        get() = gsonLazy.value

    fun getPreferences(
        context: Context,
        preferencesName: String = "28aa31c233ea9e50a916523941265cb7ace38c32e4a93a3617917f1b79f31e00"
    ): SharedPreferences {
        // Every read and write in this object uses the default name, so all entries share one
        // file.
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    }

    fun loadCodeName(context: Context, key: String): Pair<String, String>? {
        // A missing key returns the "" default, not null, so this branch still runs and the result
        // is whatever gson returns for that text.
        getJson(context, key)?.let {
            val type = object : TypeToken<Pair<String, String>>() {}.type
            return gson.fromJson<Pair<String, String>>(it, type)
        }
        return null
    }

    suspend fun loadCodeNames(context: Context, listKey: List<String>?): List<Pair<String, String>> =
        withDefaultContext {
            (listKey?.map {
                // Each key is read in its own async; awaitAll keeps the input order, and null
                // results are dropped afterwards.
                async { loadCodeName(context, it) }
            }?.awaitAll() ?: emptyList()).filterNotNull()
        }

    fun saveCodeNames(
        context: Context,
        listKey: List<String>,
        listCodeNameOaza: List<Pair<String, String>>,
        onSaveFinished: () -> Unit
    ) {
        // Empty or unequal lists return here without calling onSaveFinished, so callers must not
        // depend on the callback always running.
        if (listCodeNameOaza.isEmpty() || listKey.isEmpty() || listKey.size != listCodeNameOaza.size) {
            return
        }
        val editor = getPreferences(context).edit()
        listKey.forEachIndexed { index, key ->
            listCodeNameOaza.getOrNull(index)?.let { codeName ->
                editor.putString(key, gson.toJson(codeName))
            }
        }
        // The callback runs after apply(), so reads from it see the saved values.
        editor.apply()
        onSaveFinished()
    }

    fun getJson(context: Context, key: String): String? {
        // The "" default means a missing key never returns null here.
        return getPreferences(context).getString(key, "")
    }
}
