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
class PrestadosTest : ConServicio() {

    @Before
    fun prestamos() {
        servicio.agregar("EXISTENCIA", libro("100001", "Alfa", "5"))
        servicio.agregar("EXISTENCIA", libro("200002", "Beta", "3"))
        servicio.agregar("PRESTADOS", libro("200002", "Beta", "1", "uNOMBRE" to "Luis", "uFECHADEPRESTAMO" to "'01/12/2026",
            "uIMAGEN" to android.util.Base64.encodeToString(ExistenciaTest.jpeg(), 0)))
        servicio.agregar("PRESTADOS", libro("100001", "Alfa", "2", "uNOMBRE" to "Ana", "uFECHADEPRESTAMO" to "'02/12/2026"))
        servicio.agregar("USUARIOS", usuario("Luis", "C-2"))
        servicio.agregar("USUARIOS", usuario("Ana", "C-1"))
        refrescar(ActualizarExistencia::class.java)
        refrescar(ActualizarPrestados::class.java)
        refrescar(ActualizarUsuarios::class.java)
    }

    private fun abrir(): Prestados {
        val prestados = abrirLista(R.id.btn_prestados, Prestados::class.java)
        esperar { ShadowToast.showedToast("Base de datos Prestados Actualizada, 2 Registros") }
        return prestados
    }

    private fun Prestados.lista() = findViewById<ListView>(R.id.Viewitems)
    private fun Prestados.nombres() = (lista().adapter as AdaptadorPrestados).items!!.map { it.nombre }

    @Test
    fun lendABookToAUser() {
        val existencia = abrirLista(R.id.btn_existencia, Existencia::class.java)
        esperar { ShadowToast.showedToast("Base de datos Existencia Actualizada, 2 Registros") }
        tocarFila(existencia, 0)
        shadowOf(existencia).clickMenuItem(R.id.menuAgregaraPrestados)
        val prestar = siguiente(existencia, Prestar::class.java)
        assertEquals("Alfa", prestar.findViewById<EditText>(R.id.et_titulo).text.toString())
        val usuarios = prestar.findViewById<Spinner>(R.id.spinnernombre)
        assertEquals(listOf("Ana", "Luis"), (0 until usuarios.adapter.count).map { usuarios.adapter.getItem(it) })
        usuarios.setSelection(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        prestar.findViewById<EditText>(R.id.et_cantidad).setText("2")
        prestar.findViewById<Button>(R.id.btn_add_user).performClick()
        esperar { ShadowToast.showedToast("Se Resto la Cantidad Prestada del Registro de la Hoja Existencia") }
        assertTrue(ShadowToast.showedToast("Se agrego un nuevo Registro con Titulo Alfa"))
        val prestamo = servicio.hoja("PRESTADOS").last()
        assertEquals(listOf("100001", "Luis", "2", SimpleDateFormat("dd/MM/yyyy").format(Date())),
            listOf(prestamo["INVENTARIO"], prestamo["NOMBRE"], prestamo["CANTIDAD"], prestamo["FECHA PRESTAMO"]))
        assertEquals("3", servicio.hoja("EXISTENCIA")[0]["CANTIDAD"])
        assertTrue(prestar.isFinishing)
    }

    @Test
    fun browseAndFindLoans() {
        val prestados = abrir()
        assertEquals(listOf("Ana", "Luis"), prestados.nombres())
        prestados.findViewById<EditText>(R.id.etbuscar).setText("bet")
        assertEquals(listOf("Luis"), prestados.nombres())
        val spinner = prestados.findViewById<Spinner>(R.id.spinner1)
        spinner.setSelection(0)
        spinner.setSelection(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("Luis"), prestados.nombres())
        prestados.findViewById<FloatingActionButton>(R.id.btnScanner).performClick()
        escanear(prestados, "00001")
        assertEquals(listOf("Ana"), prestados.nombres())
        prestados.findViewById<FloatingActionButton>(R.id.btnvertodo).performClick()
        assertEquals(listOf("Ana", "Luis"), prestados.nombres())
        assertEquals("Se Muestran 2 Registros", ShadowToast.getTextOfLatestToast())
        prestados.findViewById<EditText>(R.id.etbuscar).setText("Alfa")
        shadowOf(prestados).clickMenuItem(R.id.mt)
        assertEquals(listOf("Ana", "Luis"), prestados.nombres())

        tocarFila(prestados, 1)
        val imagen = prestados.findViewById<ImageView>(R.id.verimagen)
        esperar { imagen.drawable != null }
        imagen.performClick()
        assertEquals(servicio.url().replace("exec", "imagenes/0.jpg"),
            siguiente(prestados, VerImagenGrande::class.java).urlimagen)
        prestados.findViewById<FloatingActionButton>(R.id.btnlink).performClick()
        assertEquals("http://example.org/200002", shadowOf(prestados).nextStartedActivity.data.toString())
        prestados.findViewById<FloatingActionButton>(R.id.btnvoz).performClick()
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText.startsWith("Titulo:Beta"))
    }

