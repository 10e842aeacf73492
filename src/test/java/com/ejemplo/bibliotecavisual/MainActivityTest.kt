package com.ejemplo.bibliotecavisual

import android.content.Intent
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

    private fun start(): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    @Test
    fun firstStartMarksNoUrlAndKeepsTheListsClosed() {
        val activity = start()
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = activity.getSharedPreferences("Preferences", 0)
        assertEquals("SIN CODIGO", prefs.getString("url", null))
        assertTrue(ShadowToast.showedToast("Su url de datos actual es: SIN CODIGO"))
        val shadow = shadowOf(activity)
        while (shadow.nextStartedActivity != null) Unit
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
    fun exitAndShare() {
        var activity = start()
        activity.findViewById<Button>(R.id.btnExit).performClick()
        assertTrue(activity.isFinishing)

        activity = start()
        shadowOf(activity).clickMenuItem(R.id.menusalir)
        assertTrue(activity.isFinishing)

        activity = start()
        val shadow = shadowOf(activity)
        while (shadow.nextStartedActivity != null) Unit
        shadow.clickMenuItem(R.id.menucompartir)
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Biblioteca Visual"))
    }
}
