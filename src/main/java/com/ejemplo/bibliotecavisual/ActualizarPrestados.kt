/*
 * Refreshes the local table of lent items from the server. onCreate loads the server address from
 * the "Preferences" store and calls getItems, which shows a progress dialog and sends one GET with
 * action getItemsprestados unless the address is "SIN CODIGO". On success, parseItems confirms an
 * "items" array exists, empties the table through deleteAll, and inserts each element as a
 * TablaPrestados of seventeen text fields. A request error, a JSON error or a completed import
 * each dismiss the dialog, show a toast and close the activity.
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

class ActualizarPrestados: AppCompatActivity(){

    /**
     * Loans store written by parseItems, which creates it at the start of each parse.
     */
    var crud: TABLACRUDPrestados? = null
    /**
     * Created in getItems before the request goes out; both response paths dismiss it, so neither
     * may run unless getItems set it.
     */
    var loading: ProgressDialog? = null
    var registros: ArrayList<TablaPrestados>? = null

    //Creando preferencias
    var prefs: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.actualizarprestados)
        // The server address read by getItems is stored under "url" in this private preferences
        // file.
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
        // so a failed download keeps the old loans.
        val crudx = TABLACRUDPrestados(this)

        //Obteniendo Todos los Productos
        val registros = crudx.registros
        // Issues one deleteRegistro per stored loan; when the loop ends, the loans table is empty.
        val iterador = registros.iterator()
        while (iterador.hasNext()) {
            val temporal = iterador.next()
            // Copies the row's seventeen fields as text via "", the form parseItems uses on
            // insert; the final two are the borrower name and the loan date.
            val registro = TablaPrestados(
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
                "" + temporal.fechaprestamo
            )
            crudx.deleteRegistro(registro)
        }
    }

    //Recibiendo Items del Servidor
    private fun getItems() {
        // A "url" value of "SIN CODIGO" means no server is configured; no request is made and the
        // screen closes after a toast.
        if ("" + prefs!!.getString("url", null) != "SIN CODIGO") {
            // The dialog is cancelable, so Back hides it while the request keeps running.
            loading = ProgressDialog.show(this, "Cargando", "Favor de esperar", false, true)
            // getItemsprestados asks the server for the loans list; the query is appended to the
            // stored address unchanged.
            val URL = prefs!!.getString("url", null) + "?action=getItemsprestados"
            // Volley calls both listeners on the main thread: the body goes to parseItems, or the
            // error is shown and the activity finishes.
            val request = StringRequest(Request.Method.GET, URL, { response -> parseItems(response) }) { e ->
                loading!!.dismiss()
                Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                finish()
            }
            // A single 50000 ms attempt with 0 retries before the error listener runs.
            request.retryPolicy = DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            // The queue serves this one request and is stopped by the finish listener when that
            // request completes, however it ends.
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
        crud = TABLACRUDPrestados(this)
        try {
            val jsonObject = JSONObject(jsonResposnce)
            // Expects an object with an "items" array. Only then are the old loans deleted, so an
            // empty array leaves the loans table empty.
            val jsonArray = jsonObject.getJSONArray("items")
            //Eliminando la Base de Datos Antigua
            deleteAll()
            val lengthJsonArr = jsonArray.length()
            // Each element is stored as soon as it is read. If element 2 is missing "FECHA
            // PRESTAMO", the table ends with only elements 0 and 1, because the old rows were
            // already deleted.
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
                // Keys with spaces such as "PRECIO DE COMPRA" must match the server's field names
                // exactly.
                PRECIO_DE_VENTA = jsonInside.getString("PRECIO DE VENTA")
                PRECIO_DE_COMPRA = jsonInside.getString("PRECIO DE COMPRA")
                DESCUENTO = jsonInside.getString("DESCUENTO")
                PROVEEDOR = jsonInside.getString("PROVEEDOR")
                URL = jsonInside.getString("URL")
                IMAGEN = jsonInside.getString("IMAGEN")
                NOMBRE = jsonInside.getString("NOMBRE")
                FECHAPRESTAMO = jsonInside.getString("FECHA PRESTAMO")
                if (crud != null) {
                    crud!!.newRegistro(
                        TablaPrestados(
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
                            FECHAPRESTAMO.toString()
                        )
                    )
                }
            }
        } catch (e: JSONException) {
            // Catches a non-object body, a missing "items" array or a missing key in any element,
            // and shows the exception text to the user.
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
            "Base de Datos de Prestamos Actualizada",
            Toast.LENGTH_LONG
        ).show()
        // The activity closes one second after the success toast; the Handler uses the main
        // looper, because this runs in Volley's response callback.
        Handler().postDelayed({
            //Cerrando Ventana
            finish()
        }, 1000)
    }

}
