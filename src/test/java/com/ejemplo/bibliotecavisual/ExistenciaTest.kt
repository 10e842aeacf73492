/*
 * Tests the stock screen against four books on the EXISTENCIA sheet, copied into the local table
 * before each test. The tests cover listing, filtering, picture, link and voice, adding from a
 * form, the camera, the gallery or a web page, editing, deleting into HISTORIAL and the menu.
 * Books are added out of code order, and Beta appears twice under different codes, so the checks
 * show sorting by title and matching on parts of codes. Alfa holds the only picture, which makes
 * it the service's picture 0. Every later picture takes the next number.
 */
package com.ejemplo.bibliotecavisual

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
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
class ExistenciaTest : ConServicio() {

    @Before
    fun libros() {
        servicio.agregar("EXISTENCIA", libro("300003", "Gama"))
        servicio.agregar("EXISTENCIA", libro("100001", "Alfa", "5", "uIMAGEN" to foto()))
        servicio.agregar("EXISTENCIA", libro("200002", "Beta"))
        servicio.agregar("EXISTENCIA", libro("200022", "Beta"))
        refrescar(ActualizarExistencia::class.java)
    }

    /**
     * The toast's count of 4 is the number of books on the sheet.
     */
    private fun abrir() = abrirLista(R.id.btn_existencia, Existencia::class.java, "Base de datos Existencia Actualizada, 4 Registros")

    /**
     * The codes are read from each list row's INVENTARIO view, in display order.
     */
    private fun Existencia.codigos() = filas(this, R.id.INVENTARIO)

    @Test
    fun browseListsTheLocalBooksByTitleOrRefreshesWhenTheCountDiffers() {
        val existencia = abrir()
        // The rows are sorted by title, and the two Betas follow code order here.
        assertEquals(listOf("100001", "200002", "200022", "300003"), existencia.codigos())
        assertEquals(listOf("Alfa", "Beta", "Beta", "Gama"), filas(existencia, R.id.TITULO))

        // Now the service holds 5 books while the local table holds 4, so the next list screen
        // sees different counts and closes to start ActualizarExistencia.
        servicio.agregar("EXISTENCIA", libro("400004", "Delta"))
        // No toast is awaited here, because this screen closes instead of showing its count.
        val otra = abrirLista(R.id.btn_existencia, Existencia::class.java)
        esperar { otra.isFinishing }
        assertEquals(ActualizarExistencia::class.java.name, shadowOf(otra).nextStartedActivity.component!!.className)
    }

