/*
 * Replaces the local user table with the list the remote endpoint returns. When the screen opens,
 * the URL saved under "url" in the "Preferences" store gets "?action=getItemsusuarios" appended
 * and is fetched once with Volley. The reply is parsed as JSON, every stored row is deleted, and
 * each element of its "items" array is inserted as a TablaUsuarios through TABLACRUDUsuarios. A
 * progress dialog stays up from the request until success or failure, and the success, error and
 * missing-URL paths all end by closing the activity after a toast.
 */
package com.ejemplo.bibliotecavisual

import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class ActualizarUsuarios: AppCompatActivity()  {
    /**
     * Shown in getItems and dismissed with !! in parseItems or the error listener, so both rely on
     * getItems having created it first.
     */
    var loading: ProgressDialog? = null
    var prefs: SharedPreferences? = null

    var registros : ArrayList<TablaUsuarios>? = null
    /**
     * Set in parseItems and used there for inserts; deleteAll builds its own separate
     * TABLACRUDUsuarios.
     */
    var crud : TABLACRUDUsuarios? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.actualizarusuarios)
        // getItems reads the server base URL from this same store under the key "url".
        prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setIcon(R.drawable.bv)

        // The download starts as soon as the layout is set; nothing else on this screen triggers
        // it.
        getItems()
    }

    /**
     * Each stored row is copied field by field into a new TablaUsuarios and passed to
     * deleteRegistro. The !! on registros throws if the CRUD returns null, and that error escapes
     * parseItems because only JSONException is caught there.
     */
    private fun deleteAll() {
        val crud = TABLACRUDUsuarios(this)
        val registros = crud.registros

        for (registro in registros!!) {

            val borrado = TablaUsuarios(
                registro.nombre.toString(),
                registro.credencial.toString(),
                registro.telefono.toString(),
                registro.correo.toString(),
                registro.pais.toString(),
                registro.estado.toString(),
                registro.ciudad.toString(),
                registro.direccion.toString(),
                registro.fecha.toString(),
                registro.imagen.toString(),
            )

            crud.deleteRegistro(borrado)
        }
    }

    private fun getItems() {
        // A stored value of "SIN CODIGO" means no server is configured, so the screen only shows a
        // toast and closes.
        if (prefs!!.getString("url", null).toString() != "SIN CODIGO") {
            // The last argument makes the dialog cancelable, so the user can dismiss it while the
            // request is still running.
            loading = ProgressDialog.show(this, "Cargando", "Favor de esperar", false, true)
            // A stored base B becomes the request URL B?action=getItemsusuarios.
            val url = prefs!!.getString("url", null) + "?action=getItemsusuarios"
            val stringRequest : StringRequest = StringRequest(Request.Method.GET, url, Response.Listener { response ->
                parseItems(response)
            }, Response.ErrorListener { error ->
                loading!!.dismiss()
                Toast.makeText(applicationContext, error.toString(), Toast.LENGTH_LONG).show()
                finish()
            })
            // Used below as 50000 ms per attempt; with 0 retries and a backoff multiplier of 1f, a
            // slow server gets one 50-second try before the error listener runs.
            val socketTimeout = 50000
            val policy: RetryPolicy = DefaultRetryPolicy(socketTimeout,
            0,1f)
            stringRequest.retryPolicy = policy
            // Each call builds a new queue, and the listener stops it once this single request
            // finishes, so its threads do not outlive the download.
            val requestQueue = Volley.newRequestQueue(this)
            requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
            requestQueue.add(stringRequest)
        } else {
            Toast.makeText(applicationContext, "Sin Url de Base de Datos", Toast.LENGTH_LONG).show()
            finish()
        }
    }


    /**
     * Volley's listener calls this on the main thread. A JSONException from the body, from a
     * missing "items" array or from a missing key in any item dismisses the dialog, shows the
     * error and finishes without the success message.
     */
    private fun parseItems(jsonResposnce: String) {
        crud = TABLACRUDUsuarios(this)

                try {
                    var jobjt = JSONObject(jsonResposnce)
                    val jArray = jobjt.getJSONArray("items")
                    // Local rows are removed only once the reply holds a list, so after a
                    // successful run the table holds only the rows this response inserts.
                    deleteAll()

                    // getString throws JSONException when a key is absent. If that happens after
                    // deleteAll, the table keeps only the items inserted before the failing one.
                    for (i in 0 until jArray.length()) {

                            val jo_inside = jArray.getJSONObject(i)
                            val nombre = jo_inside.getString("NOMBRE")
                            val credencial = jo_inside.getString("CREDENCIAL")
                            val telefono = jo_inside.getString("TELEFONO")
                            val correo = jo_inside.getString("CORREO")
                            val pais = jo_inside.getString("PAIS")
                            val estado = jo_inside.getString("ESTADO")
                            val ciudad = jo_inside.getString("CIUDAD")
                            val direccion = jo_inside.getString("DIRECCION")
                            val fecha = jo_inside.getString("FECHA")
                            val imagen = jo_inside.getString("IMAGEN")

                            val newRegistro = TablaUsuarios(
                                nombre.toString(),
                                credencial.toString(),
                                telefono.toString(),
                                correo.toString(),
                                pais.toString(),
                                estado.toString(),
                                ciudad.toString(),
                                direccion.toString(),
                                fecha.toString(),
                                imagen.toString()
                            )

                        crud!!.newRegistro(newRegistro)
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                    loading!!.dismiss()
                    Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                    finish()
                    return
            }

        loading!!.dismiss()
        Toast.makeText(applicationContext, "Base de Datos de Usuarios Actualizada", Toast.LENGTH_LONG).show()
        // The 1*1000 = 1000 ms delay lets the success toast appear before the activity closes.
        Handler().postDelayed({ finish() }, 1*1000.toLong())

    }

}
