/*
 * Shows the loaned-books table from TABLACRUDPrestados in a list that can be narrowed in three
 * ways: by title search, by a title picked in the spinner, or by a scanned code matched against
 * the inventory number. It can also read the chosen record aloud through TextToSpeech. Each view
 * rebuilds the list from a fresh table read sorted by title, and the fields inventario,
 * imagenactual and cantidad carry the current selection to the edit screen and to deletion. At
 * start it asks the script URL stored in shared preferences for the sheet's row count and opens
 * ActualizarPrestados when the reply differs from the local count plus one. Deleting posts the
 * record to the HISTORIAL sheet first, then removes the row from PRESTADOS, then sends its
 * quantity to EXISTENCIA.
 */
package com.ejemplo.bibliotecavisual

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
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
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Implements OnInitListener so that onInit receives the readiness result of the TextToSpeech
 * engine created in onCreate.
 */
class Prestados : AppCompatActivity(), TextToSpeech.OnInitListener {
    /**
     * Inventory number of the current selection. A list tap, a spinner pick or a scan sets it, and
     * any typing in the search box clears it. The edit button, onRestart and deletion all test it.
     */
    var inventario: String? = null
    /**
     * Image value of the selection, passed to EditarPrestados. A scan resets it to null until
     * another record is tapped or picked.
     */
    var imagenactual: String? = null
    var listView: ListView? = null
    var editTextSearchItem: EditText ? = null
    /**
     * Replaced by a new TABLACRUDPrestados in every method that rebuilds the list, so each rebuild
     * works from a fresh read rather than from cached rows.
     */
    var crud: TABLACRUDPrestados? = null
    /**
     * Each method that assigns it sorts it by title right away, so list order, spinner order and
     * the "last match" in busqueda and seleccion all follow title order.
     */
    var registros: ArrayList<TablaPrestados>? = null
    var botoncodebar: FloatingActionButton? = null
    var botonlink: FloatingActionButton? = null
    var botoneditar: FloatingActionButton? = null
    var botonvoz: FloatingActionButton? = null
    var botonvozstop: FloatingActionButton? = null
    var botonvertodo: FloatingActionButton? = null
    var tts: TextToSpeech? = null
    var spinner: Spinner? = null
    /**
     * Distinct titles in title order, rebuilt from scratch by agregadatosalspiner.
     */
    var listaparaelspinner: ArrayList<String>? = null
    /**
     * Text that speech() queues. A list tap, busqueda or seleccion fills it with the chosen
     * record's fields joined by "..." separators.
     */
    var texttospeech: String? = null
    /**
     * Local record count as a string. obtenerDatos sets it and compararfilas reads it.
     */
    private var filas: String? = null
    /**
     * Quantity of the selected record. Deletion requires it to be non-null, and EditarExistencia
     * sends it trimmed to the EXISTENCIA sheet.
     */
    var cantidad:String? = null
    /**
     * The three layouts serve as a selection indicator: they are painted teal after a list tap or
     * spinner pick and black for every other action.
     */
    var linearlayout0: LinearLayout? = null
    var linearlayout1: LinearLayout? = null
    var linearlayout2: LinearLayout? = null
    /**
     * Wires the views, fills the spinner before attaching its listener, then loads the list.
     * obtenerDatos must run before compararfilas so that filas holds the local count by the time
     * the server reply arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.prestados)

        // Only the custom layout is shown in the action bar, replacing the default title.
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setCustomView(R.layout.actionbarprestados)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setBackgroundDrawable(getResources().getDrawable(R.drawable.biblioteca))

        // Starts from the inventory number passed by the caller, if any, so the edit button and
        // onRestart can act on it without a new selection.
        inventario = getIntent().getStringExtra("inventario")
        // The engine reports readiness later through onInit, which is where the language is set.
        tts = TextToSpeech(this, this)
        botonlink = findViewById(R.id.btnlink)
        botoncodebar = findViewById(R.id.btnScanner)
        botoneditar = findViewById(R.id.btneditar)
        botonvoz = findViewById(R.id.btnvoz)
        botonvozstop = findViewById(R.id.btnnovoz)
        botonvertodo = findViewById(R.id.btnvertodo)
        linearlayout0 = findViewById(R.id.linearLayout0)
        linearlayout1 = findViewById(R.id.linearLayout1)
        linearlayout2 = findViewById(R.id.linearLayout2)
        listView= findViewById(R.id.Viewitems)
        editTextSearchItem = findViewById(R.id.etbuscar)

        spinner = findViewById(R.id.spinner1)
        // Fills the spinner with distinct titles while its listener is still unset.
        agregadatosalspiner()
        spinner!!.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                linearlayout0?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout1?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout2?.setBackgroundColor(getResources().getColor(R.color.black))
                // Picking a title shows only the records with exactly that title and makes one of
                // them the selection.
                seleccion()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                linearlayout0?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout1?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout2?.setBackgroundColor(getResources().getColor(R.color.black))
                // With nothing selected, the full list comes back.
                obtenerDatos()
            }
        })

        botoncodebar?.setOnClickListener{
            linearlayout0?.setBackgroundColor(getResources().getColor(R.color.black))
            linearlayout1?.setBackgroundColor(getResources().getColor(R.color.black))
            linearlayout2?.setBackgroundColor(getResources().getColor(R.color.black))
            // The scan result arrives in onActivityResult, which sets inventario and calls
            // busqueda.
            initScanner()
        }
        botoneditar?.setOnClickListener {
            // Editing needs a current inventory number. Both values are sent as strings, so a null
            // image arrives as the text "null".
            if (inventario != null) {
                linearlayout0?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout1?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout2?.setBackgroundColor(getResources().getColor(R.color.black))
                val intent = Intent(applicationContext, EditarPrestados::class.java)
                intent.putExtra("inventario", "" + inventario)
                intent.putExtra("imagenactual", "" + imagenactual)
                startActivity(intent)
            } else {
                Toast.makeText(
                    this,
                    "Seleccione un Registro a Editar",
                    Toast.LENGTH_LONG
                ).show()

            }
        }
        botonvoz?.setOnClickListener {
            // Stopping first drops anything still queued. speech() uses QUEUE_ADD, so without this
            // stop a new request would wait behind the current utterance.
            tts!!.stop()
            speech()
        }
        botonvozstop?.setOnClickListener {
            tts!!.stop()
        }
        botonvertodo?.setOnClickListener{
            linearlayout0?.setBackgroundColor(getResources().getColor(R.color.black))
            linearlayout1?.setBackgroundColor(getResources().getColor(R.color.black))
            linearlayout2?.setBackgroundColor(getResources().getColor(R.color.black))
            obtenerDatos()
            // The toast reads registros after obtenerDatos has reloaded it, so the count is the
            // full table size.
            Toast.makeText(this, "Se Muestran "+registros?.size+" Registros", Toast.LENGTH_LONG).show()
        }

        // Every text change clears the selection and rebuilds the list from a fresh table read,
        // keeping only titles that contain the typed text.
        editTextSearchItem!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                linearlayout0?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout1?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout2?.setBackgroundColor(getResources().getColor(R.color.black))
                // Clearing inventario blocks editing and deletion until a record is tapped or
                // picked again.
                inventario = null

                crud = TABLACRUDPrestados(this@Prestados)
                registros = crud?.registros
                registros?.sortBy { it.titulo }
                val itemlist: ArrayList<TablaPrestados> = ArrayList()
                for (prestado in registros!!) {
                    // This is a case-insensitive substring match on the title, using the default
                    // locale. An empty search text matches every record, and a null title reads
                    // "null".
                    if (prestado.titulo.toString().lowercase(Locale.getDefault()).contains(editTextSearchItem!!.text.toString().lowercase(Locale.getDefault()))) {
                        // Each field is copied through a string template, so a null field appears
                        // as the text "null" in the list item.
                        itemlist.add(
                            TablaPrestados(
                                "${prestado.inventario}",
                                "${prestado.titulo}",
                                "${prestado.autor}",
                                "${prestado.lugar}",
                                "${prestado.cantidad}",
                                "${prestado.editorial}",
                                "${prestado.descripcion}",
                                "${prestado.edicion}",
                                "${prestado.fecha}",
                                "${prestado.preciodeventa}",
                                "${prestado.preciodecompra}",
                                "${prestado.descuento}",
                                "${prestado.proveedor}",
                                "${prestado.url}",
                                "${prestado.imagen}",
                                "${prestado.nombre}",
                                "${prestado.fechaprestamo}"
                            )
                        )
                    }
                }
                // A new adapter is set on every keystroke. The item-click listener set by
                // obtenerDatos stays attached because this is the same ListView.
                val tablaPrestados = AdaptadorPrestados(this@Prestados, itemlist)
                listView = findViewById(R.id.Viewitems)
                listView?.adapter = tablaPrestados
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {}
        })

        obtenerDatos()
        compararfilas()
    }

    /**
     * On returning from another screen, a held inventory number re-runs busqueda for it. Otherwise
     * only the spinner's titles are rebuilt and the list is left as it was.
     */
    override fun onRestart() {
        if (inventario != null){
            busqueda()
        }else{
            agregadatosalspiner()
        }
        super.onRestart()
    }

