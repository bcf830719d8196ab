package app.listing

fun interface CompletionListener {
    fun onComplete()
}
