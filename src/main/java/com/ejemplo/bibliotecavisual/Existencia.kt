/*
 * Shows the local stock table as a list of book records and lets the user narrow it in three ways:
 * by typing part of a title, by picking one of the distinct titles in the spinner, or by scanning
 * a barcode that is matched against the inventory code. Every view reloads the rows from
 * TABLACRUDExistencia, sorts them by title and hands a fresh AdaptadorExistencia to the same
 * ListView. Picking a row stores its code in inventario and its image in imagenactual, loads the
 * picture with Picasso, builds the spoken summary and points the link button at the record's
 * address. The edit, lend, sell and delete actions read those two fields. On start, a Volley POST
 * compares the local row count with the server; a mismatch hands over to ActualizarExistencia.
 * Deleting first posts a copy of the record to the history sheet and queues the delete request
 * only after that post succeeds.
 */
package com.ejemplo.bibliotecavisual

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Implements TextToSpeech.OnInitListener so that onCreate can pass this to the engine. onInit then
 * runs once the engine has started, which can be after the user is already on the screen.
 */
class Existencia : AppCompatActivity(), TextToSpeech.OnInitListener {
    /**
     * String form of the record count from the last obtenerDatos call. It is null until the first
     * load, and compararfilas reads it when the server reply arrives.
     */
    private var filas: String? = null

