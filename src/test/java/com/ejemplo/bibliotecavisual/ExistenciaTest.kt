package com.ejemplo.bibliotecavisual

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExistenciaTest : ConServicio() {

    @Before
    fun libros() {
        servicio.agregar("EXISTENCIA", libro("300003", "Gama"))
        servicio.agregar("EXISTENCIA", libro("100001", "Alfa", "5", "uIMAGEN" to android.util.Base64.encodeToString(jpeg(), 0)))
        servicio.agregar("EXISTENCIA", libro("200002", "Beta"))
        servicio.agregar("EXISTENCIA", libro("200022", "Beta"))
        refrescar(ActualizarExistencia::class.java)
    }

    private fun abrir(): Existencia {
        val existencia = abrirLista(R.id.btn_existencia, Existencia::class.java)
        esperar { ShadowToast.showedToast("Base de datos Existencia Actualizada, 4 Registros") }
        return existencia
    }

    private fun Existencia.lista() = findViewById<ListView>(R.id.Viewitems)
    private fun Existencia.codigos() = (lista().adapter as AdaptadorExistencia).items!!.map { it.inventario }
    private fun Existencia.elegir(posicion: Int) = tocarFila(this, posicion)

    @Test
    fun browseListsTheLocalBooksByTitleOrRefreshesWhenTheCountDiffers() {
        val existencia = abrir()
        assertEquals(listOf("100001", "200002", "200022", "300003"), existencia.codigos())
        val fila = existencia.lista().adapter.getView(0, null, existencia.lista())
        assertEquals("Alfa", fila.findViewById<android.widget.TextView>(R.id.TITULO).text.toString())

        servicio.agregar("EXISTENCIA", libro("400004", "Delta"))
        val otra = abrirLista(R.id.btn_existencia, Existencia::class.java)
        esperar { otra.isFinishing }
        assertEquals(ActualizarExistencia::class.java.name, shadowOf(otra).nextStartedActivity.component!!.className)
    }

    @Test
    fun findByTitleSpinnerScanAndShowAll() {
        val existencia = abrir()
        existencia.findViewById<EditText>(R.id.etbuscar).setText("et")
        assertEquals(listOf("200002", "200022"), existencia.codigos())

        val spinner = existencia.findViewById<Spinner>(R.id.spinner1)
        assertEquals(listOf("Alfa", "Beta", "Gama"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        spinner.setSelection(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("300003"), existencia.codigos())

        existencia.findViewById<FloatingActionButton>(R.id.btnScanner).performClick()
        escanear(existencia, "00022")
        assertEquals(listOf("200022"), existencia.codigos())

        existencia.findViewById<FloatingActionButton>(R.id.btnvertodo).performClick()
        assertEquals("Se Muestran 4 Registros", ShadowToast.getTextOfLatestToast())
        assertEquals(4, existencia.codigos().size)
        existencia.findViewById<EditText>(R.id.etbuscar).setText("Gama")
        shadowOf(existencia).clickMenuItem(R.id.mt)
        assertEquals(4, existencia.codigos().size)
    }

    @Test
    fun lookAtABookPictureLinkAndVoice() {
        val existencia = abrir()
        existencia.elegir(0)
        val imagen = existencia.findViewById<ImageView>(R.id.verimagen)
        esperar { imagen.drawable != null }
        imagen.performClick()
        val grande = siguiente(existencia, VerImagenGrande::class.java)
        assertEquals(servicio.url().replace("exec", "imagenes/0.jpg"), grande.urlimagen)
        grande.findViewById<ImageView>(R.id.imagenGrande).performClick()
        assertTrue(grande.isFinishing)

        existencia.findViewById<FloatingActionButton>(R.id.btnlink).performClick()
        val enlace = shadowOf(existencia).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, enlace.action)
        assertEquals("http://example.org/100001", enlace.data.toString())

        existencia.findViewById<FloatingActionButton>(R.id.btnvoz).performClick()
        val voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("Titulo:Alfa...Autor:Autor de Alfa", voz.lastSpokenText.substringBefore("...Lugar"))
        existencia.findViewById<FloatingActionButton>(R.id.btnnovoz).performClick()
        assertTrue(voz.isStopped)
    }

    private fun agregar(existencia: Existencia): AgregarRegistro {
        shadowOf(existencia).clickMenuItem(R.id.menuAgregarRegistro)
        return siguiente(existencia, AgregarRegistro::class.java)
    }

    private fun AgregarRegistro.llenar(inventario: String, titulo: String) {
        findViewById<EditText>(R.id.et_inventario).setText(inventario)
        findViewById<EditText>(R.id.et_titulo).setText(titulo)
        findViewById<EditText>(R.id.et_autor).setText("Autor de $titulo")
    }

    @Test
    fun addABookWithAPictureFromTheGalleryOrTheCamera() {
        val existencia = abrir()
        val nuevo = agregar(existencia)
        nuevo.llenar("500005", "Epsilon")
        nuevo.findViewById<android.widget.ImageButton>(R.id.btn_image).performClick()
        val galeria = shadowOf(nuevo).nextStartedActivityForResult
        val foto = Uri.parse("content://media/external/images/1")
        shadowOf(nuevo.contentResolver).registerInputStream(foto, ByteArrayInputStream(jpeg()))
        shadowOf(nuevo).receiveResult(galeria.intent, Activity.RESULT_OK, Intent().setData(foto))
        nuevo.findViewById<Button>(R.id.btn_add_user).performClick()
        esperar { ShadowToast.showedToast("Se agrego un nuevo Registro con Titulo Epsilon") }
        assertTrue(nuevo.isFinishing)
        assertEquals(ActualizarExistencia::class.java.name, shadowOf(nuevo).nextStartedActivity.component!!.className)
        val fila = servicio.hoja("EXISTENCIA").last()
        assertEquals("Epsilon", fila["TITULO"])
        assertEquals("1", fila["CANTIDAD"])
        assertTrue(fila["IMAGEN"]!!.startsWith(servicio.url().replace("/exec", "/imagenes/")))

        val otro = agregar(existencia)
        otro.llenar("600006", "Zeta")
        otro.findViewById<android.widget.ImageButton>(R.id.btn_camara).performClick()
        shadowOf(otro.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camara())
        otro.onRequestPermissionsResult(2, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val captura = shadowOf(otro).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captura.intent.action)
        shadowOf(otro).receiveResult(captura.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)))
        otro.findViewById<Button>(R.id.btn_add_user).performClick()
        esperar { ShadowToast.showedToast("Se agrego un nuevo Registro con Titulo Zeta") }
        assertTrue(servicio.hoja("EXISTENCIA").last()["IMAGEN"]!!.contains("/imagenes/"))
    }

    @Test
    fun addingACodeTheServiceHoldsAddsNothingAndAScannedStockCodeGoesToEdit() {
        val existencia = abrir()
        val nuevo = agregar(existencia)
        nuevo.llenar("200002", "Otra Beta")
        nuevo.findViewById<Button>(R.id.btn_add_user).performClick()
        esperar { ShadowToast.showedToast("Ya Existe un Registro con Inventario = a: 200002, Edite su cantidad en Editar Existencia") }
        assertEquals(4, servicio.hoja("EXISTENCIA").size)

        val otro = agregar(existencia)
        otro.findViewById<Button>(R.id.btnScanner).performClick()
        shadowOf(otro).nextStartedActivityForResult
        escanear(otro, "300003")
        val editar = siguiente(otro, EditarExistencia::class.java)
        assertEquals("Gama", editar.findViewById<EditText>(R.id.et_Etitulo).text.toString())
    }

    @Test
    fun editTheSelectedBookWithOrWithoutANewPicture() {
        val existencia = abrir()
        existencia.findViewById<EditText>(R.id.etbuscar).setText("a")
        existencia.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        assertEquals("Seleccione un Registro a Editar", ShadowToast.getTextOfLatestToast())

        existencia.elegir(3)
        existencia.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        val editar = siguiente(existencia, EditarExistencia::class.java)
        assertEquals("300003", editar.findViewById<EditText>(R.id.et_Einventario).text.toString())
        assertEquals("5", editar.findViewById<EditText>(R.id.et_Ecantidad).text.toString())
        editar.findViewById<EditText>(R.id.et_Etitulo).setText("Gama Segunda")
        editar.findViewById<EditText>(R.id.et_Ecantidad).setText("9")
        editar.findViewById<Button>(R.id.Ebtn_EditarRegistro).performClick()
        esperar { ShadowToast.showedToast("Se Edito el Registro con Titulo Gama Segunda") }
        val fila = servicio.hoja("EXISTENCIA")[0]
        assertEquals("Gama Segunda", fila["TITULO"])
        assertEquals("9", fila["CANTIDAD"])
        assertEquals("null", fila["IMAGEN"])

        val otra = siguiente(existencia.also { it.elegir(0); it.findViewById<FloatingActionButton>(R.id.btneditar).performClick() }, EditarExistencia::class.java)
        otra.findViewById<android.widget.ImageButton>(R.id.Ebtn_image).performClick()
        val galeria = shadowOf(otra).nextStartedActivityForResult
        val foto = Uri.parse("content://media/external/images/2")
        shadowOf(otra.contentResolver).registerInputStream(foto, ByteArrayInputStream(jpeg()))
        shadowOf(otra).receiveResult(galeria.intent, Activity.RESULT_OK, Intent().setData(foto))
        otra.findViewById<Button>(R.id.Ebtn_EditarRegistro).performClick()
        esperar { ShadowToast.showedToast("Se Edito el Registro con Titulo Alfa") }
        assertTrue(servicio.hoja("EXISTENCIA")[1]["IMAGEN"]!!.contains("/imagenes/"))
    }

    @Test
    fun deleteMovesTheBookToHistory() {
        val existencia = abrir()
        existencia.elegir(1)
        shadowOf(existencia).clickMenuItem(R.id.menuEliminarRegistro)
        esperar { ShadowToast.showedToast("Se Elimino el Registro Seleccionado") }
        esperar { servicio.hoja("HISTORIAL").isNotEmpty() }
        assertEquals(listOf("300003", "100001", "200022"), servicio.hoja("EXISTENCIA").map { it["INVENTARIO"] })
        val historial = servicio.hoja("HISTORIAL").single()
        assertEquals("200002", historial["INVENTARIO"])
        assertEquals("ELIMINADO DE EXISTENCIA", historial["NOMBRE"])
    }

    @Test
    fun addFromTheInternet() {
        val existencia = abrir()
        shadowOf(existencia).clickMenuItem(R.id.menuAgregarRegistro2)
        val web = siguiente(existencia, Webbrowser::class.java)
        val navegador = web.findViewById<WebView>(R.id.wb1)
        shadowOf(navegador).webViewClient.onPageFinished(navegador, "https://books.google.com.mx/books?id=x")
        web.findViewById<Button>(R.id.botoncode).performClick()
        escanear(web, "100001")
        siguiente(web, EditarExistencia::class.java)

        val otra = siguiente(existencia.also { shadowOf(it).clickMenuItem(R.id.menuAgregarRegistro2) }, Webbrowser::class.java)
        val vista = otra.findViewById<WebView>(R.id.wb1)
        shadowOf(vista).webViewClient.onPageFinished(vista, "https://books.google.com.mx/books?id=x")
        otra.findViewById<Button>(R.id.botonobtenerdatos).performClick()
        shadowOf(vista).lastEvaluatedJavascriptCallback.onReceiveValue(
            "\"Título\\tEl Libro\\nAutor\\tUna Autora\\nEdición\\tilustrada\\nEditor\\tEditorial Sur\\nISBN\\t9781234567890\\nN.º de páginas\\t320 páginas\"")
        val nuevo = siguiente(otra, AgregarRegistro::class.java)
        assertEquals(listOf("9781234567890", "El Libro", "Una Autora", "ilustrada", "Editorial Sur", "320 páginas"),
            listOf(R.id.et_inventario, R.id.et_titulo, R.id.et_autor, R.id.et_edicion, R.id.et_editorial, R.id.et_descripcion)
                .map { nuevo.findViewById<EditText>(it).text.toString() })
    }

    @Test
    fun theMenuMovesOn() {
        val existencia = abrir()
        val destinos = mapOf(R.id.menuHistorial to Historial::class.java, R.id.menuPrestados to Prestados::class.java,
            R.id.menuUsuarios to Usuarios::class.java, R.id.menuVendidos to Vendidos::class.java,
            R.id.menuAgregaraPrestados to Prestar::class.java, R.id.menuAgregaraVendidos to Vender::class.java,
            R.id.menuactualizarexistencia to ActualizarExistencia::class.java, R.id.regresar to MainActivity::class.java)
        for ((menu, destino) in destinos) {
            shadowOf(existencia).clickMenuItem(menu)
            assertEquals(destino.name, shadowOf(existencia).nextStartedActivity.component!!.className)
        }
        shadowOf(existencia).clickMenuItem(R.id.menucompartir)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(existencia).nextStartedActivity.action)
        assertNull(shadowOf(existencia).nextStartedActivity)
    }

    companion object {
        fun jpeg(): ByteArray = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()

        fun camara() = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "camara"; name = "camara.Captura" }
        }
    }
}
