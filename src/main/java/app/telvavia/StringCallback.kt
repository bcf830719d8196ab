package app.telvavia

/** コールバックインターフェース（文字列渡し） */
fun interface StringCallback { fun accept(s: String) }