    /**
     * Code of the current record, or null when none is chosen. A row click, a scan or a spinner
     * pick sets it, and typing in the search field clears it. The edit button, the lend and sell
     * entries, EliminarRegistro and onRestart read it.
     */
    var inventario: String? = null
    /**
     * Distinct titles for the spinner, in the same title order as the sorted records.
     * agregadatosalspiner rebuilds it from scratch on each call.
     */
    var listaparaelspinner: ArrayList<String>? = null
    /**
     * Summary of the chosen record that speech() passes to the engine. A row click, busqueda and
     * seleccion overwrite it.
     */
    var texttospeech: String? = null
    /**
     * Last list read from the table. Every load replaces it, so the size shown by the see-all
     * button counts the rows of the reload just done.
     */
    var registros: ArrayList<TablaExistencia>? = null
    var listView: ListView? = null
    var spinner: Spinner? = null
    /**
     * Table helper that is created again before each read, so every load sees the table as it is
     * now.
     */
    var crud: TABLACRUDExistencia? = null
    var editTextSearchItem: EditText? = null
    var tts: TextToSpeech? = null
    var botonlink: FloatingActionButton? = null
    var botoncodebar: FloatingActionButton? = null
    var botonvertodo: FloatingActionButton? = null
    var botoneditar: FloatingActionButton? = null
    var botonvoz: FloatingActionButton? = null
    var botonvozstop: FloatingActionButton? = null
    var linearlayout0: LinearLayout? = null
    var linearlayout1: LinearLayout? = null
    var linearlayout2: LinearLayout? = null
    /**
     * Image of the chosen record. It is passed to Prestar and Vender and must be non-null before
     * EliminarRegistro acts. A scan sets it back to null.
     */
    var imagenactual: String? = null
    /**
     * The order matters. The views are looked up before any listener uses them, the spinner is
     * filled before its listener is attached, and the full list is loaded before the server count
     * check starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.existencia)
        // Relies on the theme giving the activity an action bar; each !! here throws if
        // supportActionBar is null.
        supportActionBar!!.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        supportActionBar!!.setCustomView(R.layout.actionbarexistencia)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!
            .setBackgroundDrawable(resources.getDrawable(R.drawable.biblioteca))
        //obtenemos el dato obtenido en el activity anterior
        inventario = intent.getStringExtra("inventario")

        //En el constructor implementamos la interfaz TextToSpeech.OnInitListener
        tts = TextToSpeech(this, this)
        //Recuperamos las vistas del layout
        botonlink = findViewById<View>(R.id.btnlink) as FloatingActionButton?
        botoncodebar = findViewById<View>(R.id.btnScanner) as FloatingActionButton?
        botoneditar = findViewById<View>(R.id.btneditar) as FloatingActionButton?
        botonvoz = findViewById<View>(R.id.btnvoz) as FloatingActionButton?
        botonvozstop = findViewById<View>(R.id.btnnovoz) as FloatingActionButton?
        botonvertodo = findViewById<View>(R.id.btnvertodo) as FloatingActionButton?
        linearlayout0 = findViewById<View>(R.id.linearLayout0) as LinearLayout?
        linearlayout1 = findViewById<View>(R.id.linearLayout1) as LinearLayout?
        linearlayout2 = findViewById<View>(R.id.linearLayout2) as LinearLayout?
        listView = findViewById<View>(R.id.Viewitems) as ListView?
        editTextSearchItem = findViewById<View>(R.id.etbuscar) as EditText
        // This cast has no ? unlike the ones above, so a layout without spinner1 throws here
        // instead of leaving the field null.
        spinner = findViewById<View>(R.id.spinner1) as Spinner
        // Runs while the spinner has no listener yet, so the listener it saves and puts back is
        // null on this first call.
        agregadatosalspiner()
        //codigo del listener para que realize la accion al seleccionar un item del spinner
        spinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Sets the three panels to black first; seleccion then turns them teal as the
            // highlight for a title pick.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                seleccion()
            }

            // With nothing selected the spinner filter no longer applies, so the full list is
            // shown again.
            override fun onNothingSelected(parent: AdapterView<*>?) {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                obtenerDatos()
            }
        }

        //boton para leer codigobarras y/o buscar registros
        botoncodebar?.setOnClickListener{
                // The highlight is cleared before the scanner opens; the scanned value comes back
                // through onActivityResult.
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                initScanner()
        }
        //boton para editar un registro
        botoneditar?.setOnClickListener {
            // Editing needs a chosen code. Typing in the search field clears inventario, so after
            // a search a row must be tapped again before editing.
            if (inventario != null) {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                val intent = Intent(applicationContext, EditarExistencia::class.java)
                // Passes the current code as text so that EditarExistencia can find the record.
                intent.putExtra("inventario", inventario.toString())
                startActivity(intent)
            } else Toast.makeText(
                this,
                "Seleccione un Registro a Editar",
                Toast.LENGTH_LONG
            ).show()
        }
        //boton para la lectura de voz
        botonvoz?.setOnClickListener {
            // Stops any speech in progress first, because speech() queues with QUEUE_ADD and the
            // new summary would otherwise wait behind the old one.
            tts!!.stop()
            speech()
        }
        //boton para detener el tts
        botonvozstop?.setOnClickListener { tts!!.stop() }
        //boton para recargar la lista
        botonvertodo?.setOnClickListener{
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                // obtenerDatos replaces registros before the toast reads it, so the count shown is
                // that of the fresh reload.
                obtenerDatos()
                Toast.makeText(
                    this,
                    "Se Muestran " + registros?.size + " Registros",
                    Toast.LENGTH_LONG
                ).show()
        }
        //busca coincidencias en el listado mientras se escribe
        editTextSearchItem!!.addTextChangedListener(object : TextWatcher {
            // Runs on every character typed or deleted. Each call rebuilds the filtered list and
            // the adapter from the table.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                // Typing drops the current record, so the edit button and the record-based menu
                // entries no longer act on a row chosen before the search.
                inventario = null
                crud = TABLACRUDExistencia(this@Existencia)
                registros = crud!!.registros
                registros?.sortBy { it.titulo }
                val lista = ArrayList<TablaExistencia>()

                // The table is reloaded and re-sorted on every keystroke. The match is a
                // case-insensitive substring of the title, using the default locale, so an empty
                // field lists every record. A record without a title is matched as "null".
                for (existencia in registros!!) {
                    val grupo = existencia.titulo.toString().lowercase(Locale.getDefault())
                    val referencia = editTextSearchItem!!.text.toString()
                        .lowercase(Locale.getDefault())
                    // Worked case: the typed text "QUIJ" becomes "quij" and matches a title that
                    // lowercases to "don quijote", while a title "el quijote de bolsillo" also
                    // matches.
                    if (grupo.contains(referencia)) {
                        // Each field is copied with toString(), so a null field in the table
                        // becomes the text "null" in the copy.
                        lista.add(
                            TablaExistencia(
                            existencia.inventario.toString(),
                            existencia.titulo.toString(),
                            existencia.autor.toString(),
                            existencia.lugar.toString(),
                            existencia.cantidad.toString(),
                            existencia.editorial.toString(),
                            existencia.descripcion.toString(),
                            existencia.edicion.toString(),
                            existencia.fecha.toString(),
                            existencia.preciodeventa.toString(),
                            existencia.preciodecompra.toString(),
                            existencia.descuento.toString(),
                            existencia.proveedor.toString(),
                            existencia.url.toString(),
                            existencia.imagen.toString()
                            )
                        )
                    }
                }
                // Only the adapter is swapped. The item click listener set in obtenerDatos stays
                // on this same ListView, so rows in a filtered list can still be tapped.
                val adapter = AdaptadorExistencia(
                    this@Existencia,
                    lista
                )
                // Stores the ListView in the field as well; it is the same view that obtenerDatos
                // uses.
                listView = findViewById(R.id.Viewitems)
                listView?.adapter = adapter
            }

            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })
        // obtenerDatos must run before compararfilas because it sets filas, the local count that the
        // server reply is compared against.
        obtenerDatos()
        // The request runs asynchronously; its reply can arrive after the user has started working
        // with the list.
        compararfilas()
    }

    /**
     * Runs when the user comes back from another screen. With a code chosen, the list is filtered
     * by that code again so edits show up; otherwise only the spinner titles are rebuilt and the
     * list stays as it was.
     */
    override fun onRestart() {
        if (inventario != null) {
            busqueda()
        } else agregadatosalspiner()
        super.onRestart()
    }
    //obtiene el numero de filas en el sheet
    private fun compararfilas() {
        // The service address is read from the "Preferences" store under "url"; it is null if it
        // was never saved.
        val prefs = getSharedPreferences("Preferences", MODE_PRIVATE)
        val url = prefs?.getString("url", null)

        val request: StringRequest =

            object : StringRequest(Method.POST, url,
                Response.Listener { response ->
                    Toast.makeText(this,response.toString(), Toast.LENGTH_LONG).show()
                    // The reply must equal the local count plus one. Worked case: filas "120"
                    // gives "121", so a reply "121" counts as up to date and the toast reports
                    // 120. If filas is still null, fila is the text "null".
                    val fila= (filas?.toInt()?.plus(1)).toString()
                    // This is a plain text comparison, so a reply with extra whitespace or any
                    // other text takes the else branch.
                    if(response.toString()==fila){
                        // Reached only when the reply equals fila, which is then a number, so
                        // toInt() succeeds here.
                        Toast.makeText(this,"Base de datos Existencia Actualizada, "+ (response.toInt()-1).toString() +" Registros", Toast.LENGTH_LONG).show()
                        // Reloads the list, which also resets filas from the table.
                        obtenerDatos()
                    }else{
                        // Any other reply opens the update screen. finish() closes this screen so
                        // it is not left under the update screen on the back stack.
                        startActivity(Intent(applicationContext, ActualizarExistencia::class.java))
                        finish()
                    }

                },
                Response.ErrorListener { error ->
                    Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
                }

            ) {
                // Volley sends these pairs as the form body of the POST; action and HOJA select
                // the operation and the sheet.
                override fun getParams(): Map<String, String>? {
                    val data = HashMap<String, String>()

                    data["action"] = "compararfilas"
                    data["HOJA"] = "EXISTENCIA"
                    return data
                }
            }

        //tiempo de espera y reintentos de la consulta
        request.retryPolicy = DefaultRetryPolicy(
            5000,
            1,
            1.0f
        )

        // A new queue is created for this single request.
        val queue: RequestQueue = Volley.newRequestQueue(this)
        // Stops the queue once its only request has finished, whether it succeeded or failed, so
        // its worker threads do not stay alive.
        queue.addRequestFinishedListener<String> { queue.stop() }
        queue.add(request)
    }//compararfilas

