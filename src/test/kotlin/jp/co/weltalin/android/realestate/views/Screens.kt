package jp.co.weltalin.android.realestate.views

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File

/** Writes what [activity] shows to target/screenshots/[name].png, for looking at. */
fun screenshot(activity: Activity, name: String) = screenshot(activity.window.decorView, name)

/** Writes what [root] (a window's root view, e.g. an overlay's) shows to target/screenshots/[name].png. */
fun screenshot(root: View, name: String) {
    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    File("target/screenshots/$name.png").apply { parentFile.mkdirs() }.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
