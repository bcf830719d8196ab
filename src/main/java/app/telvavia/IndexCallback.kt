package app.telvavia

/** コールバックインターフェース（インデックス渡し） */
fun interface IndexCallback { fun acceptIndex(index: Int) }
