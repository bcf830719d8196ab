/*
 * Its only method, fail, always throws a NullPointerException.
 */
package app.placeholder

class Placeholder {

    fun fail() {
        throw NullPointerException()
    }
}
