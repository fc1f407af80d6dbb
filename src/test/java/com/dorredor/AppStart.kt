package com.dorredor

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: `mvn -B -ntp test -Dtest=AppStart` starts the stand-in server (stubs/server) and
 * launches MainActivity (with BakeryApp) under Robolectric, waits for the first screen, saves it as
 * target/start.png and prints the texts it shows. With -Dpdd.start.username=... -Dpdd.start.password=... it signs
 * in through the login screen first and shows the home the app opens (the client's); -Dpdd.start.role=Admin (a
 * role's label in the drawer: Admin, Mgmt, Kitchen, Biker) then switches to that role's home through the drawer.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test
    fun start() {
        waitForText("Sign In")
        val username = System.getProperty("pdd.start.username")
        if (!username.isNullOrBlank()) {
            signIn(username, System.getProperty("pdd.start.password").orEmpty())
            compose.waitUntil(15_000) { compose.onAllNodesWithTextCount("Sign In") == 0 }
            Thread.sleep(1_000)
            val role = System.getProperty("pdd.start.role")
            if (!role.isNullOrBlank()) {
                compose.onNodeWithContentDescription("Menu").performClick()
                click(role)
                Thread.sleep(1_000)
            }
        }
        compose.waitForIdle()
        val root = compose.activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) texts += it.text }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Screen saved to target/start.png; it shows:")
        texts.forEach { println("  $it") }
    }

    private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