    /**
     * Asks the script for the PRESTADOS row count and compares the reply text with filas plus one.
     * A match reloads the list; anything else opens ActualizarPrestados and closes this screen.
     * Example: with 20 local records, a reply of "21" counts as up to date and the toast reports
     * 20 records.
     */
    private fun compararfilas()
    {
        // The script URL comes from the "Preferences" store, and a missing "url" key yields null.
        val preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val scriptURL = preferences?.getString("url",null)
        val responseListener = Response.Listener<String>{ response ->
            Toast.makeText(this, response, Toast.LENGTH_LONG).show()
            // The comparison is on text, so the reply must be exactly the digits of the count. Any
            // other text, including a reply with whitespace, takes the update branch.
            if (response == "${(filas?.toInt()?.plus(1))}"){
                // toInt() is reached only when the reply equals a number's text, so the parse
                // succeeds here.
                Toast.makeText(this, "Base de datos Prestados Actualizada, ${(response.toInt()-1)} Registros", Toast.LENGTH_LONG).show()
                obtenerDatos()
            }else{
                val intent = Intent(applicationContext, ActualizarPrestados::class.java)
                startActivity(intent)
                finish()
            }
        }
        val errorListener = Response.ErrorListener { error -> Toast.makeText(this, error.toString(),
            Toast.LENGTH_LONG).show() }
        // getParams supplies the form fields that Volley sends as the POST body.
        val request:StringRequest = object : StringRequest(Method.POST,scriptURL,responseListener,errorListener){
            override fun getParams(): Map<String, String>? {
                val parametros = HashMap<String, String>()
                parametros["action"] = "compararfilas"
                parametros["HOJA"] = "PRESTADOS"
                return parametros
            }
        }
        // Five-second timeout, with Volley's default retry count and backoff multiplier.
        request.retryPolicy = DefaultRetryPolicy(5 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Each request gets its own queue, which its finished-listener stops once the request
        // completes, so no queue is left running afterwards.
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
        requestQueue.add(request)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // ZXing returns null for results that are not from its scanner, so other request codes
        // pass through untouched.
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null){
            if (result.contents == null) {
                Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "El valor Escaneado es: " + result.contents, Toast.LENGTH_LONG).show()
                // A scan replaces the selection. busqueda does not set cantidad, so after a scan
                // deletion still needs a list tap or spinner pick.
                inventario = result.contents.toString()
                imagenactual = null
                cantidad = null
                busqueda()
            }
        }
    }

    /**
     * Opens the ZXing scanner for every barcode format with the torch and beep enabled. The result
     * comes back to onActivityResult.
     */
    private fun initScanner(){
        val integrator = IntentIntegrator(this)
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
        integrator.setPrompt("Escaneando")
        integrator.setTorchEnabled(true)
        integrator.setBeepEnabled(true)
        integrator.initiateScan()
    }

    // Menu
    override fun onCreateOptionsMenu(menu: android.view.Menu?): Boolean {
        val mi = menuInflater
        mi.inflate(R.menu.menuprestados, menu)
        return true
    }

    /**
     * Handled items return true and unknown ids go to the superclass. Only the update and return
     * items finish this activity; Historial, Existencia, Vendidos and Usuarios open on top of it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.pcompartir -> {
                // Shares a fixed text through the system chooser.
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_TEXT,"Biblioteca Visual\n" +
                        "Aplicación para dispositivos Android\n" +
                        "Es totalmente gratis y no contiene ningun tipo de publicidad\n" +
                        "Descarga desde Google Playstore\n"+
                        "https://play.google.com/store/apps/details?id=com.ejemplo.bibliotecavisual")
                intent.type = "text/plain"
                startActivity(Intent.createChooser(intent,null))
            }
            // Opens ActualizarPrestados and closes this screen, the same path compararfilas takes
            // on a mismatch.
            R.id.menuactualizarprestados -> {
                linearlayout0?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout1?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout2?.setBackgroundColor(getResources().getColor(R.color.black))
                val intent = Intent(applicationContext, ActualizarPrestados::class.java)
                startActivity(intent)
                finish()
            }
            R.id.mt -> {
                linearlayout0?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout1?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout2?.setBackgroundColor(getResources().getColor(R.color.black))
                obtenerDatos()
            }
            R.id.regresar -> {// Regresar
                var i = Intent(applicationContext, MainActivity::class.java)
                startActivity(i)
                finish()
            }
            R.id.menuEliminarRegistro -> {
                linearlayout0?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout1?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout2?.setBackgroundColor(getResources().getColor(R.color.black))
                EliminarRegistro()
            }
            R.id.menuHistorial -> {
                linearlayout0?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout1?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout2?.setBackgroundColor(getResources().getColor(R.color.black))
                var i = Intent(applicationContext, Historial::class.java)
                startActivity(i)
            }
            R.id.menuExistencia -> {
                linearlayout0?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout1?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout2?.setBackgroundColor(getResources().getColor(R.color.black))
                var i = Intent(applicationContext, Existencia::class.java)
                startActivity(i)
            }
            R.id.menuVendidos -> {
                linearlayout0?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout1?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout2?.setBackgroundColor(getResources().getColor(R.color.black))
                var i = Intent(applicationContext, Vendidos::class.java)
                startActivity(i)
            }
            R.id.menuUsuarios -> {
                linearlayout0?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout1?.setBackgroundColor(getResources().getColor(R.color.black))
                linearlayout2?.setBackgroundColor(getResources().getColor(R.color.black))
                var i = Intent(applicationContext, Usuarios::class.java)
                startActivity(i)
            }


            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * This reloads every record from the local table, sorted by title, and sets filas to the
     * record count that compararfilas compares against.
     */
    private fun obtenerDatos(){
        crud = TABLACRUDPrestados(this)

        registros = crud?.registros
        registros?.sortBy { it.titulo }

        val itemlist: ArrayList<TablaPrestados> = ArrayList()

        // Every record is copied into a new TablaPrestados of strings, so the adapter holds its
        // own list, separate from registros.
        for (prestado in registros!!) {
            val tablaPrestados = (TablaPrestados("${prestado.inventario}","${prestado.titulo}","${prestado.autor}","${prestado.lugar}","${prestado.cantidad}","${prestado.editorial}","${prestado.descripcion}","${prestado.edicion}","${prestado.fecha}","${prestado.preciodeventa}","${prestado.preciodecompra}","${prestado.descuento}","${prestado.proveedor}","${prestado.url}","${prestado.imagen}","${prestado.nombre}","${prestado.fechaprestamo}"))
            itemlist.add(tablaPrestados)
        }
        val adaptadorprestados = (AdaptadorPrestados(this, itemlist))

        val listView = findViewById<ListView>(R.id.Viewitems)
        listView?.adapter = adaptadorprestados
        // filas comes from the same read that fills the list, so the count compararfilas checks
        // matches what is shown.
        filas = registros?.size?.toString()

        // A tap makes the row the selection. It sets inventario, imagenactual and cantidad,
        // prepares the spoken text, and rebinds the image and link buttons to this record.
        listView?.onItemClickListener = AdapterView.OnItemClickListener{
                parent: AdapterView<*>, view: View, posicion: Int, id: Long ->
            linearlayout0?.setBackgroundColor(getResources().getColor(R.color.teal_200))
            linearlayout1?.setBackgroundColor(getResources().getColor(R.color.teal_200))
            linearlayout2?.setBackgroundColor(getResources().getColor(R.color.teal_200))

            // The items are TablaPrestados because every list builder in this class fills the
            // adapter with that type.
            val item = listView.getItemAtPosition(posicion) as TablaPrestados
            val inventario1 = item.inventario
            val titulo1 = item.titulo
            val autor1 = item.autor
            val lugar1 = item.lugar
            cantidad = item.cantidad
            val editorial1 = item.editorial
            val descripcion1 = item.descripcion
            val edicion1 = item.edicion
            val fecha1 = item.fecha
            val preciodeventa1 = item.preciodeventa
            val preciodecompra1 = item.preciodecompra
            val descuento1 = item.descuento
            val proveedor1 = item.proveedor
            var url1 = item.url
            val imagen1 = item.imagen
            val nombre1 = item.nombre
            val fechaprestamo1 = item.fechaprestamo

            inventario = inventario1
            imagenactual = imagen1
            //TEXT TO SPEECH
            texttospeech = "Titulo:"+titulo1+"...Autor:"+autor1+"...Lugar:"+lugar1+"...Cantidad:"+cantidad+"...Editorial:"+editorial1+"...Descripcion"+descripcion1+"...Edicion:"+edicion1+"...Fecha:"+fecha1+"...Precio de venta:"+preciodeventa1+"...Precio de compra:"+preciodecompra1+"...Descuento:"+descuento1+"...Proveedor:"+proveedor1+"...Nombre:"+nombre1+"...Fecha de Prestamo:"+fechaprestamo1
            if (!url1!!.startsWith("http://") && !url1.startsWith("https://")) {
                url1 = "http://$url1"
            }

            val imageView = findViewById<ImageView>(R.id.verimagen)
            // The placeholder is set first, so it stays in place when the record has no image.
            imageView?.setImageDrawable(getResources().getDrawable(R.drawable.bv))
            // The load is skipped only when the image text is empty. The error drawable is the
            // same placeholder.
            if ("$imagen1" != "") {
                Picasso.with(this)
                    .load(imagen1)
                    .error(R.drawable.bv)
                    .into(imageView)
            }

            // Opens the full-size image screen with the current inventory number and this record's
            // image value.
            imageView?.setOnClickListener{
                val intent = Intent(applicationContext, VerImagenGrande::class.java)
                intent.putExtra("inventario", "$inventario")
                intent.putExtra("imagenurl", "" + imagen1)
                startActivity(intent)
            }

            // The link button is rebound on each tap, so it opens the link of the last record
            // chosen by tap, search or scan.
            botonlink?.setOnClickListener{
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url1))
                startActivity(intent)
            }
        }

    }

    // Voz
    override fun onDestroy() {
        // Releases the speech engine when the activity is destroyed.
        super.onDestroy()
        // Don't forget to shutdown tts!
        if (tts != null) {
            tts!!.shutdown()
        }
    }
    fun speech() {
        // QUEUE_ADD places the text after anything still being spoken. The voice button calls
        // stop() first, so only this text plays.
        tts!!.speak("$texttospeech", TextToSpeech.QUEUE_ADD, null, "")
    }
    /**
     * Requests Spanish with country MEX. If the engine reports missing data or no support for it,
     * only an error is logged.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val languageLocale = Locale("spa", "MEX");
            tts!!.setLanguage(languageLocale)
            val result = tts!!.setLanguage(languageLocale)
            if (result == TextToSpeech.LANG_MISSING_DATA ||
                result == TextToSpeech.LANG_NOT_SUPPORTED
            ) {
                Log.e("TTS", "The Language specified is not supported!")
            }
        } else {
            Log.e("TTS", "Initilization Error!")
        }
    }

    private fun agregadatosalspiner() {
        // Rebuilds the list of distinct titles. For example, sorted titles A, A, B yield the
        // entries A and B.
        listaparaelspinner = ArrayList()

        crud = TABLACRUDPrestados(this)

        registros = crud?.registros
        registros?.sortBy { it.titulo }

        for (prestado in registros!!) {
            var repetido = false

            for (i in 0 until listaparaelspinner!!.size) { // Verificar si el elemento ya existe en el Spinner
                if (listaparaelspinner!![i] == "${prestado.titulo}") {
                    repetido = true
                    break
                }
            }
            if (!repetido) { // Agregar el elemento si no es repetido
                // The title is stored through a template, so a null title appears as the entry
                // "null".
                listaparaelspinner!!.add("${prestado.titulo}")
            }
        }
        val adapter = ArrayAdapter<String>(
            this, android.R.layout.simple_list_item_1,listaparaelspinner!!)
        // Only the user's pick selects a title: the listener is held back while the new adapter's
        // first title becomes the selection the spinner starts from.
        val escucha = spinner!!.onItemSelectedListener
        spinner!!.onItemSelectedListener = null
        spinner!!.adapter = adapter
        spinner!!.setSelection(0, false)
        spinner!!.onItemSelectedListener = escucha
    }

    // Busqueda
    private fun busqueda(){
        linearlayout0?.setBackgroundColor(getResources().getColor(R.color.black))
        linearlayout1?.setBackgroundColor(getResources().getColor(R.color.black))
        linearlayout2?.setBackgroundColor(getResources().getColor(R.color.black))
        crud = TABLACRUDPrestados(this)
        registros = crud?.registros
        registros?.sortBy { it.titulo }

        val itemlist: ArrayList<TablaPrestados> = ArrayList()
        for (prestado in registros!!) {
            // Substring test plus a length floor. For example, inventario "123" matches "001234"
            // (six characters) but not "12345" (five).
            if (prestado.inventario != null && prestado.inventario.toString().contains("$inventario") && prestado.inventario.toString().length > 5){
                val tablaPrestados = (TablaPrestados("${prestado.inventario}","${prestado.titulo}","${prestado.autor}","${prestado.lugar}","${prestado.cantidad}","${prestado.editorial}","${prestado.descripcion}","${prestado.edicion}","${prestado.fecha}","${prestado.preciodeventa}","${prestado.preciodecompra}","${prestado.descuento}","${prestado.proveedor}","${prestado.url}","${prestado.imagen}","${prestado.nombre}","${prestado.fechaprestamo}"))
                itemlist.add(tablaPrestados)

                //TEXT TO SPEECH
                texttospeech = "Titulo:"+prestado.titulo+"...Autor:"+prestado.autor+"...Lugar:"+prestado.lugar+"...Cantidad:"+prestado.cantidad+"...Editorial:"+prestado.editorial+"...Descripcion"+prestado.descripcion+"...Edicion:"+prestado.edicion+"...Fecha:"+prestado.fecha+"...Precio de venta:"+prestado.preciodeventa+"...Precio de compra:"+prestado.preciodecompra+"...Descuento:"+prestado.descuento+"...Proveedor:"+prestado.proveedor+"Nombre:"+prestado.nombre+"Fecha de Prestamo:"+prestado.fechaprestamo
                var urlimagen = "${prestado.imagen}"
                if (!urlimagen.startsWith("http://") && !urlimagen.startsWith("https://")) {
                    urlimagen = "http://$urlimagen"
                }

                val imageView = findViewById<ImageView>(R.id.verimagen)
                imageView?.setImageDrawable(getResources().getDrawable(R.drawable.bv))
                if (urlimagen != "") {
                    Picasso.with(this)
                        .load(urlimagen)
                        .error(R.drawable.bv)
                        .into(imageView)
                }

                // This image click sends only the image value, with no inventory extra, unlike the
                // click set by a list tap.
                imageView?.setOnClickListener{
                    val intent = Intent(applicationContext, VerImagenGrande::class.java)
                    intent.putExtra("imagenurl", urlimagen)
                    startActivity(intent)
                }

                var enlace = "${prestado.url}"
                if (!enlace.startsWith("http://") && !enlace.startsWith("https://")) {
                    enlace = "http://$enlace"
                }
                botonlink?.setOnClickListener{
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(enlace))
                    startActivity(intent)
                }
            }
        }
        // When nothing matches, the empty list clears the view.
        val adaptadorprestados = (AdaptadorPrestados(this, itemlist))

        listView = findViewById<ListView>(R.id.Viewitems)
        listView?.adapter = adaptadorprestados
    }
    /**
     * Lists the records whose title equals the spinner's selected text and makes the last of them,
     * in title order, the selection. The spoken text is built from the adapter's first item, so
     * with duplicate titles the voice reads the first match while the held selection is the last.
     */
    private fun seleccion(){
        linearlayout0?.setBackgroundColor(getResources().getColor(R.color.teal_200))
        linearlayout1?.setBackgroundColor(getResources().getColor(R.color.teal_200))
        linearlayout2?.setBackgroundColor(getResources().getColor(R.color.teal_200))
        crud = TABLACRUDPrestados(this)
        registros = crud?.registros
        registros?.sortBy { it.titulo }

        val itemlist: ArrayList<TablaPrestados> = ArrayList()
        for (prestado in registros!!) {
            // Both sides are template strings, so the match is exact and case-sensitive.
            if ("${prestado.titulo}" == "${spinner?.selectedItem}"){
                val tablaPrestados = (TablaPrestados("${prestado.inventario}","${prestado.titulo}","${prestado.autor}","${prestado.lugar}","${prestado.cantidad}","${prestado.editorial}","${prestado.descripcion}","${prestado.edicion}","${prestado.fecha}","${prestado.preciodeventa}","${prestado.preciodecompra}","${prestado.descuento}","${prestado.proveedor}","${prestado.url}","${prestado.imagen}","${prestado.nombre}","${prestado.fechaprestamo}"))
                itemlist.add(tablaPrestados)

                var urlimagen = "${prestado.imagen}"
                if (!urlimagen.startsWith("http://") && !urlimagen.startsWith("https://")) {
                    urlimagen = "http://$urlimagen"
                }
                val imageView = findViewById<ImageView>(R.id.verimagen)
                imageView?.setImageDrawable(getResources().getDrawable(R.drawable.bv))
                if (urlimagen != "") {
                    Picasso.with(this)
                        .load(urlimagen)
                        .error(R.drawable.bv)
                        .into(imageView)
                }
                // These three assignments are what make editing and deletion possible after a
                // spinner pick.
                inventario = prestado.inventario
                imagenactual = prestado.imagen
                cantidad = prestado.cantidad
            }
        }
        val adaptadorprestados = (AdaptadorPrestados(this, itemlist))

        listView = findViewById<ListView>(R.id.Viewitems)
        listView?.adapter = adaptadorprestados

        //TEXT TO SPEECH
        texttospeech = "Titulo:"+adaptadorprestados.items?.get(0)?.titulo+"...Autor:"+adaptadorprestados.items?.get(0)?.autor+"...Lugar:"+adaptadorprestados.items?.get(0)?.lugar+"...Cantidad:"+adaptadorprestados.items?.get(0)?.cantidad+"...Editorial:"+adaptadorprestados.items?.get(0)?.editorial+"...Descripcion"+adaptadorprestados.items?.get(0)?.descripcion+"...Edicion:"+adaptadorprestados.items?.get(0)?.edicion+"...Fecha:"+adaptadorprestados.items?.get(0)?.fecha+"...Precio de venta:"+adaptadorprestados.items?.get(0)?.preciodeventa+"...Precio de compra:"+adaptadorprestados.items?.get(0)?.preciodecompra+"...Descuento:"+adaptadorprestados.items?.get(0)?.descuento+"...Proveedor:"+adaptadorprestados.items?.get(0)?.proveedor+"...Nombre:"+adaptadorprestados.items?.get(0)?.nombre+"...Fecha de Prestamo:"+adaptadorprestados.items?.get(0)?.fechaprestamo
    }

    // Eliminar Registro
    private fun EliminarRegistro(){
        if(inventario != null && cantidad !=null){
            linearlayout0?.setBackgroundColor(getResources().getColor(R.color.black))
            linearlayout1?.setBackgroundColor(getResources().getColor(R.color.black))
            linearlayout2?.setBackgroundColor(getResources().getColor(R.color.black))
            // The dialog cannot be cancelled. It is dismissed when the delete answers, or by
            // pasarregistroahistorial if the history copy fails, which is why it is passed there.
            val progressDialog = ProgressDialog.show(this, "Eliminando Registro...", "Favor de Esperar...", false, false)
            val preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            val scriptURL = preferences?.getString("url",null)
            // On success it opens ActualizarPrestados, runs EditarExistencia, then opens
            // MainActivity. This activity is finished later, by EditarExistencia's success.
            val responseListener = Response.Listener<String>{ _ ->
                progressDialog.dismiss()
                Toast.makeText(this, "Se Elimino el Registro Seleccionado", Toast.LENGTH_LONG).show()
                val intent = Intent(applicationContext, ActualizarPrestados::class.java)
                startActivity(intent)
                EditarExistencia()
                val intentmain = Intent(applicationContext, MainActivity::class.java)
                startActivity(intentmain)
            }
            val errorListener = Response.ErrorListener { error ->
                progressDialog.dismiss()
                Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
            }
            // The request is built here but only queued from the callback passed to
            // pasarregistroahistorial.
            val request: StringRequest = object : StringRequest(Method.POST,scriptURL,responseListener,errorListener){
                override fun getParams(): Map<String?, String?>? {
                    val parametros: MutableMap<String?, String?> = HashMap()
                    //------Asignar campos
                    parametros["action"] = "delete_row"
                    parametros["HOJA"] = "PRESTADOS"
                    parametros["uINVENTARIOACTUAL"] = "$inventario"
                    return parametros
                }
            }
            // 40-second timeout per attempt, with Volley's default retries and backoff.
            request.retryPolicy = DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            // The delete is sent only once the history copy is stored.
            pasarregistroahistorial(inventario!!, {
                val requestQueue = Volley.newRequestQueue(this)
                requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
                requestQueue.add(request)
            }, progressDialog)
        }
    }
    /**
     * Finds the record with exactly this inventory number in a fresh read and posts its fields to
     * HISTORIAL, with uNOMBRE set to "ELIMINADO DE PRESTADOS" and today's date. borrar runs once,
     * on the first successful post; pendiente is cleared after the call so a second matching
     * record cannot trigger the delete again. If no record matches, nothing is sent and borrar is
     * not called.
     */
    private fun pasarregistroahistorial(inventario: String, borrar: () -> Unit, eliminando: ProgressDialog){
        var pendiente: (() -> Unit)? = borrar
        crud = TABLACRUDPrestados(this)
        registros = crud?.registros
        registros?.sortBy { it.titulo }
        val formatter = SimpleDateFormat("dd/MM/yyyy")
        // Day, month and four-digit year with a leading apostrophe. uFECHA gets this value in
        // place of the record's own fecha.
        val fecha = "'" + formatter.format(Date())
        for (prestado in registros!!) {
            if (prestado.inventario == inventario){
                val progressDialog = ProgressDialog.show(this, "Cargando...", "Favor de Esperar...", false, false)
                val preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
                val scriptURL = preferences?.getString("url",null)
                val responseListener = Response.Listener<String>{ _ ->
                    progressDialog.dismiss()
                    Toast.makeText(this, "Se agrego un Registro con Titulo ${prestado.titulo} a Historial", Toast.LENGTH_LONG).show()
                    pendiente?.invoke()
                    pendiente = null
                }
                val errorListener = Response.ErrorListener { error ->
                    progressDialog.dismiss()
                    // A failure closes both this dialog and the caller's, and the delete request
                    // is never queued.
                    eliminando.dismiss()
                    Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
                }
                val request: StringRequest = object : StringRequest(Method.POST,scriptURL,responseListener,errorListener){
                    override fun getParams(): Map<String?, String?>? {
                        val parametros: MutableMap<String?, String?> = HashMap()
                        //------Asignar campos
                        parametros["action"] = "AGREGARREGISTRO"
                        parametros["HOJA"] = "HISTORIAL"
                        parametros["uINVENTARIO"] = "${prestado.inventario}"
                        parametros["uTITULO"] = "${prestado.titulo}"
                        parametros["uAUTOR"] = "${prestado.autor}"
                        parametros["uLUGAR"] = "${prestado.lugar}"
                        parametros["uCANTIDAD"] = "${prestado.cantidad}"
                        parametros["uEDITORIAL"] = "${prestado.editorial}"
                        parametros["uDESCRIPCION"] = "${prestado.descripcion}"
                        parametros["uEDICION"] = "${prestado.edicion}"
                        parametros["uFECHA"] = fecha
                        parametros["uPRECIODEVENTA"] = "${prestado.preciodeventa}"
                        parametros["uPRECIODECOMPRA"] = "${prestado.preciodecompra}"
                        parametros["uDESCUENTO"] = "${prestado.descuento}"
                        parametros["uPROVEEDOR"] = "${prestado.proveedor}"
                        parametros["uURL"] = "${prestado.url}"
                        parametros["uIMAGEN"] = "${prestado.imagen}"
                        parametros["uNOMBRE"] = "ELIMINADO DE PRESTADOS"
                        parametros["uFECHADEPRESTAMO"] = "${prestado.fechaprestamo}"
                        return parametros
                    }
                }
                request.retryPolicy = DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                val requestQueue = Volley.newRequestQueue(this)
                requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
                requestQueue.add(request)
            }
        }
    }
    /**
     * Posts edit_valuep to the EXISTENCIA sheet with the deleted record's inventory number and
     * quantity. Its success opens ActualizarExistencia and finishes this activity.
     */
    private fun EditarExistencia(){
        val progressDialog = ProgressDialog.show(this, "Cargando...", "Favor de Esperar...", false, false)
        // Both values are copied before the request is built, so getParams sends what was selected
        // when deletion ran. EliminarRegistro has already checked that cantidad is non-null.
        val inventarioactual = inventario
        // The trim removes leading and trailing spaces and control characters, so " 3 " becomes
        // "3".
        val cantidadeliminada = cantidad!!.trim { it <= ' ' }

        val preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val scriptURL = preferences?.getString("url",null)
        val responseListener = Response.Listener<String>{ _ ->
            progressDialog.dismiss()
            Toast.makeText(this, "Se Agrego la Cantidad Eliminada de la Hoja Prestamos al Registro de la Hoja Existencia", Toast.LENGTH_LONG).show()
            val intentexi = Intent(applicationContext, ActualizarExistencia::class.java)
            startActivity(intentexi)
            finish()
        }
        val errorListener = Response.ErrorListener { error ->
            progressDialog.dismiss()
            Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
        }
        val request: StringRequest = object : StringRequest(Method.POST,scriptURL,responseListener,errorListener){
            override fun getParams(): Map<String?, String?>? {
                val parametros: MutableMap<String?, String?> = HashMap()
                //------Asignar campos
                parametros["action"] = "edit_valuep"
                parametros["HOJA"] = "EXISTENCIA"
                parametros["uINVENTARIOACTUAL"] = "$inventarioactual"
                parametros["uCANTIDAD"] = cantidadeliminada
                return parametros
            }
        }
        request.retryPolicy = DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
        requestQueue.add(request)
    }

}