    //recibe el resultado del lector de codigos
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The base class is called first; the scanner result is then read from the same request
        // and result codes.
        super.onActivityResult(requestCode, resultCode, data)
        // Returns null for results that are not from the scanner request; those are ignored here.
        val result: IntentResult? = IntentIntegrator.parseActivityResult(
            requestCode,
            resultCode, data
        )
        if (result != null) {
            // Null contents mean the scan was cancelled, so the current code and the list stay
            // unchanged.
            if (result.contents == null) {
                Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(
                    this,
                    "El valor Escaneado es: " + result.contents,
                    Toast.LENGTH_LONG
                ).show()
                // The scanned value becomes the current code, so busqueda and a later onRestart
                // filter by it. The picked row's image no longer belongs to it.
                inventario = result.contents
                imagenactual = null
                // Filters the list by the scanned code and, for each matching record, updates the
                // image, the spoken summary and the link button.
                busqueda()
            }
        }
    }

    //inicializar scanner para leer codigos de barras
    private fun initScanner() {
        // The result arrives in onActivityResult of this activity.
        val integrator = IntentIntegrator(this)
        // Accepts every barcode type the integration supports, so a code read from any kind of
        // label can be searched.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
        integrator.setPrompt("Escaneando")
        integrator.setTorchEnabled(true)
        integrator.setBeepEnabled(true)
        // Launches the scanner activity; this method returns before any code has been read.
        integrator.initiateScan()
    }
    // inflate la vista de el menu
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menuexistencia, menu)
        return true
    }
    // Accion al seleccionar un item del menu
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Most branches first set the panels back to black, so the teal highlight left by a row or
        // title pick does not stay on.
        return when (item.itemId) {

            // Sends a fixed text through the system share chooser; no record data is included.
            R.id.menucompartir -> {
                val txtMsn =
                    "Biblioteca Visual\nAplicaci\u00f3n para dispositivos Android\nEs totalmente gratis y no contiene ningun tipo de publicidad\nDescarga desde Google Playstore\nhttps://play.google.com/store/apps/details?id=com.ejemplo.bibliotecavisual"
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    txtMsn
                )
                intent.type = "text/plain"
                startActivity(Intent.createChooser(intent, null))
                true
            }
            // Sets the panels to black and shows the full, unfiltered list again.
            R.id.mt->{
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                obtenerDatos()
                true
            }
            // Opens the main screen and closes this one, so going back does not return here.
            R.id.regresar -> {
                startActivity(Intent(applicationContext, MainActivity::class.java))
                finish()
                true
            }
            R.id.menuAgregarRegistro -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                startActivity(Intent(applicationContext, AgregarRegistro::class.java))
                true
            }
            R.id.menuAgregarRegistro2 -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                startActivity(Intent(applicationContext, Webbrowser::class.java))
                true
            }
            // Passes the current code and image as text. With nothing chosen, both extras hold the
            // text "null".
            R.id.menuAgregaraPrestados -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                val intent = Intent(applicationContext, Prestar::class.java)
                intent.putExtra("inventario", inventario.toString())
                intent.putExtra("imagen", imagenactual.toString())
                startActivity(intent)
                true
            }
            // Same extras as the lend entry, read from the same two fields.
            R.id.menuAgregaraVendidos -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                val intent = Intent(applicationContext, Vender::class.java)
                intent.putExtra("inventario", inventario.toString())
                intent.putExtra("imagen", imagenactual.toString())
                startActivity(intent)
                true
            }
            // EliminarRegistro does nothing unless both a code and an image are set.
            R.id.menuEliminarRegistro -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                EliminarRegistro()
                true
            }
            R.id.menuHistorial -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                startActivity(Intent(applicationContext, Historial::class.java))
                true
            }
            R.id.menuPrestados -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                startActivity(Intent(applicationContext, Prestados::class.java))
                true
            }
            R.id.menuUsuarios -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                startActivity(Intent(applicationContext, Usuarios::class.java))
                true
            }
            R.id.menuVendidos -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                startActivity(Intent(applicationContext, Vendidos::class.java))
                true
            }
            // Opens the update screen and closes this one, as compararfilas does on a count
            // mismatch.
            R.id.menuactualizarexistencia -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                startActivity(Intent(applicationContext, ActualizarExistencia::class.java))
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    //llena la listview de la vista, textos y el campo de imagen
        private fun obtenerDatos() {
        // Builds the full list. It reloads the table, sorts by title, copies every record,
        // attaches a new adapter, stores the count in filas and installs the row click handler.
        crud = TABLACRUDExistencia(this)
        registros = crud!!.registros
        // sortBy puts records with a null title before all others, and equal titles keep their
        // table order.
        registros!!.sortBy { it.titulo }
        val lista = ArrayList<TablaExistencia>()
        for (existencia in registros!!) {
            lista.add(
                TablaExistencia(
                existencia.inventario.toString(),
                existencia.titulo.toString(),
                existencia.autor.toString(),
                existencia.lugar.toString(),
                existencia.cantidad.toString(),
                existencia.editorial.toString(),
                existencia.descripcion.toString(),
                existencia.edicion.toString(),
                existencia.fecha.toString(),
                existencia.preciodeventa.toString(),
                existencia.preciodecompra.toString(),
                existencia.descuento.toString(),
                existencia.proveedor.toString(),
                existencia.url.toString(),
                existencia.imagen.toString()
                )
            )
        }
        val adapter = AdaptadorExistencia(
            this,
            lista
        )
        // This local variable hides the field; it refers to the same ListView.
        val listView: ListView = findViewById(R.id.Viewitems)!!
        listView.adapter = adapter
            // filas holds the record count that compararfilas later compares with the server reply.
            filas = registros?.size?.toString()

        //con x item de la lista seleccionado, los datos del item se guardan para el TextToSpeech y se muestra su imagen
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, _, position, _ ->
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.teal_200))
                // The teal panels mark that a single row is now the current record.
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.teal_200))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.teal_200))
                // The adapter holds TablaExistencia items, so the cast matches what it was given.
                val item = parent.getItemAtPosition(position) as TablaExistencia
                // This local shadows the field; the field itself is assigned through
                // this.inventario further down.
                val inventario = item.inventario
                val titulo = item.titulo
                val autor = item.autor
                val lugar = item.lugar
                val cantidad= item.cantidad
                val editorial = item.editorial
                val descripcion= item.descripcion
                val edicion = item.edicion
                val fecha = item.fecha
                val preciodeventa= item.preciodeventa
                val preciodecompra = item.preciodecompra
                val descuento = item.descuento
                val proveedor = item.proveedor
                var url = item.url
                val imagen= item.imagen

                // Makes the tapped row the target of edit, lend, sell and delete.
                this.inventario = inventario
                imagenactual = imagen
                texttospeech = "Titulo:"+titulo+ "...Autor:" +autor+"...Lugar:"+lugar+
                        "...Cantidad:"+cantidad+"...Editorial:"+editorial+"...Descripcion"+descripcion+
                        "...Edicion:"+edicion+"...Fecha:"+fecha+"...Precio de venta:"+preciodeventa+"...Precio de compra:"+preciodecompra+
                        "...Descuento:"+descuento+"...Proveedor:"+proveedor

                if (!url!!.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://$url"
                }
                // Shows the placeholder first, so a picture from an earlier row does not stay if
                // this row has no image or the load fails.
                val imagenupdate = findViewById<ImageView>(R.id.verimagen)!!
                imagenupdate.setImageDrawable(resources.getDrawable(R.drawable.bv))

                // Only an exact empty string skips loading. Unlike busqueda and seleccion, the
                // image is loaded as stored, without a scheme prefix.
                if (imagen.toString() != "") {
                    Picasso.with(this).load(imagen).error(R.drawable.bv).into(imagenupdate)
                }
                // The click handler is replaced on each row tap, so the large view always opens
                // the image of the last row tapped.
                imagenupdate.setOnClickListener {
                    val intent = Intent(applicationContext, VerImagenGrande::class.java)
                    intent.putExtra("imagenurl", imagen.toString())
                    startActivity(intent)
                }
                //boton para abrir la url en el navegador
                botonlink?.setOnClickListener {
                    // Until a row is tapped or a scan matches a record, the link button has no
                    // click handler.
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    )
                }
            }
    }//obtenerdatos

    /**
     * Releases the speech engine when the screen is destroyed; the null check covers a destroy
     * before onCreate set tts.
     */
    override fun onDestroy() {
        super.onDestroy()

        //Cerramos el TextToSpeech Engine
        if (tts != null) {
            tts!!.shutdown()
        }
    }
    //metodo para leer el text to speech
    fun speech() {
//Asigna el texto a ser leido, en x configuracion e idioma definido.
        tts!!.speak(texttospeech.toString(), TextToSpeech.QUEUE_ADD, null,"")
    }
    //Inicia el TextToSpeech Engine, y hace la configuracion de idioma
    override fun onInit(status: Int) {
        // Runs once the engine reports whether it started. Only on success is the language chosen.
        if (status == TextToSpeech.SUCCESS) {
            val locale = Locale("spa", "MEX")
            tts!!.setLanguage(locale)
            // The result of this second call is the one checked; an unsupported language is only
            // logged, and speak calls are still made later.
            val result = tts!!.setLanguage(locale)
            if (result == TextToSpeech.LANG_NOT_SUPPORTED || result == TextToSpeech.LANG_MISSING_DATA) Log.e(
                "TTS",
                "The Language specified is not supported!"
            )
        } else {
            Log.e("TTS", "Initilization Error!")
        }
    }

    //Funcion para detectar los titulos distintos de la tabla existencia y asignarlos a la lista del spinner
    private fun agregadatosalspiner() {
        // Rebuilds the spinner choices from the table, one entry per distinct title text.
        listaparaelspinner = ArrayList()
        crud = TABLACRUDExistencia(this)
        registros = crud!!.registros
        registros!!.sortBy { it.titulo }
        // The records are sorted, so the first copy of each title fixes its place in the spinner
        // list.
        for (existencia in registros!!) {
            var repetido = false
            // Linear scan over the titles already kept. Worked case: titles A, A, B give the list
            // [A, B]. A null title is kept as the text "null".
            for (i in 0 until listaparaelspinner!!.size) {
                if (listaparaelspinner!![i] == existencia.titulo.toString()) repetido = true
            }
            if (!repetido) {
                val titulo = existencia.titulo.toString()
                listaparaelspinner!!.add(titulo)
            }
        }
        // The adapter reads the same list object that was just filled.
        val arrayAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, listaparaelspinner!!)
        // Only the user's pick selects a title: the listener is held back while the new adapter's
        // first title becomes the selection the spinner starts from.
        val escucha = spinner!!.onItemSelectedListener
        spinner!!.onItemSelectedListener = null
        spinner!!.adapter = arrayAdapter
        // Selects the first title without animation while no listener is attached, so seleccion
        // does not run because of this rebuild.
        spinner!!.setSelection(0, false)
        spinner!!.onItemSelectedListener = escucha
    }
    //general una lista coincidente o igual al dato recibido por el codigo de barras o texto
    private fun busqueda() {
        // Lists every record whose code contains the current inventario text. Each match also
        // updates the image, the spoken text and the link button.
        linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
        linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
        linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
        crud = TABLACRUDExistencia(this)
        registros = crud!!.registros
        registros!!.sortBy { it.titulo }
        val lista = ArrayList<TablaExistencia>()
        for (existencia in registros!!) {
            if (existencia.inventario != null) {
                // This is a containment test, not equality. Worked case: "123" matches the codes
                // "0012345" and "123987".
                if (existencia.inventario.toString().contains(inventario.toString())) {
                    // Codes of five characters or fewer are never listed. Worked case: "12345" is
                    // skipped, while "123456" is listed.
                    if(existencia.inventario.toString().length > 5){
                        lista.add(
                            TablaExistencia(
                                existencia.inventario.toString(),
                                existencia.titulo.toString(),
                                existencia.autor.toString(),
                                existencia.lugar.toString(),
                                existencia.cantidad.toString(),
                                existencia.editorial.toString(),
                                existencia.descripcion.toString(),
                                existencia.edicion.toString(),
                                existencia.fecha.toString(),
                                existencia.preciodeventa.toString(),
                                existencia.preciodecompra.toString(),
                                existencia.descuento.toString(),
                                existencia.proveedor.toString(),
                                existencia.url.toString(),
                                existencia.imagen.toString()
                            )
                        )

                        // Overwritten for each match, so with several matches the last one in
                        // title order is the one spoken.
                        texttospeech =
                            "Titulo:" + existencia.titulo + "...Autor:" + existencia.autor + "...Lugar:" + existencia.lugar +
                                    "...Cantidad:" + existencia.cantidad + "...Editorial:" + existencia.editorial + "...Descripcion" + existencia.descripcion +
                                    "...Edicion:" + existencia.edicion + "...Fecha:" + existencia.fecha + "...Precio de venta:" + existencia.preciodeventa + "...Precio de compra:" + existencia.preciodecompra +
                                    "...Descuento:" + existencia.descuento + "...Proveedor:" + existencia.proveedor

                        // The image address gets the same scheme prefix as the link. After this
                        // step url is never empty, so the load below always runs.
                        var url = existencia.imagen.toString()
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            url = "http://$url"
                        }

                        // The image view and its click handler are redone for each match, so the
                        // last match decides what is shown and opened.
                        val imageView1 = findViewById<View>(R.id.verimagen) as ImageView
                        imageView1.setImageDrawable(resources.getDrawable(R.drawable.bv))

                        if (url != "") {
                            Picasso.with(this).load(url).error(R.drawable.bv).into(imageView1)
                        }
                        imageView1.setOnClickListener {
                            val intent = Intent(applicationContext, VerImagenGrande::class.java)
                            intent.putExtra("imagenurl", url)
                            startActivity(intent)

                        }
                        //boton para abrir la url en el navegador
                        var enlace = existencia.url.toString()
                        if (!enlace.startsWith("http://") && !enlace.startsWith("https://")) {
                            enlace = "http://$enlace"
                        }
                        // Replaced on each match, so the button opens the link of the last
                        // matching record.
                        botonlink?.setOnClickListener {
                            startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(enlace))
                            )
                        }
                    }

                }
            }
        }
        // A new adapter is attached even when nothing matched; the list is then empty.
        val adapter = AdaptadorExistencia(
            this,
            lista
        )

        listView = findViewById(R.id.Viewitems)
        // The row click handler from obtenerDatos is still attached, so a matched row can be
        // tapped to become the current record.
        listView?.adapter = adapter
    }
    //general una lista que coincida con el dato seleccionado en el spinner
    private fun seleccion() {
        // Teal marks that the spinner pick has set a current record.
        linearlayout0?.setBackgroundColor(resources.getColor(R.color.teal_200))
        linearlayout1?.setBackgroundColor(resources.getColor(R.color.teal_200))
        linearlayout2?.setBackgroundColor(resources.getColor(R.color.teal_200))
        crud = TABLACRUDExistencia(this)
        registros = crud!!.registros
        registros!!.sortBy { it.titulo }
        val lista = ArrayList<TablaExistencia>()
        for (existencia in registros!!) {
            // The title must match the spinner text exactly; a null title reads "null", as in the
            // spinner.
            if (existencia.titulo.toString() == spinner?.selectedItem.toString()) {

                // All records whose title equals the pick are listed; several copies of one title
                // all appear.
                lista.add(
                    TablaExistencia(
                        existencia.inventario.toString(),
                        existencia.titulo.toString(),
                        existencia.autor.toString(),
                        existencia.lugar.toString(),
                        existencia.cantidad.toString(),
                        existencia.editorial.toString(),
                        existencia.descripcion.toString(),
                        existencia.edicion.toString(),
                        existencia.fecha.toString(),
                        existencia.preciodeventa.toString(),
                        existencia.preciodecompra.toString(),
                        existencia.descuento.toString(),
                        existencia.proveedor.toString(),
                        existencia.url.toString(),
                        existencia.imagen.toString()
                    )
                )

                // Same scheme prefixing as in busqueda. The image is loaded for each match, so the
                // last one stays on screen.
                var url = existencia.imagen.toString()
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://$url"
                }
                // Resets to the placeholder first, so a failed load leaves bv visible instead of
                // the previous picture.
                val imagenupdate = findViewById<ImageView>(R.id.verimagen)!!
                imagenupdate.setImageDrawable(resources.getDrawable(R.drawable.bv))

                if (url != "") {
                    Picasso.with(this).load(url).error(R.drawable.bv).into(imagenupdate)
                }

                // Holds the last matching record in title order. With duplicate titles, that copy
                // is the one edit, lend, sell and delete act on.
                inventario = existencia.inventario
                imagenactual = existencia.imagen
            }
        }
        // The summary below reads entry 0 of this adapter, which is the first match, while
        // inventario holds the last one.
        val adapter = AdaptadorExistencia(
            this,
            lista
        )
        listView = findViewById(R.id.Viewitems)
        listView?.adapter = adapter
        //datos para el tts
        texttospeech = "Titulo:" + adapter.items?.get(0)?.titulo + "...Autor:" + adapter.items?.get(0)?.autor + "...Lugar:" + adapter.items?.get(0)?.lugar +
                "...Cantidad:" + adapter.items?.get(0)?.cantidad + "...Editorial:" + adapter.items?.get(0)?.editorial + "...Descripcion" + adapter.items?.get(0)?.descripcion +
                "...Edicion:" + adapter.items?.get(0)?.edicion + "...Fecha:" + adapter.items?.get(0)?.fecha + "...Precio de venta:" + adapter.items?.get(0)?.preciodeventa + "...Precio de compra:" + adapter.items?.get(0)?.preciodecompra +
                "...Descuento:" + adapter.items?.get(0)?.descuento + "...Proveedor:" + adapter.items?.get(0)?.proveedor
    }
    //elimina el registro seleccionado de la tabla existencia
    private fun EliminarRegistro() {
        // Both fields must be set, or this menu item does nothing. A scan clears imagenactual and
        // busqueda never sets it, so after a scan a row must be chosen before deleting.
        if(inventario!=null && imagenactual != null){
            // The panels are set to black because the selected record is being removed.
            linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
            linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
            linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
            //creacion del dialogo de progreso
            val dialog = ProgressDialog.show(this, "Eliminando Registro...", "Favor de Esperar...", false, false)
            //url del servicio guardada en preferencias
            val prefs = getSharedPreferences("Preferences", MODE_PRIVATE)
            // The same stored service address is used for both the history copy and the delete.
            val url = prefs?.getString("url", null)
            //elimina el registro de la tabla existencia
            val request: StringRequest =
                object : StringRequest( Method.POST, url,
                    Response.Listener { dialog.dismiss()
                        // Runs only after the server confirms the delete. It then starts the
                        // update screen and the main screen, and closes this one.
                        Toast.makeText(this, "Se Elimino el Registro Seleccionado",
                            Toast.LENGTH_LONG).show()
                        //invoca el activity de actualizar para que actualice la tabla de existencia
                        startActivity(Intent(applicationContext, ActualizarExistencia::class.java))
                        //invoca la vista main y finaliza el activity existencia
                        startActivity(Intent(applicationContext, MainActivity::class.java))
                        // Closing here makes sure no deleted record stays on screen.
                        finish()
                    },
                    Response.ErrorListener
                    { error ->
                        dialog.dismiss()
                        // On failure the progress dialog is closed and the record stays in place.
                        Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show() }

                ) {
                    // Sends the code of the current record as uINVENTARIOACTUAL, with the action
                    // and sheet names that select the delete.
                    @Throws(AuthFailureError::class)
                    override fun getParams(): Map<String, String>? {
                        val data = HashMap<String, String>()
                        data["action"] = "delete_row"
                        data["HOJA"] = "EXISTENCIA"
                        data["uINVENTARIOACTUAL"] = inventario.toString()
                        return data
                    }
                }
            // Waits up to 40 seconds and retries once, because the delete can take much longer
            // than the 5-second count check.
            request.retryPolicy = DefaultRetryPolicy(
                40000,
                1,
                1.0f
            )

            //invoca la funcion pasarregistroahistorial pasando como parametro el inventario actual;
            //el registro se elimina solo cuando su copia esta en historial
            pasarregistroahistorial(inventario, {
                // The queue is only created inside this callback, so the delete is sent only after
                // the history post has succeeded.
                val queue: RequestQueue = Volley.newRequestQueue(this)
                queue.addRequestFinishedListener<String> { queue.stop() }
                queue.add(request)
            }, dialog)
        }
    }//EliminarRegistro

    /**
     * Posts a copy of each record whose code equals inventario to the HISTORIAL sheet. It calls
     * borrar at most once, on the first successful post, and closes the outer dialog eliminando on
     * any error. If no record has this code, nothing is sent and borrar never runs.
     */
    private fun pasarregistroahistorial(inventario: String?, borrar: () -> Unit, eliminando: ProgressDialog) {
        // Holds borrar until it has been run once; setting it to null afterwards stops more
        // successes, from duplicate codes, from sending the delete again.
        var pendiente: (() -> Unit)? = borrar
        crud = TABLACRUDExistencia(this)
        registros = crud!!.registros
        registros!!.sortBy { it.titulo }
        // The date pattern is day/month/year, fixed rather than based on the locale.
        @SuppressLint("SimpleDateFormat") val sdf = SimpleDateFormat("dd/MM/yyyy")
        // The date text starts with a single quote character followed by the formatted date.
        val fecha = "'" + sdf.format(Date()) //formato de fecha que se envia al gs
        for (existencia in registros!!) {
            // Compares the content of the two strings; EliminarRegistro only calls this with a
            // non-null code.
            if (existencia.inventario == inventario) {
                // Each matching record gets its own loading dialog, shown on top of the deletion
                // dialog.
                val dialog = ProgressDialog.show(this, "Cargando...", "Favor de Esperar...", false, false)
                val prefs = getSharedPreferences("Preferences", MODE_PRIVATE)
                val url = prefs?.getString("url", null)

                val request: StringRequest =
                    object : StringRequest(Method.POST, url,
                        Response.Listener { dialog.dismiss()
                            Toast.makeText(this,"Se agrego un Registro con Titulo "+ existencia.titulo+" a Historial", Toast.LENGTH_LONG).show()
                            // Starts the delete request for the record only after its history copy
                            // has been confirmed.
                            pendiente?.invoke()
                            pendiente = null
                        },
                        Response.ErrorListener { error ->
                            dialog.dismiss()
                            // Also closes the deletion dialog, because borrar will not run for
                            // this failed post.
                            eliminando.dismiss()
                            Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()  }
                    ) {
                        @Throws(AuthFailureError::class)
                        override fun getParams(): Map<String, String>? {
                            val data = HashMap<String, String>()
                            data["action"] = "AGREGARREGISTRO"
                            data["HOJA"] = "HISTORIAL"
                            data["uINVENTARIO"] = existencia.inventario.toString()
                            data["uTITULO"] = existencia.titulo.toString()
                            data["uAUTOR"] = existencia.autor.toString()
                            data["uLUGAR"] = existencia.lugar.toString()
                            data["uCANTIDAD"] = existencia.cantidad.toString()
                            data["uEDITORIAL"] = existencia.editorial.toString()
                            data["uDESCRIPCION"] = existencia.descripcion.toString()
                            data["uEDICION"] = existencia.edicion.toString()
                            data["uFECHA"] = fecha
                            data["uPRECIODEVENTA"] = existencia.preciodeventa.toString()
                            data["uPRECIODECOMPRA"] = existencia.preciodecompra.toString()
                            data["uDESCUENTO"] = existencia.descuento.toString()
                            data["uPROVEEDOR"] = existencia.proveedor.toString()
                            data["uURL"] = existencia.url.toString()
                            data["uIMAGEN"] = existencia.imagen.toString()
                            // Fixed marker that tags the history entry as taken out of stock.
                            data["uNOMBRE"] = "ELIMINADO DE EXISTENCIA"
                            return data
                        }
                    }
                // Same 40-second timeout and single retry as the delete request itself.
                request.retryPolicy = DefaultRetryPolicy(
                    40000,
                    1,
                    1.0f
                )
                // Each matching record is posted through its own queue, which stops once its
                // request finishes.
                val queue: RequestQueue = Volley.newRequestQueue(this)
                queue.addRequestFinishedListener<String> { queue.stop() }
                queue.add(request)
            }
        }
    }

}
