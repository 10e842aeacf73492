package com.ejemplo.bibliotecavisual

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.os.Looper
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start(vaciar: Boolean = true): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        while (vaciar && shadowOf(activity).nextStartedActivity != null) Unit
        return activity
    }

    @Test
    fun firstStartMarksNoUrlAndKeepsTheListsClosed() {
        val activity = start(vaciar = false)
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = activity.getSharedPreferences("Preferences", 0)
        assertEquals("SIN CODIGO", prefs.getString("url", null))
        assertTrue(ShadowToast.showedToast("Su url de datos actual es: SIN CODIGO"))
        val shadow = shadowOf(activity)
        for (id in listOf(R.id.btn_existencia, R.id.btn_prestados, R.id.btn_vendidos, R.id.btn_historial, R.id.btn_usuarios)) {
            activity.findViewById<Button>(id).performClick()
            assertEquals("Agregue su Url de Base de Datos", ShadowToast.getTextOfLatestToast())
        }
        for (id in listOf(R.id.menuExistencia, R.id.menuPrestados, R.id.menuVendidos, R.id.menuHistorial, R.id.menuUsuarios)) {
            shadow.clickMenuItem(id)
            assertEquals("Agregue su Url de Base de Datos", ShadowToast.getTextOfLatestToast())
        }
        assertEquals(null, shadow.nextStartedActivity)
    }

    @Test
    fun dataAddressDialogStoresTheUrlAndRefreshesEveryList() {
        val activity = start()
        val shadow = shadowOf(activity)
        for (texto in listOf("", "http://127.0.0.1:8765/exec")) {
            shadow.clickMenuItem(R.id.menuurldata)
            val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
            dialogo.findViewById<EditText>(R.id.editTextDialogUserInput)!!.setText(texto)
            dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            if (texto == "") {
                assertEquals("Agregue una url de datos valida", ShadowToast.getTextOfLatestToast())
                assertEquals("SIN CODIGO", activity.getSharedPreferences("Preferences", 0).getString("url", null))
            }
        }
        assertEquals("http://127.0.0.1:8765/exec", activity.getSharedPreferences("Preferences", 0).getString("url", null))
        assertTrue(ShadowToast.showedToast("Se agrego como acceso a datos la siguiente url: http://127.0.0.1:8765/exec"))
        assertEquals(refrescos, generateSequence { shadow.nextStartedActivity?.component?.className }.toList().reversed())
    }

    @Test
    fun refreshAllNeedsWifiOrCellular() {
        val activity = start()
        activity.getSharedPreferences("Preferences", 0).edit().putString("url", "http://127.0.0.1:8765/exec").commit()
        val shadow = shadowOf(activity)
        val conexiones = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        conexiones.setNetworkCapabilities(activity.getSystemService(ConnectivityManager::class.java).activeNetwork, wifi)
        shadow.clickMenuItem(R.id.menuactualizartodo)
        assertEquals(refrescos, generateSequence { shadow.nextStartedActivity?.component?.className }.toList().reversed())

        conexiones.setActiveNetworkInfo(null)
        shadow.clickMenuItem(R.id.menuactualizartodo)
        assertEquals("No estas conectado a internet", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadow.nextStartedActivity)
    }

    private val refrescos = listOf(ActualizarExistencia::class.java, ActualizarPrestados::class.java, ActualizarVendidos::class.java,
        ActualizarHistorial::class.java, ActualizarUsuarios::class.java).map { it.name }

    @Test
    fun exitAndShare() {
        var activity = start()
        activity.findViewById<Button>(R.id.btnExit).performClick()
        assertTrue(activity.isFinishing)

        activity = start()
        shadowOf(activity).clickMenuItem(R.id.menusalir)
        assertTrue(activity.isFinishing)

        activity = start()
        val shadow = shadowOf(activity)
        shadow.clickMenuItem(R.id.menucompartir)
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Biblioteca Visual"))
    }
}
