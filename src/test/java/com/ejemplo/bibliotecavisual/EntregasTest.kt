/*
 * Runs the same loan and sale scenarios against whichever sheet, screens and texts a subclass
 * passes to the constructor. Before each test, the service gets two stock books, two rows on the
 * subclass's sheet and two users, and then the local tables are refreshed from them. Most tests
 * open the list through MainActivity and wait for its count toast. They then drive the screens
 * with the helpers in ConServicio and check the service's sheets, since those are what the app
 * writes to.
 */
package com.ejemplo.bibliotecavisual

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The jobs that loans (PrestadosTest) and sales (VendidosTest) share: their screens are built
 * alike, on their own sheet, with their own texts.
 */
abstract class EntregasTest(
    private val hoja: String, private val fecha: String, private val actualizar: Class<out Activity>,
    private val boton: Int, private val lista: Class<out Activity>, private val aviso: String,
    private val menuEntregar: Int, private val entregar: Class<out Activity>, private val avisoResta: String,
    private val editar: Class<out Activity>, private val avisoDevolucion: String, private val eliminado: String,
    private val compartir: Int, private val destinos: Map<Int, Class<out Activity>>,
) : ConServicio() {

    @Before
    fun entregas() {
        servicio.agregar("EXISTENCIA", libro("100001", "Alfa", "5"))
        servicio.agregar("EXISTENCIA", libro("200002", "Beta", "3"))
        // The date field's key is "u" plus the column name with each space replaced by "DE"; for
        // example, a column "A B" gives "uADEB". Luis's row is the only one with a picture, so its
        // picture is the service's picture 0.
        servicio.agregar(hoja, libro("200002", "Beta", "1", "uNOMBRE" to "Luis", "u" + fecha.replace(" ", "DE") to "'01/12/2026", "uIMAGEN" to foto()))
        servicio.agregar(hoja, libro("100001", "Alfa", "2", "uNOMBRE" to "Ana", "u" + fecha.replace(" ", "DE") to "'02/12/2026"))
        servicio.agregar("USUARIOS", usuario("Luis", "C-2"))
        servicio.agregar("USUARIOS", usuario("Ana", "C-1"))
        // The stock table, this sheet's table and the users table are refreshed in that order, so
        // that each screen finds its data locally.
        refrescar(ActualizarExistencia::class.java, actualizar, ActualizarUsuarios::class.java)
    }

    private fun abrir() = abrirLista(boton, lista, aviso)

    @Test
    fun handOverABookToAUser() {
        val existencia = abrirLista(R.id.btn_existencia, Existencia::class.java, "Base de datos Existencia Actualizada, 2 Registros")
        tocarFila(existencia, 0)
        shadowOf(existencia).clickMenuItem(menuEntregar)
        // The first hand-over screen is only turned and then discarded; the menu is used again to
        // get the one that the test fills in.
        girar(siguiente(existencia, entregar))
        shadowOf(existencia).clickMenuItem(menuEntregar)
        val pantalla = siguiente(existencia, entregar)
        assertEquals("Alfa", pantalla.findViewById<EditText>(R.id.et_titulo).text.toString())
        val usuarios = pantalla.findViewById<Spinner>(R.id.spinnernombre).adapter
        // Ana is listed before Luis, although Luis was added to USERS first.
        assertEquals(listOf("Ana", "Luis"), (0 until usuarios.count).map { usuarios.getItem(it) })
        // Position 1 is Luis, who therefore receives the book.
        elegir(pantalla, R.id.spinnernombre, 1)
        pantalla.findViewById<EditText>(R.id.et_cantidad).setText("2")
        pantalla.findViewById<Button>(R.id.btn_add_user).performClick()
        esperar { ShadowToast.showedToast(avisoResta) }
        assertTrue(ShadowToast.showedToast("Se agrego un nuevo Registro con Titulo Alfa"))
        val fila = servicio.hoja(hoja).last()
        // The date column holds today's date in dd/MM/yyyy.
        assertEquals(listOf("100001", "Luis", "2", SimpleDateFormat("dd/MM/yyyy").format(Date())),
            listOf(fila["INVENTARIO"], fila["NOMBRE"], fila["CANTIDAD"], fila[fecha]))
        // Row 0 of EXISTENCIA is 100001, which held 5: handing over 2 leaves 3.
        assertEquals("3", servicio.hoja("EXISTENCIA")[0]["CANTIDAD"])
        assertTrue(pantalla.isFinishing)
    }

    @Test
    fun browseAndFind() {
        val pantalla = abrir()
        assertEquals(listOf("Ana", "Luis"), filas(pantalla, R.id.NOMBRE))
        // "bet" matches "Beta" in lower case, so only Luis's row is left.
        pantalla.findViewById<EditText>(R.id.etbuscar).setText("bet")
        assertEquals(listOf("Luis"), filas(pantalla, R.id.NOMBRE))
        // Moving to position 1 and back to 0 filters the list by the first title, which leaves
        // Ana's Alfa.
        elegir(pantalla, R.id.spinner1, 1)
        elegir(pantalla, R.id.spinner1, 0)
        assertEquals(listOf("Ana"), filas(pantalla, R.id.NOMBRE))
        pantalla.findViewById<FloatingActionButton>(R.id.btnScanner).performClick()
        // Only 200002 contains "00002", so the scan leaves Luis's row.
        escanear(pantalla, "00002")
        assertEquals(listOf("Luis"), filas(pantalla, R.id.NOMBRE))
        pantalla.findViewById<FloatingActionButton>(R.id.btnlink).performClick()
        assertEquals("http://example.org/200002", shadowOf(pantalla).nextStartedActivity.data.toString())
        pantalla.findViewById<FloatingActionButton>(R.id.btnvertodo).performClick()
        assertEquals(listOf("Ana", "Luis"), filas(pantalla, R.id.NOMBRE))
        assertEquals("Se Muestran 2 Registros", ShadowToast.getTextOfLatestToast())
        pantalla.findViewById<EditText>(R.id.etbuscar).setText("Alfa")
        // The mt menu entry shows every row even while the search field holds text.
        shadowOf(pantalla).clickMenuItem(R.id.mt)
        assertEquals(listOf("Ana", "Luis"), filas(pantalla, R.id.NOMBRE))

        // Row 1 is Luis, whose picture is the service's picture 0.
        tocarFila(pantalla, 1)
        val imagen = pantalla.findViewById<ImageView>(R.id.verimagen)
        esperar { imagen.drawable != null }
        imagen.performClick()
        assertEquals(imagen(0), siguiente(pantalla, VerImagenGrande::class.java).urlimagen)
        pantalla.findViewById<FloatingActionButton>(R.id.btnlink).performClick()
        assertEquals("http://example.org/200002", shadowOf(pantalla).nextStartedActivity.data.toString())
        pantalla.findViewById<FloatingActionButton>(R.id.btnvoz).performClick()
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText.startsWith("Titulo:Beta"))
    }

    @Test
    fun editWithOrWithoutANewPicture() {
        val pantalla = abrir()
        pantalla.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        // Without a selected row, the edit button only shows this toast.
        assertEquals("Seleccione un Registro a Editar", ShadowToast.getTextOfLatestToast())

        tocarFila(pantalla, 0)
        pantalla.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        girar(siguiente(pantalla, editar))
        pantalla.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        val edicion = siguiente(pantalla, editar)
        assertEquals("Ana", edicion.findViewById<EditText>(R.id.et_ENombre).text.toString())
        edicion.findViewById<View>(R.id.EbtnScanner).performClick()
        escanear(edicion, "100001")
        edicion.findViewById<EditText>(R.id.et_ENombre).setText("Ana Maria")
        edicion.findViewById<EditText>(R.id.et_Eurl).setText("example.org/alfa")
        edicion.findViewById<Button>(R.id.Ebtn_EditarRegistro).performClick()
        esperar { ShadowToast.showedToast("Se Edito el Registro con Titulo Alfa") }
        // Ana's row is index 1 on the sheet, because it was added second.
        assertEquals(listOf("100001", "Ana Maria", "example.org/alfa"), listOf("INVENTARIO", "NOMBRE", "URL").map { servicio.hoja(hoja)[1][it] })

        // Row 1 of the list is Luis, which is index 0 on the sheet.
        tocarFila(pantalla, 1)
        pantalla.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        val otra = siguiente(pantalla, editar)
        elegirFoto(otra, R.id.Ebtn_image)
        otra.findViewById<EditText>(R.id.et_Etitulo).setText("Beta Dos")
        otra.findViewById<Button>(R.id.Ebtn_EditarRegistro).performClick()
        esperar { ShadowToast.showedToast("Se Edito el Registro con Titulo Beta Dos") }
        // The chosen picture is the second one sent, after Luis's first picture, hence imagen(1).
        assertEquals(listOf("Beta Dos", imagen(1)), listOf(servicio.hoja(hoja)[0]["TITULO"], servicio.hoja(hoja)[0]["IMAGEN"]))
    }

    @Test
    fun undoingMovesItToHistoryAndGivesTheQuantityBack() {
        val pantalla = abrir()
        // Row 1 is selected, and then the scan narrows the list to 100001.
        tocarFila(pantalla, 1)
        pantalla.findViewById<FloatingActionButton>(R.id.btnScanner).performClick()
        escanear(pantalla, "100001")
        val dialogos = ShadowDialog.getShownDialogs().size
        shadowOf(pantalla).clickMenuItem(R.id.menuEliminarRegistro)
        // The delete entry shows no new dialog after the scan.
        assertEquals(dialogos, ShadowDialog.getShownDialogs().size)

        // Row 0 of the narrowed list is Ana's 100001 with quantity 2.
        tocarFila(pantalla, 0)
        shadowOf(pantalla).clickMenuItem(R.id.menuEliminarRegistro)
        esperar { pantalla.isFinishing }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(ShadowToast.showedToast(avisoDevolucion))
        esperar { servicio.hoja("HISTORIAL").isNotEmpty() }
        assertEquals(listOf("200002"), servicio.hoja(hoja).map { it["INVENTARIO"] })
        val historial = servicio.hoja("HISTORIAL").single()
        assertEquals(listOf("100001", eliminado), listOf(historial["INVENTARIO"], historial["NOMBRE"]))
        // The 2 books come back to the stock's 5, which gives 7.
        assertEquals("7", servicio.hoja("EXISTENCIA")[0]["CANTIDAD"])
    }

    /**
     * When the history write fails, neither the sheet nor the stock changes.
     */
    @Test
    fun aRecordStaysWhenHistoryCannotTakeIt() {
        eliminarSinHistorial(abrir(), 0)
        assertEquals(2, servicio.hoja(hoja).size)
        assertEquals("5", servicio.hoja("EXISTENCIA")[0]["CANTIDAD"])
    }

    /**
     * The menu entries shared by both screens are added to the subclass's own destinations.
     */
    @Test
    fun theMenuMovesOn() = comprobarMenu(abrir(), compartir, destinos + mapOf(R.id.menuExistencia to Existencia::class.java,
        R.id.menuHistorial to Historial::class.java, R.id.menuUsuarios to Usuarios::class.java, R.id.regresar to MainActivity::class.java))
}
