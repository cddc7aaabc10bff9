/*
 * Opens the app the way a phone launcher would. It resolves the package's launch intent, then
 * builds and starts that activity under Robolectric with native graphics. It prints the visible
 * screen text and draws the window into target/start.png. screenText flattens a view tree into
 * lines, depth first.
 */
package kr.vallelia.schedulehelper

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/** 시작: `mvn test -Dtest=Start` — 휴대폰처럼 런처로 앱을 열고 화면 글자를 찍고 target/start.png 를 남긴다. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : HostTest() {
    override fun serverProps() = arrayOf<String>()

    @Test fun launch() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launcher.component!!.className) as Class<android.app.Activity>
        val a = Robolectric.buildActivity(cls, launcher).setup().get()
        Host.idle()
        println(screenText(a.window.decorView))
        val v = a.window.decorView
        // Bitmap.createBitmap throws on a zero width or height, so a window with no size still
        // gives a 1×1 image.
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("화면: target/start.png")
    }
}

/** 화면에 보이는 글자 (테스트도 쓴다). */
fun screenText(v: View): String = when {
    // A hidden group drops its whole subtree, because its children are never visited.
    v.visibility != View.VISIBLE -> ""
    v is TextView -> v.text.toString()
    // Empty pieces are filtered out, so hidden or blank views leave no blank lines in the output.
    v is ViewGroup -> (0 until v.childCount).map { screenText(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString("\n")
    else -> ""
}
