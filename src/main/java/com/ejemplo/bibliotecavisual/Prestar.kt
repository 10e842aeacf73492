/*
 * Shows one stock record chosen by the "inventario" extra, lets the user pick a borrower from a
 * spinner of user names, and on the add button posts a loan row and then a stock update to a URL
 * read from shared preferences. onCreate binds the views, fills the spinner and calls seleccion,
 * which copies the matching record into the edit texts. Picking a name runs seleccion2, which
 * stores nombre and shows that user's image. addUser sends the edited fields with nombre, the
 * intent's imagen and today's date. Only after that request succeeds does EditarExistencia run,
 * reusing the cantidad that addUser saved, and its success opens ActualizarExistencia and finishes
 * this screen.
 */
package com.ejemplo.bibliotecavisual

import android.app.ProgressDialog
import android.content.Context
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
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Handles its own clicks through onClick, which reacts only to buttonAddUser.
 */
class Prestar : AppCompatActivity(), View.OnClickListener {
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
    private var buttoncode: Button? = null
    private var buttonAddUser: Button? = null

    /**
     * Holds the distinct user names shown by the NOMBRE spinner, in name order.
     */
    private var listaparaelspinner: ArrayList<String>? = null
    private var NOMBRE: Spinner? = null

    /**
     * Stays null until addUser stores the trimmed quantity text here, and EditarExistencia reads
     * it with !!, so EditarExistencia must only run after addUser.
     */
    var cantidad: String? = null
    var crud: TABLACRUDExistencia? = null
    var crudu: TABLACRUDUsuarios? = null
    var crudp: TABLACRUDPrestados? = null
    /**
     * Holds the last lists read by seleccion, seleccion2 and agregadatosalspiner, and each call
     * replaces the list it uses.
     */
    var registros: ArrayList<TablaExistencia>? = null
    var registrosu: ArrayList<TablaUsuarios>? = null
    var registrosp: ArrayList<TablaPrestados>? = null
    var prefs: SharedPreferences? = null
    /**
     * Taken from the launching intent. It selects the record in seleccion, and EditarExistencia
     * sends it, not the possibly edited INVENTARIO text.
     */
    var inventario: String? = null
    /**
     * Taken from the launching intent and sent as uIMAGEN by addUser. The borrower's image loaded
     * into IMAGEN2 is not sent.
     */
    var imagen: String? = null
    /**
     * Set only by seleccion2. Until a name is selected it stays null, and addUser would then send
     * the text "null".
     */
    var nombre: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.prestar)
        val i = intent
        // If the extra is missing, inventario is null, no record matches in seleccion and the
        // fields stay empty.
        inventario = i.getStringExtra("inventario")
        imagen = i.getStringExtra("imagen")
        prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        // The !! throws if the activity's theme provides no action bar.
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setIcon(R.drawable.bv)
        supportActionBar!!.setTitle("Prestar")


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


        // The cast has no null check, so the layout must contain a Spinner with this id.
        NOMBRE = findViewById<View>(R.id.spinnernombre) as Spinner
        // The adapter is set before the listener is attached. The initial selection reported after
        // layout then reaches seleccion2 and fills nombre without a tap.
        agregadatosalspiner()
        NOMBRE!!.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                seleccion2()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        })

        seleccion()

    }

    private fun seleccion() {
        crud = TABLACRUDExistencia(this)
        registros = crud!!.registros
        // Sorting by title decides the order of matches, so if several records share the
        // inventario, the last one in title order is the one left in the fields.
        if (registros != null && registros!!.size > 1) registros!!.sortBy { registro ->
            registro.titulo
        }
        for (existencia in registros!!) {
            // The !! throws on any record whose inventario is null. A null extra is compared as
            // null and never matches.
            if (existencia.inventario!!.equals(inventario?.toString())) {
                INVENTARIO?.setText("" + existencia.inventario + "")
                TITULO?.setText("" + existencia.titulo + "")
                AUTOR?.setText("" + existencia.autor + "")
                LUGAR?.setText("" + existencia.lugar + "")
                CANTIDAD?.setText("" + existencia.cantidad + "")
                EDITORIAL?.setText("" + existencia.editorial + "")
                DESCRIPCION?.setText("" + existencia.descripcion + "")
                EDICION?.setText("" + existencia.edicion + "")
                FECHA?.setText("" + existencia.fecha + "")
                PRECIODEVENTA?.setText("" + existencia.preciodeventa + "")
                PRECIODECOMPRA?.setText("" + existencia.preciodecompra + "")
                DESCUENTO?.setText("" + existencia.descuento + "")
                PROVEEDOR?.setText("" + existencia.proveedor + "")
                URL?.setText("" + existencia.url + "")
                // The bv drawable is shown first and is also the error() fallback. String
                // concatenation turns a null imagen into the text "null", so only an empty string
                // skips the Picasso load.
                IMAGEN?.setImageDrawable(resources.getDrawable(R.drawable.bv))
                if ("" + existencia.imagen + "" != "") Picasso.with(this).load("" + existencia.imagen + "").error(R.drawable.bv).into(IMAGEN)
            }
        }
    }

    private fun seleccion2() {
        crudu = TABLACRUDUsuarios(this)
        // Reloads and re-sorts the whole user list on every selection. When names repeat, the last
        // match in name order sets nombre and IMAGEN2.
        registrosu = crudu!!.registros
        if (registrosu != null && registrosu!!.size > 1) registrosu!!.sortBy { registro ->
            registro.nombre
        }
        for (usuario in registrosu!!) {
            // Matches by display text, so it relies on the spinner items being built from the same
            // "" + nombre conversion as agregadatosalspiner.
            if (usuario.nombre.toString().equals(NOMBRE?.selectedItem.toString())) {
                nombre = "" + usuario.nombre + ""

                IMAGEN2?.setImageDrawable(resources.getDrawable(R.drawable.bv))
                if ("" + usuario.imagen + "" != "") Picasso.with(this).load("" + usuario.imagen + "").error(R.drawable.bv).into(IMAGEN2)
            }
        }
    }

    //Agregar Datos al Spiner de Nombres
    private fun agregadatosalspiner() {
        // The list is rebuilt from scratch each call, so repeated calls do not add duplicates.
        listaparaelspinner = ArrayList()
        crudu = TABLACRUDUsuarios(this)
        registrosu = crudu!!.registros
        if (registrosu != null && registrosu!!.size > 1) registrosu!!.sortBy { registro ->
            registro.nombre
        }
        // Removes duplicates by a linear scan of what was added so far. For example, sorted names
        // Ana, Ana, Luis give the items Ana and Luis. The !! throws if the record list is null.
        for (usuario in registrosu!!) {
            var existe = false

            for (i in listaparaelspinner!!.indices) if (listaparaelspinner!![i] == "" + usuario.nombre + "") {
                existe = true
            }

            if (!existe) {
                listaparaelspinner!!.add("" + usuario.nombre + "")
            }
        }
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, listaparaelspinner!!)
        NOMBRE!!.adapter = adapter
    }


    private fun addUser() {
        // The dialog cannot be cancelled and is dismissed only by the success or error listener.
        val loading = ProgressDialog.show(this, "Cargando...", "Favor de Esperar...", false, false)
        // The trim drops spaces and control characters at both ends, so " 12\n" becomes "12".
        val inventario = INVENTARIO!!.text.toString().trim { it <= ' ' }
        val titulo = TITULO!!.text.toString().trim { it <= ' ' }
        val autor = AUTOR!!.text.toString().trim { it <= ' ' }
        val lugar = LUGAR!!.text.toString().trim { it <= ' ' }
        val cantidad = CANTIDAD!!.text.toString().trim { it <= ' ' }
        val editorial = EDITORIAL!!.text.toString().trim { it <= ' ' }
        val descripcion = DESCRIPCION!!.text.toString().trim { it <= ' ' }
        val edicion = EDICION!!.text.toString().trim { it <= ' ' }
        // The apostrophe is put before the date text, and fechaprestamo below gets the same
        // prefix.
        val fecha = "'" + FECHA!!.text.toString().trim { it <= ' ' }
        val pdv = PRECIODEVENTA!!.text.toString().trim { it <= ' ' }
        val pdc = PRECIODECOMPRA!!.text.toString().trim { it <= ' ' }
        val descuento = DESCUENTO!!.text.toString().trim { it <= ' ' }
        val proveedor = PROVEEDOR!!.text.toString().trim { it <= ' ' }
        val enlace = URL!!.text.toString().trim { it <= ' ' }
        val nom = "" + nombre + ""
        val ima = "" + imagen + ""
        // Today's date is formatted as day/month/year with the device's default locale.
        val formatter = SimpleDateFormat("dd/MM/yyyy")
        val fechaprestamo = "'" + formatter.format(Date())

        // Saved for EditarExistencia, which runs after this request succeeds and sends the same
        // quantity.
        this.cantidad = cantidad
        prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        // A missing "url" preference gives a null URL to the request.
        val url = prefs?.getString("url", null)
        val stringRequest = object : StringRequest(Method.POST, url, Response.Listener<String> {
            loading.dismiss()
            Toast.makeText(this@Prestar, "Se agrego un nuevo Registro con Titulo $titulo", Toast.LENGTH_LONG).show()
            val i = Intent(getApplicationContext(), ActualizarPrestados::class.java)
            startActivity(i)

            // The stock update is started only on success, so a failed loan post leaves the stock
            // untouched.
            EditarExistencia()
        }, Response.ErrorListener {
            loading.dismiss()
            Toast.makeText(this@Prestar, "$it", Toast.LENGTH_LONG).show()
        }) {
            // Volley calls this when the body is built. It returns the local values captured
            // above, not fresh reads of the edit texts.
            override fun getParams(): Map<String, String> {
                val parametros: MutableMap<String, String> = HashMap()
                parametros["action"] = "insert_prestados"
                parametros["HOJA"] = "PRESTADOS"
                parametros["uINVENTARIO"] = inventario
                parametros["uTITULO"] = titulo
                parametros["uAUTOR"] = autor
                parametros["uLUGAR"] = lugar
                parametros["uCANTIDAD"] = cantidad
                parametros["uEDITORIAL"] = editorial
                parametros["uDESCRIPCION"] = descripcion
                parametros["uEDICION"] = edicion
                parametros["uFECHA"] = fecha
                parametros["uPRECIODEVENTA"] = pdv
                parametros["uPRECIODECOMPRA"] = pdc
                parametros["uDESCUENTO"] = descuento
                parametros["uPROVEEDOR"] = proveedor
                parametros["uURL"] = enlace
                parametros["uIMAGEN"] = ima
                parametros["uNOMBRE"] = nom
                parametros["uFECHADEPRESTAMO"] = fechaprestamo

                return parametros
            }
        }
        // 40000 ms is the per-attempt socket timeout, with Volley's default retry count and
        // backoff multiplier.
        val socketTimeout = 40000
        val policy: RetryPolicy = DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        stringRequest.setRetryPolicy(policy)
        // Each call creates its own queue, and the finished listener stops it once this single
        // request completes.
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
        requestQueue.add(stringRequest)
    }

    override fun onClick(view: View) {
        if (view === buttonAddUser) {
            addUser()
        }
    }


    private fun EditarExistencia() {
        val loading = ProgressDialog.show(this, "Cargando...", "Favor de Esperar...", false, false)


        // Shadows the field with its current value, which is captured by getParams below.
        val inventario = inventario
        // The !! throws if addUser has not stored cantidad first.
        val cantidad = cantidad!!.trim { it <= ' ' }

        val prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val url = prefs?.getString("url", null)
        val stringRequest = object : StringRequest(Method.POST, url, Response.Listener<String> {
            loading.dismiss()
            Toast.makeText(this@Prestar, "Se Resto la Cantidad Prestada del Registro de la Hoja Existencia", Toast.LENGTH_LONG).show()
            val i = Intent(getApplicationContext(), ActualizarExistencia::class.java)
            startActivity(i)
            // Finishing this screen triggers onDestroy, which then opens MainActivity.
            finish()
        }, Response.ErrorListener {
            loading.dismiss()
            Toast.makeText(this@Prestar, "$it", Toast.LENGTH_LONG).show()
        }) {
            override fun getParams(): Map<String, String> {
                val parametros: MutableMap<String, String> = HashMap()
                parametros["action"] = "edit_valueprestados"
                parametros["HOJA"] = "EXISTENCIA"
                // The concatenation sends the text "null" when the intent had no inventario extra.
                parametros["uINVENTARIOACTUAL"] = "" + inventario + ""
                parametros["uCANTIDAD"] = cantidad
                return parametros
            }
        }
        val socketTimeout = 40000
        val policy: RetryPolicy = DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        stringRequest.setRetryPolicy(policy)
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
        requestQueue.add(stringRequest)
    }

    /**
     * Runs on every destruction of this screen, including Back, and opens MainActivity but on a
     * configuration change.
     */
    override fun onDestroy() {
        val i = Intent(getApplicationContext(), MainActivity::class.java)
        if (!isChangingConfigurations) startActivity(i)
        super.onDestroy()
    }

}
