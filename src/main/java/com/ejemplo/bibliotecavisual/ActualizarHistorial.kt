/*
 * Downloads the loan and sale history from the server and rebuilds the local history table from
 * it. onCreate reads the server address from the "Preferences" store and starts getItems, which
 * sends one GET with action getItemshistorial while a progress dialog is shown. The raw reply goes
 * to parseItems. Only after that method finds an "items" array does it call deleteAll, then it
 * stores each element as a TablaHistorial of nineteen text fields. Network failure, bad JSON and
 * success all dismiss the dialog, show a toast and end the activity; a "SIN CODIGO" address ends
 * it before any request.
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

class ActualizarHistorial: AppCompatActivity(){

    /**
     * History store that parseItems fills; it is created at the start of each parse.
     */
    var crud: TABLACRUDHistorial? = null
    /**
     * Set by getItems before the request is queued; both response paths dismiss it with !!, so it
     * must exist by then.
     */
    var loading: ProgressDialog? = null
    var registros: ArrayList<TablaHistorial>? = null

    //Creando preferencias
    var prefs: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.actualizarhistorial)
        // The "url" key of this private preferences file supplies the server address used by
        // getItems.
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
        // so a failed download keeps the old history.
        val crudx = TABLACRUDHistorial(this)

        //Obteniendo Todos los Productos
        val registros = crudx.registros
        // Deletes every row that crudx returns, one call per row, leaving the history table empty.
        val iterador = registros.iterator()
        while (iterador.hasNext()) {
            val temporal = iterador.next()
            // Rebuilds the row from its nineteen fields, each converted to text with "", the same
            // form parseItems inserts; the last four are the borrower, loan date, sale date and
            // return fields.
            val registro = TablaHistorial(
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
                "" + temporal.imagen,
                "" + temporal.nombre,
                "" + temporal.fechaprestamo,
                "" + temporal.fechaventa,
                "" + temporal.devolucion
            )
            crudx.deleteRegistro(registro)
        }
    }

    //Recibiendo Items del Servidor
    private fun getItems() {
        // "SIN CODIGO" stored under "url" is the marker for no server; that branch skips the
        // request and closes the activity after a toast.
        if ("" + prefs!!.getString("url", null) != "SIN CODIGO") {
            // Cancelable is true, so Back dismisses the dialog without cancelling the request.
            loading = ProgressDialog.show(this, "Cargando", "Favor de esperar", false, true)
            // getItemshistorial selects the history list; the query is appended directly to the
            // stored address.
            val URL = prefs!!.getString("url", null) + "?action=getItemshistorial"
            // Both listeners run on the main thread: the success listener passes the body to
            // parseItems, and the error listener dismisses the dialog, shows the error and
            // finishes.
            val request = StringRequest(Request.Method.GET, URL, { response -> parseItems(response) }) { e ->
                loading!!.dismiss()
                Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                finish()
            }
            // One attempt (0 retries) with a 50000 ms timeout before the error listener is called.
            request.retryPolicy = DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            // A fresh queue per download, stopped by the finish listener once its only request
            // completes, in either success or failure.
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
        var NOMBRE: String
        var FECHAPRESTAMO: String
        var FECHAVENTA: String
        var DEVOLUCION: String
        crud = TABLACRUDHistorial(this)
        try {
            val jsonObject = JSONObject(jsonResposnce)
            // The response must be an object with an "items" array. Only then is the old history
            // deleted, so an empty array leaves the table empty.
            val jsonArray = jsonObject.getJSONArray("items")
            //Eliminando la Base de Datos Antigua
            deleteAll()
            val lengthJsonArr = jsonArray.length()
            // Each element is inserted as soon as it is read. A JSONException at element 5 leaves
            // elements 0 to 4 in a table whose old rows deleteAll has already removed.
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
                PRECIO_DE_VENTA = jsonInside.getString("PRECIO DE VENTA")
                PRECIO_DE_COMPRA = jsonInside.getString("PRECIO DE COMPRA")
                DESCUENTO = jsonInside.getString("DESCUENTO")
                PROVEEDOR = jsonInside.getString("PROVEEDOR")
                URL = jsonInside.getString("URL")
                IMAGEN = jsonInside.getString("IMAGEN")
                NOMBRE = jsonInside.getString("NOMBRE")
                // Keys "FECHA PRESTAMO" and "FECHA VENTA" contain a space and must match the
                // server's spelling exactly.
                FECHAPRESTAMO = jsonInside.getString("FECHA PRESTAMO")
                FECHAVENTA = jsonInside.getString("FECHA VENTA")
                DEVOLUCION = jsonInside.getString("DEVOLUCION")
                if (crud != null) {
                    crud!!.newRegistro(
                        TablaHistorial(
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
                            IMAGEN.toString(),
                            NOMBRE.toString(),
                            FECHAPRESTAMO.toString(),
                            FECHAVENTA.toString(),
                            DEVOLUCION.toString()
                        )
                    )
                }
            }
        } catch (e: JSONException) {
            // Reached when the body is not a JSON object, "items" is absent or not an array, or
            // any element lacks one of the nineteen keys; the exception text is shown in the
            // toast.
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
            "Base de Datos de Historial Actualizada",
            Toast.LENGTH_LONG
        ).show()
        // Finishes one second after the success toast; the Handler uses the main looper, because
        // this runs in the Volley response callback.
        Handler().postDelayed({
            //Cerrando Ventana
            finish()
        }, 1000)
    }

}
