package com.ejemplo.bibliotecavisual

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.google.zxing.client.android.Intents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.ServicioDeDatos
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

/**
 * Base of the tests that talk to the data service's stand-in: it runs on loopback for each test,
 * and its address is the stored url, as the menu's dialog leaves it. The devices (scanner, camera,
 * gallery) are the activity results handed back here.
 */
abstract class ConServicio {
    lateinit var servicio: ServicioDeDatos
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun iniciarServicio() {
        servicio = ServicioDeDatos(0)
        app.getSharedPreferences("Preferences", 0).edit()
            .putString("url", servicio.url()).putString("datos", "hoy").commit()
        ShadowToast.reset()
    }

    @After
    fun detenerServicio() = servicio.detener()

    /**
     * Runs the main looper, and its clock, until the condition holds (Volley answers on it), for
     * at most 10 s.
     */
    fun esperar(condicion: () -> Boolean) {
        val limite = System.currentTimeMillis() + 10_000
        while (!condicion()) {
            check(System.currentTimeMillis() < limite) { "tiempo agotado" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Starts the activity that [desde] started last, as Android would, after checking its class. */
    fun <T : Activity> siguiente(desde: Activity, clase: Class<T>): T {
        val intent = shadowOf(desde).nextStartedActivity
        assertEquals(clase.name, intent?.component?.className)
        // Holding the service's lock, its answers come after the first frame, as on a device.
        return synchronized(servicio) {
            Robolectric.buildActivity(clase, intent).setup().get().also {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
        }
    }

    /** Opens a list screen the way a user does: MainActivity's button; waits for its count check. */
    fun <T : Activity> abrirLista(boton: Int, clase: Class<T>, aviso: String? = null): T {
        val principal = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        principal.findViewById<View>(boton).performClick()
        return siguiente(principal, clase).also { if (aviso != null) esperar { ShadowToast.showedToast(aviso) } }
    }

    /** Runs a refresh screen until it has copied its sheet and closed. */
    fun refrescar(vararg clases: Class<out Activity>) {
        for (clase in clases) {
            val pantalla = Robolectric.buildActivity(clase).setup().get()
            esperar { pantalla.isFinishing }
        }
    }

    /** The text that each row of a screen's list shows in the view [campo]. */
    fun filas(pantalla: Activity, campo: Int): List<String> {
        val lista = pantalla.findViewById<ListView>(R.id.Viewitems)
        return (0 until lista.adapter.count).map { lista.adapter.getView(it, null, lista).findViewById<TextView>(campo).text.toString() }
    }

    /** Taps row [posicion] of a screen's list (scrolled into view: its row view is made for it). */
    fun tocarFila(pantalla: Activity, posicion: Int) {
        val lista = pantalla.findViewById<ListView>(R.id.Viewitems)
        lista.performItemClick(lista.adapter.getView(posicion, null, lista), posicion, posicion.toLong())
    }

    /** Picks item [posicion] of a screen's spinner, as a user does. */
    fun elegir(pantalla: Activity, spinner: Int, posicion: Int) {
        pantalla.findViewById<Spinner>(spinner).setSelection(posicion)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Hands a scanned code back to the screen that opened the scanner, which opened it once. */
    fun escanear(pantalla: Activity, codigo: String) {
        val scanner = shadowOf(pantalla).nextStartedActivityForResult
        assertEquals(Intents.Scan.ACTION, scanner.intent.action)
        assertNotEquals(Intents.Scan.ACTION, shadowOf(pantalla).nextStartedActivityForResult?.intent?.action)
        shadowOf(pantalla).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, codigo))
    }

    /** Turns the device: Android makes the screen anew, and no other screen opens. */
    fun girar(pantalla: Activity) {
        pantalla.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(pantalla).nextStartedActivity)
    }

    /**
     * Deletes row [fila] of a list screen while the service fails every write to HISTORIAL, as
     * when that sheet is missing, and waits until no dialog shows.
     */
    fun eliminarSinHistorial(pantalla: Activity, fila: Int) {
        val hojas = ServicioDeDatos::class.java.getDeclaredField("hojas").apply { isAccessible = true }
        (hojas.get(servicio) as MutableMap<*, *>).remove("HISTORIAL")
        tocarFila(pantalla, fila)
        shadowOf(pantalla).clickMenuItem(R.id.menuEliminarRegistro)
        esperar { ShadowDialog.getShownDialogs().none { it.isShowing } }
        assertTrue(ShadowToast.showedToast("com.android.volley.ServerError"))
    }

    /** Taps [boton] and picks a picture in the gallery it opens: the gallery hands back a content uri. */
    fun elegirFoto(pantalla: Activity, boton: Int) {
        pantalla.findViewById<View>(boton).performClick()
        val galeria = shadowOf(pantalla).nextStartedActivityForResult
        val foto = Uri.parse("content://media/external/images/" + System.nanoTime())
        shadowOf(pantalla.contentResolver).registerInputStream(foto, ByteArrayInputStream(jpeg()))
        shadowOf(pantalla).receiveResult(galeria.intent, Activity.RESULT_OK, Intent().setData(foto))
    }

    /** Taps [boton], grants the camera permission it asks for, and hands back the camera's picture. */
    fun tomarFoto(pantalla: Activity, boton: Int) {
        pantalla.findViewById<View>(boton).performClick()
        val camara = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camara"; name = "camara.Captura" } }
        shadowOf(pantalla.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camara)
        pantalla.onRequestPermissionsResult(2, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val captura = shadowOf(pantalla).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captura.intent.action)
        shadowOf(pantalla).receiveResult(captura.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888)))
    }

    /** Each menu entry of [destinos] opens its screen, and [compartir] offers the app's text. */
    fun comprobarMenu(pantalla: Activity, compartir: Int, destinos: Map<Int, Class<out Activity>>) {
        for ((menu, destino) in destinos) {
            shadowOf(pantalla).clickMenuItem(menu)
            assertEquals(destino.name, shadowOf(pantalla).nextStartedActivity.component!!.className)
        }
        shadowOf(pantalla).clickMenuItem(compartir)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(pantalla).nextStartedActivity.action)
        assertNull(shadowOf(pantalla).nextStartedActivity)
    }

    /** The address at which the service serves the [n]th picture it was sent. */
    fun imagen(n: Int) = servicio.url().replace("exec", "imagenes/$n.jpg")

    /** A small JPEG picture, as the camera or gallery gives, and as the app sends it (Base64). */
    fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    fun foto() = Base64.encodeToString(jpeg(), Base64.DEFAULT)

    /** The u… fields of a book for the service's sheets. */
    fun libro(inventario: String, titulo: String, cantidad: String = "5", vararg mas: Pair<String, String>) =
        mapOf("uINVENTARIO" to inventario, "uTITULO" to titulo, "uAUTOR" to "Autor de $titulo", "uCANTIDAD" to cantidad,
            "uURL" to "example.org/$inventario", "uIMAGEN" to "null") + mas

    fun usuario(nombre: String, credencial: String, vararg mas: Pair<String, String>) =
        mapOf("uNOMBRE" to nombre, "uCREDENCIAL" to credencial, "uTELEFONO" to "555", "uIMAGEN" to "null") + mas
}
