/*
 * Checks the screens that copy one sheet of the data service into its local table, run one after
 * another from a shared table of cases. Each case names a screen, the toast it shows on success
 * and a lambda that reads the local table back as "key/name" strings. The expected lists and the
 * snapshots are matched to the cases by index, so their order must follow the order of casos().
 * The three tests cover a full copy, a missing url and a failed download.
 */
package com.ejemplo.bibliotecavisual

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ActualizarTest : ConServicio() {
    /**
     * locales reads the table again each time it is called, so the same case can give a before and
     * an after snapshot.
     */
    private class Caso(val pantalla: Class<out Activity>, val aviso: String, val locales: () -> List<String>)

    private fun casos() = listOf(
        Caso(ActualizarExistencia::class.java, "Base de Datos de Existencia Actualizada") { TABLACRUDExistencia(app).registros.map { it.inventario + "/" + it.titulo } },
        Caso(ActualizarPrestados::class.java, "Base de Datos de Prestamos Actualizada") { TABLACRUDPrestados(app).registros.map { it.inventario + "/" + it.nombre } },
        Caso(ActualizarVendidos::class.java, "Base de Datos de Ventas Actualizada") { TABLACRUDVendidos(app).registros.map { it.inventario + "/" + it.nombre } },
        Caso(ActualizarHistorial::class.java, "Base de Datos de Historial Actualizada") { TABLACRUDHistorial(app).registros.map { it.inventario + "/" + it.nombre } },
        Caso(ActualizarUsuarios::class.java, "Base de Datos de Usuarios Actualizada") { TABLACRUDUsuarios(app).registros.map { it.credencial + "/" + it.nombre } },
    )

    @Test
    fun eachScreenReplacesItsTableWithItsSheet() {
        servicio.agregar("EXISTENCIA", libro("100001", "Alfa"))
        servicio.agregar("EXISTENCIA", libro("100002", "Beta"))
        servicio.agregar("PRESTADOS", libro("100001", "Alfa", "1", "uNOMBRE" to "Ana"))
        servicio.agregar("VENDIDOS", libro("100002", "Beta", "1", "uNOMBRE" to "Luis"))
        servicio.agregar("HISTORIAL", libro("100003", "Gama", "1", "uNOMBRE" to "ELIMINADO DE EXISTENCIA"))
        servicio.agregar("USUARIOS", usuario("Ana", "C-1"))
        // This local row is not on any sheet, so its absence afterwards shows that the table was
        // replaced and not appended to.
        TABLACRUDExistencia(app).newRegistro(TablaExistencia("viejo", "Viejo", "", "", "", "", "", "", "", "", "", "", "", "", ""))
        // These entries are in the same order as casos(); for example, index 3 is the HISTORIAL
        // row, keyed by inventory and name.
        val esperado = listOf(listOf("100001/Alfa", "100002/Beta"), listOf("100001/Ana"), listOf("100002/Luis"),
            listOf("100003/ELIMINADO DE EXISTENCIA"), listOf("C-1/Ana"))
        casos().forEachIndexed { i, caso ->
            val pantalla = Robolectric.buildActivity(caso.pantalla).setup().get()
            esperar { ShadowToast.showedToast(caso.aviso) }
            // This advances the main looper's clock by 2 s, so that work posted with a delay runs
            // before the finishing check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertTrue(pantalla.isFinishing)
            assertEquals(esperado[i], caso.locales())
        }
    }

    @Test
    fun withoutUrlEachScreenCloses() {
        // Whatever the app does with this url, each screen must show the toast and close without
        // copying anything.
        app.getSharedPreferences("Preferences", 0).edit().putString("url", "SIN CODIGO").commit()
        for (caso in casos()) {
            // The toast is reset for each screen, so that the latest toast belongs to that screen.
            ShadowToast.reset()
            val pantalla = Robolectric.buildActivity(caso.pantalla).setup().get()
            assertEquals("Sin Url de Base de Datos", ShadowToast.getTextOfLatestToast())
            assertTrue(pantalla.isFinishing)
        }
    }

    @Test
    fun aFailedDownloadIsToldAndKeepsTheTable() {
        // The picture gives the service something to serve, so that imagen(0) names an address it
        // answers.
        servicio.agregar("EXISTENCIA", libro("100001", "Alfa", "5", "uIMAGEN" to foto()))
        for (hoja in listOf("PRESTADOS", "VENDIDOS", "HISTORIAL")) servicio.agregar(hoja, libro("100001", "Alfa", "1", "uNOMBRE" to "Ana"))
        servicio.agregar("USUARIOS", usuario("Ana", "C-1"))
        // All local tables are filled first, so that the snapshot below has rows whose loss would
        // show.
        refrescar(*casos().map { it.pantalla }.toTypedArray())
        val antes = casos().map { it.locales() }
        // Each failure is an action paired with the prefix of the toast it must cause. The second
        // failure runs with the url that the first one left.
        val fallas = listOf<Pair<() -> Any, String>>(
            { app.getSharedPreferences("Preferences", 0).edit().putString("url", imagen(0)).commit() } to "org.json.JSONException",
            { servicio.detener() } to "com.android.volley.")
        for ((fallar, aviso) in fallas) {
            fallar()
            casos().forEachIndexed { i, caso ->
                ShadowToast.reset()
                val pantalla = Robolectric.buildActivity(caso.pantalla).setup().get()
                esperar { ShadowToast.getTextOfLatestToast()?.startsWith(aviso) == true }
                assertTrue(pantalla.isFinishing)
                // Both must be false: the progress dialog is gone and the success toast never
                // appeared.
                assertFalse(ShadowDialog.getLatestDialog().isShowing || ShadowToast.showedToast(caso.aviso))
                assertEquals(antes[i], caso.locales())
            }
        }
    }
}
