/*
 * Opens the app the way a launcher does, with the service's port taken from the system property
 * "puerto", or 0 when it is not set. The fixed 360×640 dp qualifiers and native graphics make the
 * saved picture a real rendering at phone size. The screen's texts come from a depth-first walk of
 * the window's view tree.
 */
package com.ejemplo.bibliotecavisual

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.ServicioDeDatos
import java.io.File
import java.io.FileOutputStream

/**
 * The start (README): starts the data service's stand-in, opens the manifest's launcher as Android
 * starts it, prints what the screen shows and saves a picture of the window to target/pantalla.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class Arranque {
    @Test
    fun abrir() {
        val servicio = ServicioDeDatos(Integer.getInteger("puerto", 0))
        println("Servicio de datos en " + servicio.url() + " (menu: Url de Datos)")
        val app = RuntimeEnvironment.getApplication()
        // This fails with a null pointer error when the manifest declares no launcher activity.
        val lanzador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // asSubclass throws if the launcher class is not an Activity.
        val clase = Class.forName(lanzador.component!!.className).asSubclass(android.app.Activity::class.java)
        val actividad = Robolectric.buildActivity(clase, lanzador).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val vista = actividad.window.decorView
        println("Pantalla: " + clase.simpleName)
        textos(vista)
        if (ShadowToast.getTextOfLatestToast() != null) println("Aviso: " + ShadowToast.getTextOfLatestToast())
        // The decor view has already been laid out, so it has a size; a width or height of 0 would
        // make createBitmap throw.
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagen))
        // The target directory must already exist. PNG ignores the quality value of 100.
        FileOutputStream(File("target/pantalla.png")).use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Imagen: target/pantalla.png")
        servicio.detener()
    }

    private fun textos(vista: View) {
        // isShown also requires every ancestor to be visible, and Buttons and EditTexts are
        // printed too, because they are TextViews.
        if (vista is TextView && vista.isShown && vista.text.isNotEmpty()) println("  " + vista.javaClass.simpleName + ": " + vista.text)
        if (vista is ViewGroup) for (i in 0 until vista.childCount) textos(vista.getChildAt(i))
    }
}
