package com.ejemplo.bibliotecavisual

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class VendidosTest : ConServicio() {

    @Before
    fun ventas() {
        servicio.agregar("EXISTENCIA", libro("100001", "Alfa", "5"))
        servicio.agregar("EXISTENCIA", libro("200002", "Beta", "3"))
        servicio.agregar("VENDIDOS", libro("200002", "Beta", "1", "uNOMBRE" to "Luis", "uFECHADEVENTA" to "'01/12/2026",
            "uIMAGEN" to android.util.Base64.encodeToString(ExistenciaTest.jpeg(), 0)))
        servicio.agregar("VENDIDOS", libro("100001", "Alfa", "2", "uNOMBRE" to "Ana", "uFECHADEVENTA" to "'02/12/2026"))
        servicio.agregar("USUARIOS", usuario("Luis", "C-2"))
        servicio.agregar("USUARIOS", usuario("Ana", "C-1"))
        refrescar(ActualizarExistencia::class.java)
        refrescar(ActualizarVendidos::class.java)
        refrescar(ActualizarUsuarios::class.java)
    }

    private fun abrir(): Vendidos {
        val vendidos = abrirLista(R.id.btn_vendidos, Vendidos::class.java)
        esperar { ShadowToast.showedToast("Base de datos Vendidos Actualizada, 2 Registros") }
        return vendidos
    }

    private fun Vendidos.lista() = findViewById<ListView>(R.id.Viewitems)
    private fun Vendidos.nombres() = (lista().adapter as AdaptadorVendidos).items!!.map { it.nombre }

    @Test
    fun sellABookToABuyer() {
        val existencia = abrirLista(R.id.btn_existencia, Existencia::class.java)
        esperar { ShadowToast.showedToast("Base de datos Existencia Actualizada, 2 Registros") }
        tocarFila(existencia, 0)
        shadowOf(existencia).clickMenuItem(R.id.menuAgregaraVendidos)
        val vender = siguiente(existencia, Vender::class.java)
        assertEquals("Alfa", vender.findViewById<EditText>(R.id.et_titulo).text.toString())
        val compradores = vender.findViewById<Spinner>(R.id.spinnernombre)
        assertEquals(listOf("Ana", "Luis"), (0 until compradores.adapter.count).map { compradores.adapter.getItem(it) })
        compradores.setSelection(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        vender.findViewById<EditText>(R.id.et_cantidad).setText("2")
        vender.findViewById<Button>(R.id.btn_add_user).performClick()
        esperar { ShadowToast.showedToast("Se Resto la Cantidad Vendida del Registro de la Hoja Existencia") }
        assertTrue(ShadowToast.showedToast("Se agrego un nuevo Registro con Titulo Alfa"))
        val venta = servicio.hoja("VENDIDOS").last()
        assertEquals(listOf("100001", "Luis", "2", SimpleDateFormat("dd/MM/yyyy").format(Date())),
            listOf(venta["INVENTARIO"], venta["NOMBRE"], venta["CANTIDAD"], venta["FECHA VENTA"]))
        assertEquals("3", servicio.hoja("EXISTENCIA")[0]["CANTIDAD"])
        assertTrue(vender.isFinishing)
    }

    @Test
    fun browseAndFindSales() {
        val vendidos = abrir()
        assertEquals(listOf("Ana", "Luis"), vendidos.nombres())
        vendidos.findViewById<EditText>(R.id.etbuscar).setText("bet")
        assertEquals(listOf("Luis"), vendidos.nombres())
        val spinner = vendidos.findViewById<Spinner>(R.id.spinner1)
        spinner.setSelection(0)
        spinner.setSelection(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("Luis"), vendidos.nombres())
        vendidos.findViewById<FloatingActionButton>(R.id.btnScanner).performClick()
        escanear(vendidos, "00001")
        assertEquals(listOf("Ana"), vendidos.nombres())
        vendidos.findViewById<FloatingActionButton>(R.id.btnvertodo).performClick()
        assertEquals(listOf("Ana", "Luis"), vendidos.nombres())
        assertEquals("Se Muestran 2 Registros", ShadowToast.getTextOfLatestToast())
        vendidos.findViewById<EditText>(R.id.etbuscar).setText("Alfa")
        shadowOf(vendidos).clickMenuItem(R.id.mt)
        assertEquals(listOf("Ana", "Luis"), vendidos.nombres())

        tocarFila(vendidos, 1)
        val imagen = vendidos.findViewById<ImageView>(R.id.verimagen)
        esperar { imagen.drawable != null }
        imagen.performClick()
        assertEquals(servicio.url().replace("exec", "imagenes/0.jpg"),
            siguiente(vendidos, VerImagenGrande::class.java).urlimagen)
        vendidos.findViewById<FloatingActionButton>(R.id.btnlink).performClick()
        assertEquals("http://example.org/200002", shadowOf(vendidos).nextStartedActivity.data.toString())
        vendidos.findViewById<FloatingActionButton>(R.id.btnvoz).performClick()
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText.startsWith("Titulo:Beta"))
    }

    @Test
    fun editASaleWithOrWithoutANewPicture() {
        val vendidos = abrir()
        vendidos.findViewById<EditText>(R.id.etbuscar).setText("a")
        vendidos.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        assertEquals("Seleccione un Registro a Editar", ShadowToast.getTextOfLatestToast())

        tocarFila(vendidos, 0)
        vendidos.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        val editar = siguiente(vendidos, EditarVendidos::class.java)
        assertEquals("Ana", editar.findViewById<EditText>(R.id.et_ENombre).text.toString())
        editar.findViewById<EditText>(R.id.et_ENombre).setText("Ana Maria")
        editar.findViewById<Button>(R.id.Ebtn_EditarRegistro).performClick()
        esperar { ShadowToast.showedToast("Se Edito el Registro con Titulo Alfa") }
        assertEquals("Ana Maria", servicio.hoja("VENDIDOS")[1]["NOMBRE"])

        tocarFila(vendidos, 1)
        vendidos.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        val otra = siguiente(vendidos, EditarVendidos::class.java)
        otra.findViewById<ImageButton>(R.id.Ebtn_image).performClick()
        val galeria = shadowOf(otra).nextStartedActivityForResult
        val foto = Uri.parse("content://media/external/images/3")
        shadowOf(otra.contentResolver).registerInputStream(foto, ByteArrayInputStream(ExistenciaTest.jpeg()))
        shadowOf(otra).receiveResult(galeria.intent, Activity.RESULT_OK, Intent().setData(foto))
        otra.findViewById<EditText>(R.id.et_Etitulo).setText("Beta Dos")
        otra.findViewById<Button>(R.id.Ebtn_EditarRegistro).performClick()
        esperar { ShadowToast.showedToast("Se Edito el Registro con Titulo Beta Dos") }
        val fila = servicio.hoja("VENDIDOS")[0]
        assertEquals("Beta Dos", fila["TITULO"])
        assertEquals(servicio.url().replace("exec", "imagenes/1.jpg"), fila["IMAGEN"])
    }

    @Test
    fun undoingASaleMovesItToHistoryAndGivesTheQuantityBack() {
        val vendidos = abrir()
        tocarFila(vendidos, 0)
        shadowOf(vendidos).clickMenuItem(R.id.menuEliminarRegistro)
        esperar { ShadowToast.showedToast("Se Agrego la Cantidad Eliminada de la Hoja Vendidos al Registro de la Hoja Existencia") }
        esperar { servicio.hoja("HISTORIAL").isNotEmpty() }
        assertEquals(listOf("200002"), servicio.hoja("VENDIDOS").map { it["INVENTARIO"] })
        val historial = servicio.hoja("HISTORIAL").single()
        assertEquals(listOf("100001", "ELIMINADO DE VENDIDOS"), listOf(historial["INVENTARIO"], historial["NOMBRE"]))
        assertEquals("7", servicio.hoja("EXISTENCIA")[0]["CANTIDAD"])
    }

    @Test
    fun theMenuMovesOn() {
        val vendidos = abrir()
        val destinos = mapOf(R.id.menuHistorial to Historial::class.java, R.id.menuExistencia to Existencia::class.java,
            R.id.menuUsuarios to Usuarios::class.java, R.id.menuPrestados to Prestados::class.java,
            R.id.menuactualizarvendidos to ActualizarVendidos::class.java, R.id.regresar to MainActivity::class.java)
        for ((menu, destino) in destinos) {
            shadowOf(vendidos).clickMenuItem(menu)
            assertEquals(destino.name, shadowOf(vendidos).nextStartedActivity.component!!.className)
        }
        shadowOf(vendidos).clickMenuItem(R.id.vcompartir)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(vendidos).nextStartedActivity.action)
        assertNull(shadowOf(vendidos).nextStartedActivity)
    }
}
