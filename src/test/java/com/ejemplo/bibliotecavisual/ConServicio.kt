package com.ejemplo.bibliotecavisual

import android.app.Application
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ServicioDeDatos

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
    }

    @After
    fun detenerServicio() = servicio.detener()

    /** Runs the main looper until the condition holds (Volley answers on it), for at most 10 s. */
    fun esperar(condicion: () -> Boolean) {
        val limite = System.currentTimeMillis() + 10_000
        while (!condicion()) {
            check(System.currentTimeMillis() < limite) { "tiempo agotado" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The u… fields of a book for the service's sheets. */
    fun libro(inventario: String, titulo: String, cantidad: String = "5", vararg mas: Pair<String, String>) =
        mapOf("uINVENTARIO" to inventario, "uTITULO" to titulo, "uAUTOR" to "Autor de $titulo", "uCANTIDAD" to cantidad,
            "uURL" to "example.org/$inventario", "uIMAGEN" to "null") + mas

    fun usuario(nombre: String, credencial: String) =
        mapOf("uNOMBRE" to nombre, "uCREDENCIAL" to credencial, "uTELEFONO" to "555", "uIMAGEN" to "null")
}
