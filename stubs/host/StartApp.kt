// The app's start on this machine (stubs/, test class path only): Robolectric stands in for the
// Android device. It does the host's part and no more: it starts the relay stand-in, boots the app
// from its manifest, launches MainActivity as the launcher would, prints the main screen's texts
// and writes a screenshot to target/main-screen.png. With -Dstart.pair=true it then types a
// pairing code issued by the relay stand-in, taps the pair button and shows the screen again
// (target/main-screen-paired.png).
package host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.miravel.app.MainActivity
import com.miravel.app.R
import com.miravel.app.RemotePreferences
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import relay.RelayServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class StartApp {
    @Test
    fun start() {
        val relay = RelayServer.start()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        show(activity, "main-screen")
        if (System.getProperty("start.pair") != "true") return
        ShadowDialog.getLatestDialog()?.dismiss()
        val code = relay.issueCode("pc-user@example.com")
        println("PC 사이트가 발급한 코드: $code")
        activity.findViewById<TextView>(R.id.pairingCode).setText(code)
        activity.findViewById<View>(R.id.pairButton).performClick()
        val deadline = System.currentTimeMillis() + 20_000
        while (RemotePreferences(activity).credentials == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<TextView>(R.id.pairingCode).error?.let { println("코드 입력 칸의 오류: $it") }
        show(activity, "main-screen-paired")
    }

    private fun show(activity: Activity, name: String) {
        println("== ${activity.title} ==")
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) println("[${view.javaClass.simpleName}] ${view.text}")
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("-- 대화 상자 --")
            dialog.window?.decorView?.let(::walk)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("화면: ${file.absolutePath}")
    }
}
