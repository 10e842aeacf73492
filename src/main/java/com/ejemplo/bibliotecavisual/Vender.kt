/*
 * Shows one stock record and sells it to a user chosen from a spinner, sending the sale to a
 * server over HTTP. On creation, the record whose inventario matches the "inventario" intent extra
 * is copied from the local stock table into the form. The spinner is filled from the users table,
 * and each selection sets nombre and the user image. The button sends an insert_vendidos POST
 * built from the form. Only when that succeeds does a second POST (edit_valuevendido) send the
 * same quantity against the original inventario, handing it over through the cantidad field. The
 * server URL comes from the "url" key in the "Preferences" shared preferences.
 */
package com.ejemplo.bibliotecavisual

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Handles clicks itself; onClick reacts only to buttonAddUser.
 */
class Vender : AppCompatActivity(), View.OnClickListener {

    var crud: TABLACRUDExistencia? = null
    var crudu: TABLACRUDUsuarios? = null
    var crudv: TABLACRUDVendidos? = null
    var registros: ArrayList<TablaExistencia>? = null
    var registrosu: ArrayList<TablaUsuarios>? = null
    var registrosv: ArrayList<TablaVendidos>? = null
    var prefs: SharedPreferences? = null


    /**
     * Key read from the intent extra; a null extra matches no stock row, so the form stays empty,
     * and EditarExistencia then sends the text "null".
     */
    var inventario: String? = null
    /**
     * Sent as uIMAGEN exactly as received; the picture shown in IMAGEN comes from the stock record
     * instead.
     */
    var imagen: String? = null
    /**
     * Set by seleccion2 when a spinner item matches a user; while it is null, addUser sends the
     * text "null" as uNOMBRE.
     */
    var nombre: String? = null
    /**
     * Handoff from addUser to EditarExistencia: the quantity typed at the moment of the press,
     * read later in the insert's success callback.
     */
    var cantidad: String? = null
    private var listaparaelspinner: ArrayList<String>? = null

    private var NOMBRE: Spinner? = null

    private var INVENTARIO: EditText? = null
    private var TITULO: EditText? = null
    private var AUTOR: EditText? = null
    private var LUGAR: EditText? = null
    private var CANTIDAD: EditText? = null
    private var EDITORIAL: EditText? = null
    private var DESCRIPCION: EditText? = null
    private var EDICION: EditText? = null
    private var FECHA: EditText? = null
    private var PRECIODEVENTA: EditText? = null
    private var PRECIODECOMPRA: EditText? = null
    private var DESCUENTO: EditText? = null
    private var PROVEEDOR: EditText? = null
    private var URL: EditText? = null

    private var IMAGEN: ImageView? = null
    private var IMAGEN2: ImageView? = null

