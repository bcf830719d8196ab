package app.telvavia

/** コールバックインターフェース（数値渡し） */
fun interface IntCallback { fun acceptInt(value: Int) }
