/*
 * Replaces the local sales table with the list the remote endpoint returns. On opening, the screen
 * appends "?action=getItemsvendidos" to the URL stored under "url" in the "Preferences" store and
 * sends one Volley GET. On a reply, every stored TablaVendidos row is deleted through
 * TABLACRUDVendidos. Each element of the JSON "items" array then becomes a new 17-field row. A
 * progress dialog covers the wait. The success, error and missing-URL paths all show a toast and
 * close the activity.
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

class ActualizarVendidos: AppCompatActivity()  {
    /**
     * Shown in getItems. It is dismissed with !! in parseItems or in the error listener, so
     * getItems must have created it first.
     */
    var loading: ProgressDialog? = null
    var prefs: SharedPreferences? = null

    var registros : ArrayList<TablaVendidos>? = null
    /**
     * Assigned in parseItems and used there for inserts; deleteAll creates a separate
     * TABLACRUDVendidos for its deletions.
     */
    var crud : TABLACRUDVendidos? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.actualizarvendidos)
        // getItems reads the server base URL from this store under the key "url".
        prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setIcon(R.drawable.bv)

        // The fetch begins right after the layout is set and runs once per creation of the
        // activity.
        getItems()
    }

    /**
     * Rebuilds every stored sale as a new TablaVendidos with all 17 fields passed through
     * toString() and hands it to deleteRegistro. A null registros list throws at the !!, and
     * parseItems does not catch that error because it only catches JSONException.
     */
    private fun deleteAll() {
        val crud = TABLACRUDVendidos(this)
        val registros = crud.registros

        for (registro in registros!!) {

            val borrado = TablaVendidos(
                registro.inventario.toString(),
                registro.titulo.toString(),
                registro.autor.toString(),
                registro.lugar.toString(),
                registro.cantidad.toString(),
                registro.editorial.toString(),
                registro.descripcion.toString(),
                registro.edicion.toString(),
                registro.fecha.toString(),
                registro.preciodeventa.toString(),
                registro.preciodecompra.toString(),
                registro.descuento.toString(),
                registro.proveedor.toString(),
                registro.url.toString(),
                registro.imagen.toString(),
                registro.nombre.toString(),
                registro.fechaventa.toString()
            )

            crud.deleteRegistro(borrado)
        }
    }

    private fun getItems() {
        // The value "SIN CODIGO" marks a missing server address. In that case no request is sent,
        // and a toast explains why the screen closes.
        if (prefs!!.getString("url", null).toString() != "SIN CODIGO") {
            // The dialog is indeterminate and cancelable, so the user can dismiss it before the
            // reply arrives.
            loading = ProgressDialog.show(this, "Cargando", "Favor de esperar", false, true)
            // With a stored base B, the request goes to B?action=getItemsvendidos.
            val url = prefs!!.getString("url", null) + "?action=getItemsvendidos"
            val stringRequest : StringRequest = StringRequest(Request.Method.GET, url, Response.Listener { response ->
                parseItems(response)
            }, Response.ErrorListener { error ->
                loading!!.dismiss()
                Toast.makeText(applicationContext, error.toString(), Toast.LENGTH_LONG).show()
                finish()
            })
            // The policy below allows one attempt of 50000 ms, since it sets 0 retries and a 1f
            // backoff multiplier, before the error listener dismisses the dialog and closes the
            // screen.
            val socketTimeout = 50000
            val policy: RetryPolicy = DefaultRetryPolicy(socketTimeout,
            0,1f)
            stringRequest.retryPolicy = policy
            // A new queue is made for each call and stopped by the listener once this single
            // request finishes, so no worker threads stay behind.
            val requestQueue = Volley.newRequestQueue(this)
            requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
            requestQueue.add(stringRequest)
        } else {
            Toast.makeText(applicationContext, "Sin Url de Base de Datos", Toast.LENGTH_LONG).show()
            finish()
        }
    }


    /**
     * Volley delivers the body here on the main thread. A JSONException from an unparsable body,
     * from an absent "items" array or from any absent key ends the run with a toast of the error
     * and finish(), and skips the success message.
     */
    private fun parseItems(jsonResposnce: String) {
        crud = TABLACRUDVendidos(this)

                try {
                    var jobjt = JSONObject(jsonResposnce)
                    val jArray = jobjt.getJSONArray("items")
                    // Local rows are removed only once the reply holds a list, so after a
                    // successful run the table holds only the rows this response inserts.
                    deleteAll()

                    // Items are inserted one by one. If item i lacks a key, getString throws after
                    // deleteAll has run, and only items 0 to i-1 remain in the table.
                    for (i in 0 until jArray.length()) {

                            val jo_inside = jArray.getJSONObject(i)
                            val inventario = jo_inside.getString("INVENTARIO")
                            val titulo = jo_inside.getString("TITULO")
                            val autor = jo_inside.getString("AUTOR")
                            val lugar = jo_inside.getString("LUGAR")
                            val cantidad = jo_inside.getString("CANTIDAD")
                            val editorial = jo_inside.getString("EDITORIAL")
                            val descripcion = jo_inside.getString("DESCRIPCION")
                            val edicion = jo_inside.getString("EDICION")
                            val fecha = jo_inside.getString("FECHA")
                            // The server keys for prices and for the sale date contain spaces,
                            // such as "PRECIO DE VENTA", and must match the reply exactly or
                            // getString throws.
                            val preciodeventa = jo_inside.getString("PRECIO DE VENTA")
                            val preciodecompra = jo_inside.getString("PRECIO DE COMPRA")
                            val descuento = jo_inside.getString("DESCUENTO")
                            val proveedor = jo_inside.getString("PROVEEDOR")
                            val url = jo_inside.getString("URL")
                            val imagen = jo_inside.getString("IMAGEN")
                            val nombre = jo_inside.getString("NOMBRE")
                        val fechaventa = jo_inside.getString("FECHA VENTA")


                            // The constructor takes its 17 arguments by position, so this order
                            // must match the order used in deleteAll and in TablaVendidos itself.
                            val newRegistro = TablaVendidos(
                                inventario.toString(),
                                titulo.toString(),
                                autor.toString(),
                                lugar.toString(),
                                cantidad.toString(),
                                editorial.toString(),
                                descripcion.toString(),
                                edicion.toString(),
                                fecha.toString(),
                                preciodeventa.toString(),
                                preciodecompra.toString(),
                                descuento.toString(),
                                proveedor.toString(),
                                url.toString(),
                                imagen.toString(),
                                nombre.toString(),
                                fechaventa.toString()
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
        Toast.makeText(applicationContext, "Base de Datos de Ventas Actualizada", Toast.LENGTH_LONG).show()
        // The success toast appears first, and the activity closes after 1*1000 = 1000 ms.
        Handler().postDelayed({ finish() }, 1*1000.toLong())

    }

}