    private var buttonAddUser: Button? = null
    private var buttoncode: Button? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.vender)

        // Both extras may be absent; getStringExtra then returns null.
        inventario = intent.getStringExtra("inventario")
        imagen = intent.getStringExtra("imagen")

        prefs = getSharedPreferences("Preferences", MODE_PRIVATE)


        // The !! makes this screen require a theme with an action bar.
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setIcon(R.drawable.bv)
        supportActionBar!!.title = "Vender"

        INVENTARIO = findViewById<View>(R.id.et_inventario) as EditText?
        TITULO = findViewById<View>(R.id.et_titulo) as EditText?
        AUTOR = findViewById<View>(R.id.et_autor) as EditText?
        LUGAR = findViewById<View>(R.id.et_lugar) as EditText?
        CANTIDAD = findViewById<View>(R.id.et_cantidad) as EditText?
        EDITORIAL = findViewById<View>(R.id.et_editorial) as EditText?
        DESCRIPCION = findViewById<View>(R.id.et_descripcion) as EditText?
        EDICION = findViewById<View>(R.id.et_edicion) as EditText?
        FECHA = findViewById<View>(R.id.et_fecha) as EditText?
        PRECIODEVENTA = findViewById<View>(R.id.et_pdv) as EditText?
        PRECIODECOMPRA = findViewById<View>(R.id.et_pdc) as EditText?
        DESCUENTO = findViewById<View>(R.id.et_descuento) as EditText?
        PROVEEDOR = findViewById<View>(R.id.et_proveedor) as EditText?
        URL = findViewById<View>(R.id.et_url) as EditText?

        IMAGEN = findViewById<View>(R.id.iv_Editarphoto) as ImageView?
        IMAGEN2 = findViewById<View>(R.id.iv_EditarphotoU) as ImageView?

        buttonAddUser = findViewById<View>(R.id.btn_add_user) as Button?
        buttoncode?.setOnClickListener(this)
        buttonAddUser?.setOnClickListener(this)

        // Non-null cast, so a layout without spinnernombre fails here rather than later.
        NOMBRE = findViewById<View>(R.id.spinnernombre) as Spinner

        // The adapter is filled before the listener is attached; every later selection re-reads
        // the users table in seleccion2.
        agregadatosalspiner()

        NOMBRE!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                seleccion2()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }


        // Runs after the views are bound, since it writes into them.
        seleccion()
    }

    @SuppressLint("SetTextI18n")
    private fun seleccion() {

        crud = TABLACRUDExistencia(this)
        registros = crud!!.registros

        if (registros != null) {
            if (registros!!.size > 1)
                registros!!.sortBy {
                    it.titulo
                }
        }

        // The loop dereferences the list with !!, so the stock table call must return a list.
        for (existencia: TablaExistencia in registros!!) {
            if (existencia.inventario!!.equals(inventario?.toString())) {

                INVENTARIO?.setText(existencia.inventario.toString())
                TITULO?.setText(existencia.titulo.toString())
                AUTOR?.setText(existencia.autor.toString())
                LUGAR?.setText(existencia.lugar.toString())
                CANTIDAD?.setText(existencia.cantidad.toString())
                EDITORIAL?.setText(existencia.editorial.toString())
                DESCRIPCION?.setText(existencia.descripcion.toString())
                EDICION?.setText(existencia.edicion.toString())
                FECHA?.setText(existencia.fecha.toString())
                PRECIODEVENTA?.setText(existencia.preciodeventa.toString())
                PRECIODECOMPRA?.setText(existencia.preciodecompra.toString())
                DESCUENTO?.setText(existencia.descuento.toString())
                PROVEEDOR?.setText(existencia.proveedor.toString())
                URL?.setText(existencia.url.toString())
                // The default drawable is set first, so an empty imagen or a failed load still
                // leaves bv showing, since Picasso's error image is also bv.
                IMAGEN?.setImageDrawable(resources.getDrawable(R.drawable.bv))
                if (existencia.imagen.toString() != "") {
                    Picasso.with(this)
                        .load(existencia.imagen.toString())
                        .error(R.drawable.bv)
                        .into(IMAGEN)
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun seleccion2() {

        crudu = TABLACRUDUsuarios(this)
        registrosu = crudu!!.registros

        if (registrosu != null) {
            if (registrosu!!.size > 1)
                registrosu!!.sortBy {
                    it.nombre
                }
        }

        for (usuarios: TablaUsuarios in registrosu!!) {
            // selectedItem.toString() gives "null" when nothing is selected, which matches only a
            // user literally named "null".
            if (usuarios.nombre.toString().equals(NOMBRE?.selectedItem.toString())) {


                nombre = usuarios.nombre.toString()
                IMAGEN2?.setImageDrawable(resources.getDrawable(R.drawable.bv))
                if (usuarios.imagen.toString() != "") {
                    Picasso.with(this)
                        .load(usuarios.imagen.toString())
                        .error(R.drawable.bv)
                        .into(IMAGEN2)
                }
            }
        }
    }

    /**
     * Builds the spinner list from the users table, sorted by name. For example, names Luis, Ana,
     * Ana become Ana, Ana, Luis after sorting, and the list holds Ana and Luis.
     */
    private fun agregadatosalspiner() {
        listaparaelspinner = ArrayList()

        crudu = TABLACRUDUsuarios(this)
        registrosu = crudu!!.registros


        if (registrosu != null) {
            if (registrosu!!.size > 1)
                registrosu!!.sortBy {
                    it.nombre
                }
        }

        // Only distinct user names go into the spinner
        for (usuarios: TablaUsuarios in registrosu!!) {

            var repetido = false

            // Scans the whole collected list for each user, so the cost grows with the square of
            // the number of users.
            for (i in listaparaelspinner!!.indices) {
                if (listaparaelspinner!![i] == usuarios.nombre.toString()) {

                    repetido = true
                }
            }
            if (repetido == false) {
                listaparaelspinner!!.add(usuarios.nombre.toString())
            }
        }

        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, listaparaelspinner!!)

        NOMBRE!!.adapter = adapter

    }


    /**
     * Posts the sale. The dialog is not cancelable, so it stays up until one of the Volley
     * listeners dismisses it.
     */
    private fun addUser() {
        val progress = ProgressDialog.show(
            this, "Cargando...",
            "Favor de Esperar...", false, false
        )

        // Each local copies the trimmed text of the view field with the same name and then shadows
        // that field for the rest of the method, getParams included; the predicate drops leading
        // and trailing characters up to the space code.
        val INVENTARIO = INVENTARIO!!.text.toString().trim { it <= ' ' }
        val TITULO = TITULO!!.text.toString().trim { it <= ' ' }
        val AUTOR = AUTOR!!.text.toString().trim { it <= ' ' }
        val LUGAR = LUGAR!!.text.toString().trim { it <= ' ' }
        val CANTIDAD = CANTIDAD!!.text.toString().trim { it <= ' ' }
        val EDITORIAL = EDITORIAL!!.text.toString().trim { it <= ' ' }
        val DESCRIPCION = DESCRIPCION!!.text.toString().trim { it <= ' ' }
        val EDICION = EDICION!!.text.toString().trim { it <= ' ' }
        // Both date values get a leading apostrophe; the sale date uses the device clock and
        // default time zone in dd/MM/yyyy form.
        val FECHA = "'" + FECHA!!.text.toString().trim { it <= ' ' }
        val PRECIODEVENTA = PRECIODEVENTA!!.text.toString().trim { it <= ' ' }
        val PRECIODECOMPRA = PRECIODECOMPRA!!.text.toString().trim { it <= ' ' }
        val DESCUENTO = DESCUENTO!!.text.toString().trim { it <= ' ' }
        val PROVEEDOR = PROVEEDOR!!.text.toString().trim { it <= ' ' }
        val URL = URL!!.text.toString().trim { it <= ' ' }
        val NOMBRE = nombre.toString()
        val IMAGEN = imagen.toString()
        val FECHADEVENTA = "'" + SimpleDateFormat("dd/MM/yyyy").format(Date())
        // Stored for EditarExistencia, because that call runs later inside the success callback.
        cantidad = CANTIDAD

        prefs = getSharedPreferences("Preferences", MODE_PRIVATE)
        val urlstring = prefs?.getString("url", null)

        val stringRequest = object : StringRequest(
            com.android.volley.Request.Method.POST, urlstring,
            com.android.volley.Response.Listener<String> { response ->

                progress.dismiss()
                Toast.makeText(this, "Se agrego un nuevo Registro con Titulo " + TITULO, Toast.LENGTH_LONG)
                    .show()

                // Opens ActualizarVendidos and then starts the second request, so stock is reduced
                // only after the insert succeeded; on error nothing further is sent.
                startActivity(
                    Intent(
                        applicationContext,
                        ActualizarVendidos::class.java
                    )
                )

                EditarExistencia()

            }, com.android.volley.Response.ErrorListener
            { e ->
                progress.dismiss()
                // The dialog is dismissed and the screen stays open, so the button can be pressed
                // again.
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            }) {
            // Volley calls this when it builds the POST body; it sends the values captured at the
            // press, not the current form contents.
            override fun getParams(): Map<String, String> {

                val params = HashMap<String, String>()

                params["action"] = "insert_vendidos"
                params["HOJA"] = "VENDIDOS"
                params["uINVENTARIO"] = INVENTARIO
                params["uTITULO"] = TITULO
                params["uAUTOR"] = AUTOR
                params["uLUGAR"] = LUGAR
                params["uCANTIDAD"] = CANTIDAD
                params["uEDITORIAL"] = EDITORIAL
                params["uDESCRIPCION"] = DESCRIPCION
                params["uEDICION"] = EDICION
                params["uFECHA"] = FECHA
                params["uPRECIODEVENTA"] = PRECIODEVENTA
                params["uPRECIODECOMPRA"] = PRECIODECOMPRA
                params["uDESCUENTO"] = DESCUENTO
                params["uPROVEEDOR"] = PROVEEDOR
                params["uURL"] = URL
                params["uIMAGEN"] = IMAGEN
                params["uNOMBRE"] = NOMBRE
                params["uFECHADEVENTA"] = FECHADEVENTA

                return params

            }

        }

        // Volley timeout of 40 s with one retry; the multiplier 1.0 doubles the timeout to 80 s
        // for the retry, so the error listener can take about 120 s to fire.
        stringRequest.retryPolicy = DefaultRetryPolicy(40000, 1, 1.0f)

        // A new queue for each request; the finished listener stops it once this request ends,
        // whether it succeeded or failed.
        val request = Volley.newRequestQueue(this)
        request.addRequestFinishedListener<String> { request.stop() }

        request.add(stringRequest)
    }


    override fun onClick(v: View) {
        if (v === buttonAddUser) {
            addUser()
        }
    }

    /**
     * Sends the sold quantity for the row keyed by the intent's inventario. If the inventory field
     * was edited before selling, the insert carries the edited key while this call carries the
     * original one.
     */
    private fun EditarExistencia() {
        val progress = ProgressDialog.show(
            this, "Cargando...",
            "Favor de Esperar...", false, false
        )

        val INVENTARIO = inventario.toString()
        // Never null here, because addUser sets it before this request can be made.
        val CANTIDAD = cantidad!!.trim { it <= ' ' }

        val prefs = getSharedPreferences("Preferences", MODE_PRIVATE)
        val url = prefs?.getString("url", null)

        val stringRequest = object : StringRequest(
            com.android.volley.Request.Method.POST, url,
            com.android.volley.Response.Listener<String> { response ->
                progress.dismiss()
                Toast.makeText(
                    this,
                    "Se Resto la Cantidad Vendida del Registro de la Hoja Existencia",
                    Toast.LENGTH_LONG
                ).show()
                // The activities then start in this sequence: ActualizarVendidos,
                // ActualizarExistencia, and MainActivity from onDestroy after finish.
                startActivity(
                    Intent(
                        applicationContext,
                        ActualizarExistencia::class.java
                    )
                )
                finish()
            }, com.android.volley.Response.ErrorListener
            { e ->
                progress.dismiss()
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            }) {
            override fun getParams(): Map<String, String> {

                val params = HashMap<String, String>()

                params["action"] = "edit_valuevendido"
                params["HOJA"] = "EXISTENCIA"
                params["uINVENTARIOACTUAL"] = INVENTARIO
                params["uCANTIDAD"] = CANTIDAD

                return params

            }

        }

        stringRequest.retryPolicy = DefaultRetryPolicy(40000, 1, 1.0f)

        val request = Volley.newRequestQueue(this)
        request.addRequestFinishedListener<String> { request.stop() }

        request.add(stringRequest)
    }


    /**
     * This runs on every destruction, including the finish() after a stock update, so MainActivity
     * starts each time but on a configuration change.
     */
    override fun onDestroy() {
        if (!isChangingConfigurations) startActivity(Intent(applicationContext, MainActivity::class.java))
        super.onDestroy()
    }
}
