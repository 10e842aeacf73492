/*
 * Replaces the local stock table with the server's copy. onCreate reads the saved server address
 * from the "Preferences" store and calls getItems. Unless that address equals "SIN CODIGO",
 * getItems shows a progress dialog and sends one GET with action getItemsexistencia through a
 * single-use Volley queue. A successful reply goes to parseItems, which checks for an "items"
 * array, calls deleteAll to empty the table, then inserts one TablaExistencia per array element.
 * Each outcome of the request (network error, malformed JSON or success) dismisses the dialog,
 * shows a toast and finishes the activity.
 */
package com.ejemplo.bibliotecavisual

import android.app.ProgressDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class ActualizarExistencia : AppCompatActivity() {
    /**
     * Store that parseItems writes the downloaded rows into; it is assigned there, just before
     * parsing starts.
     */
    var crud: TABLACRUDExistencia? = null
    /**
     * Progress dialog opened by getItems; parseItems and the error listener dismiss it, so they
     * rely on getItems having set it first.
     */
    var loading: ProgressDialog? = null
    var registros: ArrayList<TablaExistencia>? = null

    //Creando preferencias
    var prefs: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.actualizarexistencia)
        // Private preferences file whose "url" entry holds the server address that getItems calls.
        prefs = getSharedPreferences("Preferences", MODE_PRIVATE)

        //Activando Barra Personalizada
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        //AGREGANDO IMAGEN A LA BARRA
        supportActionBar!!.setIcon(R.drawable.bv)

        //Cargando Base de Datos de la Nube
        getItems()
    }

    //Metodo para Borrar Toda la Base de Datos Anterior
    private fun deleteAll() {
        // Runs in parseItems once the reply holds a list and before any row of it is inserted,
        // so a failed download keeps the old table.
        val crudx = TABLACRUDExistencia(this)

        //Obteniendo Todos los Productos
        val registros = crudx.registros
        // Walks every stored row and deletes a copy of it, so the table is empty when the loop
        // ends.
        val iterador = registros.iterator()
        while (iterador.hasNext()) {
            val temporal = iterador.next()
            // Each field is turned into text by concatenation with "", giving the copy the same
            // string form that parseItems inserts.
            val registro = TablaExistencia(
                "" + temporal.inventario,
                "" + temporal.titulo,
                "" + temporal.autor,
                "" + temporal.lugar,
                "" + temporal.cantidad,
                "" + temporal.editorial,
                "" + temporal.descripcion,
                "" + temporal.edicion,
                "" + temporal.fecha,
                "" + temporal.preciodeventa,
                "" + temporal.preciodecompra,
                "" + temporal.descuento,
                "" + temporal.proveedor,
                "" + temporal.url,
                "" + temporal.imagen
            )
            crudx.deleteRegistro(registro)
        }
    }

    //Recibiendo Items del Servidor
    private fun getItems() {
        // The literal "SIN CODIGO" in the "url" preference means no server is set; then no request
        // is sent and the activity closes at once.
        if ("" + prefs!!.getString("url", null) != "SIN CODIGO") {
            // The indeterminate flag is false and cancelable is true, so the user can dismiss the
            // dialog with Back while the request runs.
            loading = ProgressDialog.show(this, "Cargando", "Favor de esperar", false, true)
            // The action query parameter picks the stock list on the server; the stored address is
            // used as is, with nothing inserted before the "?".
            val URL = prefs!!.getString("url", null) + "?action=getItemsexistencia"
            // Volley delivers both listeners on the main thread. Success hands the raw body to
            // parseItems; failure dismisses the dialog, shows the error text and closes the
            // screen.
            val request = StringRequest(Request.Method.GET, URL, { response -> parseItems(response) }) { e ->
                loading!!.dismiss()
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                finish()
            }
            // 50000 ms timeout with 0 retries: a slow server gets one attempt of up to 50 seconds
            // before the error listener runs.
            request.retryPolicy = DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            // A new queue is made per download, and the finish listener stops it after its one
            // request, whether that request succeeded or failed.
            val queue = Volley.newRequestQueue(this)
            queue.addRequestFinishedListener<String> { queue.stop() }
            queue.add(request)
        } else {
            Toast.makeText(applicationContext, "Sin Url de Base de Datos", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun parseItems(jsonResposnce: String) {
        var INVENTARIO: String
        var TITULO: String
        var AUTOR: String
        var LUGAR: String
        var CANTIDAD: String
        var EDITORIAL: String
        var DESCRIPCION: String
        var EDICION: String
        var FECHA: String
        var PRECIO_DE_VENTA: String
        var PRECIO_DE_COMPRA: String
        var DESCUENTO: String
        var PROVEEDOR: String
        var URL: String
        var IMAGEN: String
        crud = TABLACRUDExistencia(this)
        try {
            // The body must be an object holding an "items" array. Only then is the old table
            // emptied, so an empty array leaves it empty.
            val jsonObject = JSONObject(jsonResposnce)
            val jsonArray = jsonObject.getJSONArray("items")
            //Eliminando la Base de Datos Antigua
            deleteAll()
            val lengthJsonArr = jsonArray.length()
            // Rows are inserted in array order. If element 3 lacks a key such as "IMAGEN",
            // getString throws and the catch runs, so the table keeps only elements 0 to 2,
            // because deleteAll has already run.
            for (i in 0 until lengthJsonArr) {
                val jsonInside = jsonArray.getJSONObject(i)
                INVENTARIO = jsonInside.getString("INVENTARIO")
                TITULO = jsonInside.getString("TITULO")
                AUTOR = jsonInside.getString("AUTOR")
                LUGAR = jsonInside.getString("LUGAR")
                CANTIDAD = jsonInside.getString("CANTIDAD")
                EDITORIAL = jsonInside.getString("EDITORIAL")
                DESCRIPCION = jsonInside.getString("DESCRIPCION")
                EDICION = jsonInside.getString("EDICION")
                FECHA = jsonInside.getString("FECHA")
                // Server keys contain spaces, e.g. "PRECIO DE VENTA", and must match exactly,
                // including letter case.
                PRECIO_DE_VENTA = jsonInside.getString("PRECIO DE VENTA")
                PRECIO_DE_COMPRA = jsonInside.getString("PRECIO DE COMPRA")
                DESCUENTO = jsonInside.getString("DESCUENTO")
                PROVEEDOR = jsonInside.getString("PROVEEDOR")
                URL = jsonInside.getString("URL")
                IMAGEN = jsonInside.getString("IMAGEN")
                if (crud != null) {
                    crud!!.newRegistro(
                        TablaExistencia(
                            INVENTARIO.toString(),
                            TITULO.toString(),
                            AUTOR.toString(),
                            LUGAR.toString(),
                            CANTIDAD.toString(),
                            EDITORIAL.toString(),
                            DESCRIPCION.toString(),
                            EDICION.toString(),
                            FECHA.toString(),
                            PRECIO_DE_VENTA.toString(),
                            PRECIO_DE_COMPRA.toString(),
                            DESCUENTO.toString(),
                            PROVEEDOR.toString(),
                            URL.toString(),
                            IMAGEN.toString()
                        )
                    )
                }
            }
        } catch (e: JSONException) {
            // Any JSONException ends here with its text shown to the user: a body that is not an
            // object, a missing "items", or a row lacking a key.
            e.printStackTrace()
            loading!!.dismiss()
            Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_LONG).show()
            finish()
            return
        }


        //Finalizando Carga y Mostrando Base de Datos Actualizada
        loading!!.dismiss()
        Toast.makeText(
            applicationContext,
            "Base de Datos de Existencia Actualizada",
            Toast.LENGTH_LONG
        ).show()
        // The screen closes one second after the success toast. The no-argument Handler binds to
        // the main thread's looper, because this code runs inside a Volley response callback.
        Handler().postDelayed({
            //Cerrando Ventana
            finish()
        }, 1000)
    }

}
