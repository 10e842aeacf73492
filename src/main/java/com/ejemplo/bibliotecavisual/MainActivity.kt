/*
 * Main menu screen. It keeps a data URL and a last-refresh text in the private "Preferences"
 * SharedPreferences, and uses the URL to decide whether the five section screens and the five
 * refresh screens may open. On-screen buttons and action-bar menu items go through the same check:
 * if "url" equals the placeholder "SIN CODIGO", a toast asks for a URL and nothing opens. Startup
 * writes the placeholder when no URL is stored and starts all five refreshes when no "datos" value
 * exists yet. Saving a URL from the menu dialog starts all five refreshes again, and so does the
 * "update all" item when a network is present.
 */
package com.ejemplo.bibliotecavisual

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Implements View.OnClickListener so the five section buttons share one onClick; the exit button
 * gets its own lambda instead.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * The button fields are nullable but assigned in onCreate, and later code dereferences them
     * with !!, so nothing may read them before onCreate runs.
     */
    var button_existencia: Button? = null
    var button_prestados: Button? = null
    var button_vendidos: Button? = null
    var button_historial: Button? = null
    var button_usuarios: Button? = null
    var buttonSalir: Button? = null
    /**
     * Assigned in onCreate. Every navigation and refresh method reads "url" from it and compares
     * the value to the placeholder before starting any activity.
     */
    var prefs: SharedPreferences? = null
    /**
     * Refers to this activity itself. It is used as the context for toasts, the URL dialog and the
     * connectivity check.
     */
    val context: Context = this@MainActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // supportActionBar!! throws if the theme provides no action bar, so this screen needs an
        // action-bar theme.
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setCustomView(R.layout.actionbarmainactivity)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setBackgroundDrawable(resources.getDrawable(R.drawable.biblioteca))

        // Each cast throws if the id is missing from activity_main or the view is not a Button.
        button_existencia =
            findViewById<View>(R.id.btn_existencia) as Button
        button_prestados =
            findViewById<View>(R.id.btn_prestados) as Button
        button_vendidos = findViewById<View>(R.id.btn_vendidos) as Button
        button_historial =
            findViewById<View>(R.id.btn_historial) as Button
        button_usuarios = findViewById<View>(R.id.btn_usuarios) as Button
        button_existencia!!.setOnClickListener(this)
        button_prestados!!.setOnClickListener(this)
        button_vendidos!!.setOnClickListener(this)
        button_historial!!.setOnClickListener(this)
        button_usuarios!!.setOnClickListener(this)
        // The exit button is not registered with this listener; its click handler is set at the
        // end of onCreate.
        buttonSalir = findViewById<View>(R.id.btnExit) as Button

        // Must be assigned before the URL and "datos" checks below, because they and every later
        // gate read from it.
        prefs = getSharedPreferences("Preferences", MODE_PRIVATE)
        //SI NO HAY URL GUARDADA SE MARCA COMO "SIN CODIGO"; PARA CAMBIARLA HAY QUE IR AL MENU
        if (prefs?.getString("url", null) == null || prefs?.getString(
                "url",
                null
            ) === ""
        ) {
            // Storing the placeholder means later gates find "SIN CODIGO" rather than null.
            // apply() updates the in-memory map at once, so the toast below already reads the
            // placeholder back.
            val editar = prefs?.edit()
            editar?.putString("url", "SIN CODIGO")
            editar?.apply()
            Toast.makeText(
                this@MainActivity,
                "Su url de datos actual es: " + prefs?.getString("url", null),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // A stored URL is shown unchanged. This branch writes nothing.
            Toast.makeText(
                this@MainActivity,
                "Su url de datos actual es: " + prefs?.getString("url", null),
                Toast.LENGTH_SHORT
            ).show()
        }

        //SOLO SE ACTUALIZAN LOS DATOS SI AUN NO SE HA GUARDADO UNA FECHA DE ACTUALIZACION
        // "datos" holds the text of the last refresh time. It is written here before the refreshes
        // start, and each Actualizar* call that runs writes it again. The value is only ever shown
        // to the user and never parsed back.
        if (prefs?.getString("datos", null) == null || prefs?.getString(
                "datos",
                null
            ) === ""
        ) {
            // Pattern gives the full weekday name, day of month, full month name, four-digit year
            // and a 12-hour clock with an AM/PM marker, all in the device's default locale.
            val fecha = SimpleDateFormat("EEEE, d MMMM yyyy, hh:mm:ss a").format(Calendar.getInstance().getTime())
            val editar = prefs?.edit()
            editar?.putString("datos", fecha)
            editar?.apply()
            // Each call makes its own URL check. On a first launch with no URL, the placeholder
            // was just stored, so all five calls only show the toast. Because "datos" was written
            // above, the next launch takes the else branch and starts no refresh.
            ActualizarExistencia()
            ActualizarPrestados()
            ActualizarVendidos()
            ActualizarHistorial()
            ActualizarUsuarios()
        } else {
            // The stored text is shown exactly as it was formatted when it was written.
            Toast.makeText(
                this@MainActivity, "Su ultima actualizacion de datos fue: " + prefs?.getString(
                    "datos",
                    null
                ), Toast.LENGTH_LONG
            ).show()
        }

        // finishAffinity() finishes this activity and every activity below it in the same task.
        buttonSalir!!.setOnClickListener { finishAffinity() }
    }

    /**
     * Returning true makes the inflated menu visible.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
// Inflate the menu; this adds items to the action bar if it is present.
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
// Handle action bar item clicks here. The action bar will
// automatically handle clicks on the Home/Up button, so long
// as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId
        // Button ids and menu ids are both matched here, and each pair leads to the same gated
        // screen. Every handled branch returns true to mark the item as consumed; any other id
        // goes to the superclass.
        return when (id) {
            R.id.btn_existencia -> {
                // getString(...).toString() turns a missing key into the text "null". That text
                // differs from the placeholder, so navigation would still go ahead.
                if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
                    Toast.makeText(
                        applicationContext,
                        "Agregue su Url de Base de Datos",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    startActivity(Intent(applicationContext, Existencia::class.java))
                }
                true
            }
            R.id.btn_prestados -> {
                if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
                    Toast.makeText(
                        applicationContext,
                        "Agregue su Url de Base de Datos",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    startActivity(Intent(applicationContext, Prestados::class.java))
                }
                true
            }
            R.id.btn_vendidos -> {
                if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
                    Toast.makeText(
                        applicationContext,
                        "Agregue su Url de Base de Datos",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    startActivity(Intent(applicationContext, Vendidos::class.java))
                }
                true
            }
            R.id.btn_historial -> {
                if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
                    Toast.makeText(
                        applicationContext,
                        "Agregue su Url de Base de Datos",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    startActivity(Intent(applicationContext, Historial::class.java))
                }
                true
            }
            R.id.btn_usuarios -> {
                if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
                    Toast.makeText(
                        applicationContext,
                        "Agregue su Url de Base de Datos",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    startActivity(Intent(applicationContext, Usuarios::class.java))
                }
                true
            }
            // The menu entries repeat the button branches above with the same check and the same
            // target activities.
            R.id.menuExistencia -> {
                if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
                    Toast.makeText(
                        applicationContext,
                        "Agregue su Url de Base de Datos",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    startActivity(Intent(applicationContext, Existencia::class.java))
                }
                true
            }
            R.id.menuPrestados -> {
                if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
                    Toast.makeText(
                        applicationContext,
                        "Agregue su Url de Base de Datos",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    startActivity(Intent(applicationContext, Prestados::class.java))
                }
                true
            }
            R.id.menuVendidos -> {
                if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
                    Toast.makeText(
                        applicationContext,
                        "Agregue su Url de Base de Datos",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    startActivity(Intent(applicationContext, Vendidos::class.java))
                }
                true
            }
            R.id.menuHistorial -> {
                if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
                    Toast.makeText(
                        applicationContext,
                        "Agregue su Url de Base de Datos",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    startActivity(Intent(applicationContext, Historial::class.java))
                }
                true
            }
            R.id.menuUsuarios -> {
                if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
                    Toast.makeText(
                        applicationContext,
                        "Agregue su Url de Base de Datos",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    startActivity(Intent(applicationContext, Usuarios::class.java))
                }
                true
            }
            // Only this path checks connectivity before refreshing; the startup and URL-save paths
            // start the refreshes without it.
            R.id.menuactualizartodo -> {
                // The English "Connected" toast comes before the five refresh calls, and each of
                // those calls still makes its own URL check.
                if (checarconeccion(context)) {
                    Toast.makeText(context, "Connected", Toast.LENGTH_SHORT).show()
                    ActualizarExistencia()
                    ActualizarPrestados()
                    ActualizarVendidos()
                    ActualizarHistorial()
                    ActualizarUsuarios()
                } else {
                    Toast.makeText(
                        applicationContext,
                        "No estas conectado a internet",
                        Toast.LENGTH_LONG
                    ).show()
                }
                true
            }
            // Builds a plain-text ACTION_SEND intent and opens it through a chooser with no title.
            R.id.menucompartir -> {
                val share = Intent()
                share.action = Intent.ACTION_SEND
                share.putExtra(
                    Intent.EXTRA_TEXT,
                    "Biblioteca Visual\nAplicación para dispositivos Android\nEs totalmente gratis y no contiene ningun tipo de publicidad\nDescarga desde Google Playstore\nhttps://play.google.com/store/apps/details?id=com.ejemplo.bibliotecavisual"
                )
                share.type = "text/plain"
                startActivity(Intent.createChooser(share, null))
                true
            }
            R.id.menusalir -> {
                finishAffinity()
                true
            }
            // The layout is inflated with a null parent because the dialog becomes its container
            // through setView.
            R.id.menuurldata -> {
                val mView = LayoutInflater.from(context).inflate(R.layout.urldedatos, null)
                val alertBuilder = AlertDialog.Builder(context)
                alertBuilder.setView(mView)
                // !! throws if urldedatos has no EditText with this id.
                val userInput = mView.findViewById<EditText>(R.id.editTextDialogUserInput)!!
                // setCancelable(false) means only OK or Cancel closes the dialog. OK passes the
                // raw text, untrimmed, so input made only of spaces counts as non-empty and is
                // stored.
                alertBuilder.setCancelable(false)
                    .setPositiveButton("OK") { dialog, id -> saveOnSharedPreferences(userInput.text.toString()) }
                    .setNegativeButton("Cancel") { dialog, id -> dialog.cancel() }
                val alertDialog = alertBuilder.create()
                alertDialog.show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Views are compared by identity. Each if is checked on its own, but the five buttons are
     * distinct views, so at most one branch runs; a null or unknown view matches none.
     */
    override fun onClick(v: View?) {
        if (v === button_existencia) {
            if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
                Toast.makeText(applicationContext, "Agregue su Url de Base de Datos", Toast.LENGTH_LONG).show()
            } else {
                startActivity(Intent(this@MainActivity, Existencia::class.java))
            }
        }
        if (v === button_prestados) {
            if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
                Toast.makeText(applicationContext, "Agregue su Url de Base de Datos", Toast.LENGTH_LONG).show()
            } else {
                startActivity(Intent(this@MainActivity, Prestados::class.java))
            }
        }
        if (v === button_vendidos) {
            if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
                Toast.makeText(applicationContext, "Agregue su Url de Base de Datos", Toast.LENGTH_LONG).show()
            } else {
                startActivity(Intent(this@MainActivity, Vendidos::class.java))
            }
        }
        if (v === button_historial) {
            if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
                Toast.makeText(applicationContext, "Agregue su Url de Base de Datos", Toast.LENGTH_LONG).show()
            } else {
                startActivity(Intent(this@MainActivity, Historial::class.java))
            }
        }
        if (v === button_usuarios) {
            if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
                Toast.makeText(applicationContext, "Agregue su Url de Base de Datos", Toast.LENGTH_LONG).show()
            } else {
                startActivity(Intent(this@MainActivity, Usuarios::class.java))
            }
        }
    }

    /**
     * On API 23 and above, the result is true only when the active network has a Wi-Fi or cellular
     * transport; any other transport, such as Ethernet, returns false. Older versions rely on
     * NetworkInfo.isConnected.
     */
    private fun checarconeccion(context: Context): Boolean {
        val connectivityManager = context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A missing active network or missing capabilities counts as offline.
            val network = connectivityManager.activeNetwork
                ?: return false
            val activeNetwork = connectivityManager.getNetworkCapabilities(network)
                ?: return false
            return when {
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                else -> false
            }
        } else {
            // The legacy path returns false when no active network info exists.
            val networkInfo = connectivityManager.activeNetworkInfo ?: return false
            return networkInfo.isConnected
        }
    }

    /**
     * Starts the stock refresh screen and then stamps "datos" with the current time. The stamp is
     * written as soon as the activity is launched, not when that screen finishes its work.
     */
    fun ActualizarExistencia() {
        if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
            Toast.makeText(applicationContext, "Agregue su Url de Base de Datos", Toast.LENGTH_LONG).show()
        } else {
            // applicationContext starts the activity from outside this activity's own context; the
            // target class shares this method's name.
            startActivity(Intent(applicationContext, ActualizarExistencia::class.java))
            val fecha = SimpleDateFormat("EEEE, d MMMM yyyy, hh:mm:ss a").format(Calendar.getInstance().getTime())
            val editar = prefs!!.edit()
            editar.putString("datos", fecha)
            editar.apply()
        }
    }

    /**
     * Same launch-then-stamp sequence, targeting the loans refresh screen.
     */
    fun ActualizarPrestados() {
        if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
            Toast.makeText(applicationContext, "Agregue su Url de Base de Datos", Toast.LENGTH_LONG).show()
        } else {
            startActivity(Intent(applicationContext, ActualizarPrestados::class.java))
            val fecha = SimpleDateFormat("EEEE, d MMMM yyyy, hh:mm:ss a").format(Calendar.getInstance().getTime())
            val editar = prefs!!.edit()
            editar.putString("datos", fecha)
            editar.apply()
        }
    }

    /**
     * Same sequence for the sales refresh screen. Each call overwrites "datos", so after several
     * calls the last one's time remains.
     */
    fun ActualizarVendidos() {
        if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
            Toast.makeText(applicationContext, "Agregue su Url de Base de Datos", Toast.LENGTH_LONG).show()
        } else {
            startActivity(Intent(applicationContext, ActualizarVendidos::class.java))
            val fecha = SimpleDateFormat("EEEE, d MMMM yyyy, hh:mm:ss a").format(Calendar.getInstance().getTime())
            val editar = prefs!!.edit()
            editar.putString("datos", fecha)
            editar.apply()
        }
    }

    /**
     * Same sequence for the history refresh screen.
     */
    fun ActualizarHistorial() {
        if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
            Toast.makeText(applicationContext, "Agregue su Url de Base de Datos", Toast.LENGTH_LONG).show()
        } else {
            startActivity(Intent(applicationContext, ActualizarHistorial::class.java))
            val fecha = SimpleDateFormat("EEEE, d MMMM yyyy, hh:mm:ss a").format(Calendar.getInstance().getTime())
            val editar = prefs!!.edit()
            editar.putString("datos", fecha)
            editar.apply()
        }
    }

    /**
     * Same sequence for the users refresh screen.
     */
    fun ActualizarUsuarios() {
        if (prefs!!.getString("url", null).toString() == "SIN CODIGO") {
            Toast.makeText(applicationContext, "Agregue su Url de Base de Datos", Toast.LENGTH_LONG).show()
        } else {
            startActivity(Intent(applicationContext, ActualizarUsuarios::class.java))
            val fecha = SimpleDateFormat("EEEE, d MMMM yyyy, hh:mm:ss a").format(Calendar.getInstance().getTime())
            val editar = prefs!!.edit()
            editar.putString("datos", fecha)
            editar.apply()
        }
    }

    /**
     * Only the exact empty string is rejected. Any other text, even "SIN CODIGO" itself, is saved
     * and then triggers all five refreshes.
     */
    private fun saveOnSharedPreferences(urldedatos: String) {
        if (urldedatos != "") {
            val editar = prefs!!.edit()
            editar.putString("url", urldedatos)
            editar.apply()
            // The toast reads "url" back from prefs; apply() has already updated memory, so it
            // shows the value just entered.
            Toast.makeText(
                context,
                "Se agrego como acceso a datos la siguiente url: " + prefs!!.getString(
                    "url",
                    null
                ),
                Toast.LENGTH_LONG
            ).show()
            // The new URL is already in memory, so each refresh passes its gate unless the entered
            // text equals the placeholder.
            ActualizarExistencia()
            ActualizarPrestados()
            ActualizarVendidos()
            ActualizarHistorial()
            ActualizarUsuarios()
        } else {
            // Nothing is written in this case, so the previously stored URL stays in effect.
            Toast.makeText(this, "Agregue una url de datos valida", Toast.LENGTH_LONG).show()
        }
    }


}