    @Test
    fun editALoanWithOrWithoutANewPicture() {
        val prestados = abrir()
        prestados.findViewById<EditText>(R.id.etbuscar).setText("a")
        prestados.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        assertEquals("Seleccione un Registro a Editar", ShadowToast.getTextOfLatestToast())

        tocarFila(prestados, 0)
        prestados.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        val editar = siguiente(prestados, EditarPrestados::class.java)
        assertEquals("Ana", editar.findViewById<EditText>(R.id.et_ENombre).text.toString())
        editar.findViewById<EditText>(R.id.et_ENombre).setText("Ana Maria")
        editar.findViewById<Button>(R.id.Ebtn_EditarRegistro).performClick()
        esperar { ShadowToast.showedToast("Se Edito el Registro con Titulo Alfa") }
        assertEquals("Ana Maria", servicio.hoja("PRESTADOS")[1]["NOMBRE"])

        tocarFila(prestados, 1)
        prestados.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        val otra = siguiente(prestados, EditarPrestados::class.java)
        otra.findViewById<ImageButton>(R.id.Ebtn_image).performClick()
        val galeria = shadowOf(otra).nextStartedActivityForResult
        val foto = Uri.parse("content://media/external/images/3")
        shadowOf(otra.contentResolver).registerInputStream(foto, ByteArrayInputStream(ExistenciaTest.jpeg()))
        shadowOf(otra).receiveResult(galeria.intent, Activity.RESULT_OK, Intent().setData(foto))
        otra.findViewById<EditText>(R.id.et_Etitulo).setText("Beta Dos")
        otra.findViewById<Button>(R.id.Ebtn_EditarRegistro).performClick()
        esperar { ShadowToast.showedToast("Se Edito el Registro con Titulo Beta Dos") }
        val fila = servicio.hoja("PRESTADOS")[0]
        assertEquals("Beta Dos", fila["TITULO"])
        assertEquals(servicio.url().replace("exec", "imagenes/1.jpg"), fila["IMAGEN"])
    }

    @Test
    fun returningALoanMovesItToHistoryAndGivesTheQuantityBack() {
        val prestados = abrir()
        tocarFila(prestados, 0)
        shadowOf(prestados).clickMenuItem(R.id.menuEliminarRegistro)
        esperar { ShadowToast.showedToast("Se Agrego la Cantidad Eliminada de la Hoja Prestamos al Registro de la Hoja Existencia") }
        esperar { servicio.hoja("HISTORIAL").isNotEmpty() }
        assertEquals(listOf("200002"), servicio.hoja("PRESTADOS").map { it["INVENTARIO"] })
        val historial = servicio.hoja("HISTORIAL").single()
        assertEquals(listOf("100001", "ELIMINADO DE PRESTADOS", "02/12/2026"),
            listOf(historial["INVENTARIO"], historial["NOMBRE"], historial["FECHA PRESTAMO"]))
        assertEquals("7", servicio.hoja("EXISTENCIA")[0]["CANTIDAD"])
    }

    @Test
    fun theMenuMovesOn() {
        val prestados = abrir()
        val destinos = mapOf(R.id.menuHistorial to Historial::class.java, R.id.menuExistencia to Existencia::class.java,
            R.id.menuUsuarios to Usuarios::class.java, R.id.menuVendidos to Vendidos::class.java,
            R.id.menuactualizarprestados to ActualizarPrestados::class.java, R.id.regresar to MainActivity::class.java)
        for ((menu, destino) in destinos) {
            shadowOf(prestados).clickMenuItem(menu)
            assertEquals(destino.name, shadowOf(prestados).nextStartedActivity.component!!.className)
        }
        shadowOf(prestados).clickMenuItem(R.id.pcompartir)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(prestados).nextStartedActivity.action)
        assertNull(shadowOf(prestados).nextStartedActivity)
    }
}
