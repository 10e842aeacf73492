package com.ejemplo.bibliotecavisual

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistorialTest : ConServicio() {

    @Before
    fun historial() {
        servicio.agregar("HISTORIAL", libro("300003", "Gama", "1", "uNOMBRE" to "ELIMINADO DE EXISTENCIA",
            "uIMAGEN" to foto()))
        servicio.agregar("HISTORIAL", libro("100001", "Alfa", "2", "uNOMBRE" to "ELIMINADO DE PRESTADOS", "uFECHADEPRESTAMO" to "'02/12/2026"))
        refrescar(ActualizarHistorial::class.java)
    }

    private fun abrir() = abrirLista(R.id.btn_historial, Historial::class.java, "Base de datos Historial Actualizada, 2 Registros")

    private fun Historial.codigos() = filas(this, R.id.INVENTARIO)

    @Test
    fun browseAndFindHistory() {
        val historial = abrir()
        assertEquals(listOf("100001", "300003"), historial.codigos())
        assertEquals(listOf("ELIMINADO DE PRESTADOS", "ELIMINADO DE EXISTENCIA"), filas(historial, R.id.NOMBRE))
        assertEquals(listOf("02/12/2026", ""), filas(historial, R.id.FECHAPRESTAMO))
        elegir(historial, R.id.spinner1, 1)
        assertEquals(listOf("300003"), historial.codigos())
        historial.findViewById<EditText>(R.id.etbuscar).setText("alf")
        assertEquals(listOf("100001"), historial.codigos())
        historial.findViewById<FloatingActionButton>(R.id.btnScanner).performClick()
        escanear(historial, "00003")
        assertEquals(listOf("300003"), historial.codigos())
        historial.findViewById<FloatingActionButton>(R.id.btnlink).performClick()
        assertEquals("http://example.org/300003", shadowOf(historial).nextStartedActivity.data.toString())
        historial.findViewById<FloatingActionButton>(R.id.btnvertodo).performClick()
        assertEquals(listOf("100001", "300003"), historial.codigos())
        historial.findViewById<EditText>(R.id.etbuscar).setText("Alfa")
        shadowOf(historial).clickMenuItem(R.id.mt)
        assertEquals(listOf("100001", "300003"), historial.codigos())

        tocarFila(historial, 1)
        val imagen = historial.findViewById<ImageView>(R.id.verimagen)
        esperar { imagen.drawable != null }
        imagen.performClick()
        assertEquals(imagen(0), siguiente(historial, VerImagenGrande::class.java).urlimagen)
        historial.findViewById<FloatingActionButton>(R.id.btnlink).performClick()
        assertEquals("http://example.org/300003", shadowOf(historial).nextStartedActivity.data.toString())
        historial.findViewById<FloatingActionButton>(R.id.btnvoz).performClick()
        val voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertTrue(voz.lastSpokenText.startsWith("Titulo:Gama"))
        historial.findViewById<FloatingActionButton>(R.id.btnnovoz).performClick()
        assertTrue(voz.isStopped)
    }

    @Test
    fun editAHistoryRowWithOrWithoutANewPicture() {
        val historial = abrir()
        historial.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        assertEquals("Seleccione un Registro a Editar", ShadowToast.getTextOfLatestToast())

        tocarFila(historial, 0)
        historial.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        val editar = siguiente(historial, EditarHistorial::class.java)
        assertEquals("ELIMINADO DE PRESTADOS", editar.findViewById<EditText>(R.id.et_ENombre).text.toString())
        editar.findViewById<View>(R.id.EbtnScanner).performClick()
        escanear(editar, "100001")
        editar.findViewById<EditText>(R.id.et_Elugar).setText("Estante 4")
        editar.findViewById<EditText>(R.id.et_Eurl).setText("example.org/alfa")
        editar.findViewById<Button>(R.id.Ebtn_EditarRegistro).performClick()
        esperar { ShadowToast.showedToast("Se Edito el Registro con Titulo Alfa") }
        assertEquals(listOf("100001", "Estante 4", "example.org/alfa"), listOf("INVENTARIO", "LUGAR", "URL").map { servicio.hoja("HISTORIAL")[1][it] })

        tocarFila(historial, 1)
        historial.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        val otra = siguiente(historial, EditarHistorial::class.java)
        tomarFoto(otra, R.id.Eboton_camara)
        otra.findViewById<Button>(R.id.Ebtn_EditarRegistro).performClick()
        esperar { ShadowToast.showedToast("Se Edito el Registro con Titulo Gama") }
        assertEquals(imagen(1), servicio.hoja("HISTORIAL")[0]["IMAGEN"])
    }

    @Test
    fun deleteAHistoryRow() {
        val historial = abrir()
        tocarFila(historial, 1)
        shadowOf(historial).clickMenuItem(R.id.menuEliminarRegistro)
        esperar { ShadowToast.showedToast("Se Elimino el Registro Seleccionado") }
        assertEquals(listOf("100001"), servicio.hoja("HISTORIAL").map { it["INVENTARIO"] })
    }

    @Test
    fun theMenuMovesOn() = comprobarMenu(abrir(), R.id.hcompartir, mapOf(R.id.menuExistencia to Existencia::class.java,
        R.id.menuPrestados to Prestados::class.java, R.id.menuUsuarios to Usuarios::class.java, R.id.menuVendidos to Vendidos::class.java,
        R.id.menuactualizarhistorial to ActualizarHistorial::class.java, R.id.regresar to MainActivity::class.java))
}
