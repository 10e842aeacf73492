package com.ejemplo.bibliotecavisual

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.ListView
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ServicioDeDatos
import java.time.Duration

/**
 * Base of the tests that talk to the data service's stand-in: it runs on loopback for each test,
 * and its address is the stored url, as the menu's dialog leaves it.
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

    /** Opens a list screen the way a user does: MainActivity's button. */
    fun <T : Activity> abrirLista(boton: Int, clase: Class<T>): T {
        val principal = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        principal.findViewById<View>(boton).performClick()
        return siguiente(principal, clase)
    }

    /** Runs a refresh screen until it has copied its sheet and closed. */
    fun refrescar(clase: Class<out Activity>) {
        val pantalla = Robolectric.buildActivity(clase).setup().get()
        esperar { pantalla.isFinishing }
    }

    /** Taps row [posicion] of a screen's list (scrolled into view: its row view is made for it). */
    fun tocarFila(pantalla: Activity, posicion: Int) {
        val lista = pantalla.findViewById<ListView>(R.id.Viewitems)
        lista.performItemClick(lista.adapter.getView(posicion, null, lista), posicion, posicion.toLong())
    }

    /** Hands a scanned code back to the screen that opened the scanner. */
    fun escanear(pantalla: Activity, codigo: String) {
        val scanner = shadowOf(pantalla).nextStartedActivityForResult
        assertEquals(Intents.Scan.ACTION, scanner.intent.action)
        shadowOf(pantalla).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, codigo))
    }

    /** The u… fields of a book for the service's sheets. */
    fun libro(inventario: String, titulo: String, cantidad: String = "5", vararg mas: Pair<String, String>) =
        mapOf("uINVENTARIO" to inventario, "uTITULO" to titulo, "uAUTOR" to "Autor de $titulo", "uCANTIDAD" to cantidad,
            "uURL" to "example.org/$inventario", "uIMAGEN" to "null") + mas

    fun usuario(nombre: String, credencial: String) =
        mapOf("uNOMBRE" to nombre, "uCREDENCIAL" to credencial, "uTELEFONO" to "555", "uIMAGEN" to "null")
}
