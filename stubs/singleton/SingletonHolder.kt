// Stand-in for the LINE videohub SDK's singleton holder (absent from the tree): builds the instance
// once, on first use, from the context it is given.
package singleton

import android.content.Context

abstract class SingletonHolder<T> {
    @Volatile
    private var instance: T? = null

    abstract fun buildDatabase(context: Context): T

    fun getInstance(context: Context): T =
        instance ?: synchronized(this) { instance ?: buildDatabase(context).also { instance = it } }
}
