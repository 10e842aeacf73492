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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UsuariosTest : ConServicio() {

    @Before
    fun usuarios() {
        servicio.agregar("USUARIOS", usuario("Luis", "C-000002", "uIMAGEN" to foto()))
        servicio.agregar("USUARIOS", usuario("Ana", "C-000001"))
        refrescar(ActualizarUsuarios::class.java)
    }

    private fun abrir() = abrirLista(R.id.btn_usuarios, Usuarios::class.java, "Base de datos Usuarios Actualizada, 2 Registros")

    private fun Usuarios.nombres() = filas(this, R.id.NOMBRE)

    @Test
    fun browseAndFindUsers() {
        val usuarios = abrir()
        assertEquals(listOf("Ana", "Luis"), usuarios.nombres())
        assertEquals(listOf("C-000001", "C-000002"), filas(usuarios, R.id.CREDENCIAL))
        elegir(usuarios, R.id.spinner1, 1)
        assertEquals(listOf("Luis"), usuarios.nombres())
        usuarios.findViewById<EditText>(R.id.etbuscar).setText("an")
        assertEquals(listOf("Ana"), usuarios.nombres())
        usuarios.findViewById<FloatingActionButton>(R.id.btnScanner).performClick()
        escanear(usuarios, "000002")
        assertEquals(listOf("Luis"), usuarios.nombres())
        usuarios.findViewById<FloatingActionButton>(R.id.btnvertodo).performClick()
        assertEquals(listOf("Ana", "Luis"), usuarios.nombres())
        usuarios.findViewById<EditText>(R.id.etbuscar).setText("Luis")
        shadowOf(usuarios).clickMenuItem(R.id.mt)
        assertEquals(listOf("Ana", "Luis"), usuarios.nombres())

        tocarFila(usuarios, 1)
        val imagen = usuarios.findViewById<ImageView>(R.id.verimagen)
        esperar { imagen.drawable != null }
        imagen.performClick()
        assertEquals(imagen(0), siguiente(usuarios, VerImagenGrande::class.java).urlimagen)
        usuarios.findViewById<FloatingActionButton>(R.id.btnvoz).performClick()
        val voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertTrue(voz.lastSpokenText.startsWith("Nombre:Luis...Telefono:555"))
        usuarios.findViewById<FloatingActionButton>(R.id.btnnovoz).performClick()
        assertTrue(voz.isStopped)
    }

    @Test
    fun addAUserWithAScannedCredentialAndAPicture() {
        val usuarios = abrir()
        shadowOf(usuarios).clickMenuItem(R.id.menuusuarionuevo)
        val nuevo = siguiente(usuarios, UsuarioNuevo::class.java)
        nuevo.findViewById<EditText>(R.id.et_uNOMBRE).setText("Eva")
        nuevo.findViewById<EditText>(R.id.et_uCORREO).setText("eva@example.org")
        nuevo.findViewById<Button>(R.id.btnauScanner).performClick()
        escanear(nuevo, "C-000003")
        assertEquals("C-000003", nuevo.findViewById<EditText>(R.id.et_uCREDENCIAL).text.toString())
        tomarFoto(nuevo, R.id.btn_ucamara)
        nuevo.findViewById<Button>(R.id.btn_auadd_user).performClick()
        esperar { ShadowToast.showedToast("Se agrego un nuevo Registro con Nombre Eva") }
        assertEquals(ActualizarUsuarios::class.java.name, shadowOf(nuevo).nextStartedActivity.component!!.className)
        val fila = servicio.hoja("USUARIOS").last()
        assertEquals(listOf("Eva", "C-000003", "eva@example.org", imagen(1)),
            listOf(fila["NOMBRE"], fila["CREDENCIAL"], fila["CORREO"], fila["IMAGEN"]))
    }

    @Test
    fun editTheSelectedUserByTheCredentialItOpenedWith() {
        val usuarios = abrir()
        usuarios.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        assertEquals("Seleccione un Registro a Editar", ShadowToast.getTextOfLatestToast())

        tocarFila(usuarios, 0)
        usuarios.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        girar(siguiente(usuarios, EditarUsuario::class.java))
        usuarios.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        val editar = siguiente(usuarios, EditarUsuario::class.java)
        assertEquals("Ana", editar.findViewById<EditText>(R.id.et_UNOMBRE).text.toString())
        editar.findViewById<View>(R.id.btnUScanner).performClick()
        escanear(editar, "C-000009")
        editar.findViewById<EditText>(R.id.et_UTELEFONO).setText("777")
        editar.findViewById<Button>(R.id.btn_UEditarRegistro).performClick()
        esperar { ShadowToast.showedToast("Se Edito el Registro con Nombre Ana") }
        val fila = servicio.hoja("USUARIOS")[1]
        assertEquals(listOf("C-000009", "777"), listOf(fila["CREDENCIAL"], fila["TELEFONO"]))

        tocarFila(usuarios, 1)
        usuarios.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        val otra = siguiente(usuarios, EditarUsuario::class.java)
        elegirFoto(otra, R.id.Ubtn_image)
        otra.findViewById<Button>(R.id.btn_UEditarRegistro).performClick()
        esperar { ShadowToast.showedToast("Se Edito el Registro con Nombre Luis") }
        assertEquals(imagen(1), servicio.hoja("USUARIOS")[0]["IMAGEN"])
    }

    @Test
    fun deleteAUser() {
        val usuarios = abrir()
        tocarFila(usuarios, 1)
        usuarios.findViewById<FloatingActionButton>(R.id.btnScanner).performClick()
        escanear(usuarios, "000001")
        usuarios.findViewById<FloatingActionButton>(R.id.btneditar).performClick()
        assertEquals("null", shadowOf(usuarios).nextStartedActivity.getStringExtra("imagenactual"))
        val dialogos = ShadowDialog.getShownDialogs().size
        shadowOf(usuarios).clickMenuItem(R.id.menuEliminarRegistro)
        assertEquals(dialogos, ShadowDialog.getShownDialogs().size)

        tocarFila(usuarios, 0)
        shadowOf(usuarios).clickMenuItem(R.id.menuEliminarRegistro)
        esperar { ShadowToast.showedToast("Se Elimino el Registro Seleccionado") }
        assertEquals(listOf("Luis"), servicio.hoja("USUARIOS").map { it["NOMBRE"] })
    }

    @Test
    fun theMenuMovesOn() = comprobarMenu(abrir(), R.id.menucompartir, mapOf(R.id.menuExistencia to Existencia::class.java,
        R.id.menuPrestados to Prestados::class.java, R.id.menuHistorial to Historial::class.java, R.id.menuVendidos to Vendidos::class.java,
        R.id.menuusuarionuevo to UsuarioNuevo::class.java, R.id.menuactualizarusuarios to ActualizarUsuarios::class.java,
        R.id.regresar to MainActivity::class.java))
}