    @Test
    fun findByTitleSpinnerScanAndShowAll() {
        val existencia = abrir()
        // "et" matches both Beta titles.
        existencia.findViewById<EditText>(R.id.etbuscar).setText("et")
        assertEquals(listOf("200002", "200022"), existencia.codigos())

        val spinner = existencia.findViewById<Spinner>(R.id.spinner1)
        // The spinner lists each title once, sorted, even though Beta appears twice.
        assertEquals(listOf("Alfa", "Beta", "Gama"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        // Position 2 is Gama, whose only code is 300003.
        elegir(existencia, R.id.spinner1, 2)
        assertEquals(listOf("300003"), existencia.codigos())

        existencia.findViewById<FloatingActionButton>(R.id.btnScanner).performClick()
        // "00022" is contained in 200022 but not in 200002.
        escanear(existencia, "00022")
        assertEquals(listOf("200022"), existencia.codigos())
        existencia.findViewById<FloatingActionButton>(R.id.btnlink).performClick()
        assertEquals("http://example.org/200022", shadowOf(existencia).nextStartedActivity.data.toString())

        existencia.findViewById<FloatingActionButton>(R.id.btnvertodo).performClick()
        assertEquals("Se Muestran 4 Registros", ShadowToast.getTextOfLatestToast())
        assertEquals(4, existencia.codigos().size)
        // The mt menu entry shows all 4 rows even while the search field holds "Gama".
        existencia.findViewById<EditText>(R.id.etbuscar).setText("Gama")
        shadowOf(existencia).clickMenuItem(R.id.mt)
        assertEquals(4, existencia.codigos().size)
    }

    @Test
    fun lookAtABookPictureLinkAndVoice() {
        val existencia = abrir()
        // Row 0 is Alfa, the only book with a picture.
        tocarFila(existencia, 0)
        val imagen = existencia.findViewById<ImageView>(R.id.verimagen)
        // The picture loads through the looper, so the test waits for the drawable before tapping.
        esperar { imagen.drawable != null }
        imagen.performClick()
        val grande = siguiente(existencia, VerImagenGrande::class.java)
        // Alfa's picture was the first one sent, so the large view gets imagen(0).
        assertEquals(imagen(0), grande.urlimagen)
        grande.findViewById<ImageView>(R.id.imagenGrande).performClick()
        // Tapping the large picture closes its screen.
        assertTrue(grande.isFinishing)

        existencia.findViewById<FloatingActionButton>(R.id.btnlink).performClick()
        val enlace = shadowOf(existencia).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, enlace.action)
        assertEquals("http://example.org/100001", enlace.data.toString())

        existencia.findViewById<FloatingActionButton>(R.id.btnvoz).performClick()
        val voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Only the part before "...Lugar" is compared.
        assertEquals("Titulo:Alfa...Autor:Autor de Alfa", voz.lastSpokenText.substringBefore("...Lugar"))
        existencia.findViewById<FloatingActionButton>(R.id.btnnovoz).performClick()
        assertTrue(voz.isStopped)
    }

    /**
     * Opens the add screen from the stock menu and fills in only the code and the title.
     */
    private fun agregar(existencia: Existencia, inventario: String, titulo: String): AgregarRegistro {
        shadowOf(existencia).clickMenuItem(R.id.menuAgregarRegistro)
        return siguiente(existencia, AgregarRegistro::class.java).apply {
            findViewById<EditText>(R.id.et_inventario).setText(inventario)
            findViewById<EditText>(R.id.et_titulo).setText(titulo)
        }
    }

    @Test
    fun addABookWithAPictureFromTheGalleryOrTheCamera() {
        val existencia = abrir()
        val nuevo = agregar(existencia, "500005", "Epsilon")
        // The gallery picture is the second one sent, after Alfa's, which makes it imagen(1).
        elegirFoto(nuevo, R.id.btn_image)
        nuevo.findViewById<Button>(R.id.btn_add_user).performClick()
        esperar { ShadowToast.showedToast("Se agrego un nuevo Registro con Titulo Epsilon") }
        assertTrue(nuevo.isFinishing)
        // After adding, the screen closes and starts the stock refresh.
        assertEquals(ActualizarExistencia::class.java.name, shadowOf(nuevo).nextStartedActivity.component!!.className)
        val fila = servicio.hoja("EXISTENCIA").last()
        // The quantity was never filled in, and the row is stored with "1".
        assertEquals(listOf("Epsilon", "1", imagen(1)), listOf(fila["TITULO"], fila["CANTIDAD"], fila["IMAGEN"]))

        // The camera's picture is the third one sent, hence imagen(2) below.
        val otro = agregar(existencia, "600006", "Zeta")
        tomarFoto(otro, R.id.btn_camara)
        otro.findViewById<Button>(R.id.btn_add_user).performClick()
        esperar { ShadowToast.showedToast("Se agrego un nuevo Registro con Titulo Zeta") }
        assertEquals(imagen(2), servicio.hoja("EXISTENCIA").last()["IMAGEN"])
    }

    @Test
    fun addingACodeTheServiceHoldsAddsNothingAndAScannedStockCodeGoesToEdit() {
        val existencia = abrir()
        val nuevo = agregar(existencia, "200002", "Otra Beta")
        nuevo.findViewById<Button>(R.id.btn_add_user).performClick()
        // The service already holds 200002, so nothing is added and the sheet keeps 4 rows.
        esperar { ShadowToast.showedToast("Ya Existe un Registro con Inventario = a: 200002, Edite su cantidad en Editar Existencia") }
        assertEquals(4, servicio.hoja("EXISTENCIA").size)

        val otro = agregar(existencia, "", "")
        otro.findViewById<Button>(R.id.btnScanner).performClick()
        // Scanning a code that is already in stock leads from the add screen to the edit screen,
        // filled in with that book.
        escanear(otro, "300003")
        val editar = siguiente(otro, EditarExistencia::class.java)
        assertEquals("Gama", editar.findViewById<EditText>(R.id.et_Etitulo).text.toString())
    }

    @Test
    fun editTheSelectedBookWithOrWithoutANewPicture() {
        val existencia = abrir()
        existencia.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        assertEquals("Seleccione un Registro a Editar", ShadowToast.getTextOfLatestToast())

        // Row 3 of the title-sorted list is Gama, 300003.
        tocarFila(existencia, 3)
        existencia.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        girar(siguiente(existencia, EditarExistencia::class.java))
        existencia.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        val editar = siguiente(existencia, EditarExistencia::class.java)
        assertEquals("300003", editar.findViewById<EditText>(R.id.et_Einventario).text.toString())
        editar.findViewById<View>(R.id.EbtnScanner).performClick()
        escanear(editar, "300003")
        // The scan reloads the book's fields, which brings back its quantity of 5.
        assertEquals("5", editar.findViewById<EditText>(R.id.et_Ecantidad).text.toString())
        editar.findViewById<EditText>(R.id.et_Etitulo).setText("Gama Segunda")
        editar.findViewById<EditText>(R.id.et_Ecantidad).setText("9")
        editar.findViewById<Button>(R.id.Ebtn_EditarRegistro).performClick()
        esperar { ShadowToast.showedToast("Se Edito el Registro con Titulo Gama Segunda") }
        // Gama was added first, so it is index 0 on the sheet. With no new picture, its IMAGEN
        // stays "null".
        val fila = servicio.hoja("EXISTENCIA")[0]
        assertEquals(listOf("Gama Segunda", "9", "null"), listOf(fila["TITULO"], fila["CANTIDAD"], fila["IMAGEN"]))

        // Row 0 is Alfa, which is index 1 on the sheet.
        tocarFila(existencia, 0)
        existencia.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        val otra = siguiente(existencia, EditarExistencia::class.java)
        elegirFoto(otra, R.id.Ebtn_image)
        otra.findViewById<Button>(R.id.Ebtn_EditarRegistro).performClick()
        esperar { ShadowToast.showedToast("Se Edito el Registro con Titulo Alfa") }
        // The chosen picture is the second one sent, so it becomes imagen(1).
        assertEquals(imagen(1), servicio.hoja("EXISTENCIA")[1]["IMAGEN"])
    }

    @Test
    fun deleteMovesTheBookToHistory() {
        val existencia = abrir()
        // Row 1 is 200002, the first Beta.
        tocarFila(existencia, 1)
        shadowOf(existencia).clickMenuItem(R.id.menuEliminarRegistro)
        esperar { ShadowToast.showedToast("Se Elimino el Registro Seleccionado") }
        esperar { servicio.hoja("HISTORIAL").isNotEmpty() }
        // The remaining rows keep their sheet order, and only 200002 is gone.
        assertEquals(listOf("300003", "100001", "200022"), servicio.hoja("EXISTENCIA").map { it["INVENTARIO"] })
        val historial = servicio.hoja("HISTORIAL").single()
        assertEquals(listOf("200002", "ELIMINADO DE EXISTENCIA"), listOf(historial["INVENTARIO"], historial["NOMBRE"]))
    }

    @Test
    fun aBookStaysWhenHistoryCannotTakeIt() {
        // Row 1 stays on the sheet when HISTORIAL rejects the write.
        eliminarSinHistorial(abrir(), 1)
        assertEquals(4, servicio.hoja("EXISTENCIA").size)
    }

    /**
     * Opens the web screen from the menu. Robolectric's WebView loads nothing, so the
     * page-finished callback is called here by hand with a books page url.
     */
    private fun navegador(existencia: Existencia): Pair<Webbrowser, WebView> {
        shadowOf(existencia).clickMenuItem(R.id.menuAgregarRegistro2)
        val web = siguiente(existencia, Webbrowser::class.java)
        val vista = web.findViewById<WebView>(R.id.wb1)
        shadowOf(vista).webViewClient.onPageFinished(vista, "https://books.google.com.mx/books?id=x")
        return web to vista
    }

    @Test
    fun addFromTheInternet() {
        val existencia = abrir()
        val (web, _) = navegador(existencia)
        web.findViewById<Button>(R.id.botoncode).performClick()
        escanear(web, "100001")
        // Scanning a code already in stock on the web screen opens the edit screen.
        siguiente(web, EditarExistencia::class.java)

        val (otra, vista) = navegador(existencia)
        otra.findViewById<Button>(R.id.botonobtenerdatos).performClick()
        // The JavaScript result is a JSON string of tab-separated label and value lines, which the
        // screen reads into a new add form.
        shadowOf(vista).lastEvaluatedJavascriptCallback.onReceiveValue(
            "\"Título\\tEl Libro\\nAutor\\tUna Autora\\nEdición\\tilustrada\\nEditor\\tEditorial Sur\\nISBN\\t9781234567890\\nN.º de páginas\\t320 páginas\"")
        val nuevo = siguiente(otra, AgregarRegistro::class.java)
        // The labels map to fields as follows: ISBN to inventory, Título to title, Autor to
        // author, Edición to edition, Editor to publisher, and the page count to the description.
        assertEquals(listOf("9781234567890", "El Libro", "Una Autora", "ilustrada", "Editorial Sur", "320 páginas"),
            listOf(R.id.et_inventario, R.id.et_titulo, R.id.et_autor, R.id.et_edicion, R.id.et_editorial, R.id.et_descripcion)
                .map { nuevo.findViewById<EditText>(it).text.toString() })
    }

    /**
     * Each listed menu entry must start its screen, and the share entry must start a chooser.
     */
    @Test
    fun theMenuMovesOn() = comprobarMenu(abrir(), R.id.menucompartir, mapOf(R.id.menuHistorial to Historial::class.java,
        R.id.menuPrestados to Prestados::class.java, R.id.menuUsuarios to Usuarios::class.java, R.id.menuVendidos to Vendidos::class.java,
        R.id.menuAgregaraPrestados to Prestar::class.java, R.id.menuAgregaraVendidos to Vender::class.java,
        R.id.menuactualizarexistencia to ActualizarExistencia::class.java, R.id.regresar to MainActivity::class.java))
}
