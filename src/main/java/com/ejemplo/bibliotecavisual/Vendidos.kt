/*
 * Shows the sold-books records stored on the device and lets the user narrow them by title text,
 * by a spinner of distinct titles, or by a scanned inventory code, and hear the chosen record read
 * aloud. Each view path reads TABLACRUDVendidos.registros, sorts the rows by titulo and binds
 * copies to an AdaptadorVendidos on the list. Picking a record fills the shared fields inventario,
 * imagenactual and cantidad, which editing and deletion read later. At start the local row count
 * is checked against the remote VENDIDOS sheet, and a mismatch sends the user to
 * ActualizarVendidos. Deleting a record chains three Volley POSTs: copy it to HISTORIAL, delete it
 * from VENDIDOS, then add its quantity back in EXISTENCIA.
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
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.integration.android.IntentIntegrator
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Implements TextToSpeech.OnInitListener so the engine built in onCreate with this as its listener
 * reports readiness to onInit, where the voice language is set.
 */
class Vendidos : AppCompatActivity(), TextToSpeech.OnInitListener {
    /**
     * Inventory code of the current record. Null means nothing is selected: editing and deletion
     * refuse to run, and onRestart rebuilds the spinner instead of repeating the code search.
     */
    var inventario: String? = null
    /**
     * Created once in onCreate and released in onDestroy; speech and the stop button both use it.
     */
    var tts: TextToSpeech? = null
    /**
     * Latest rows read from TABLACRUDVendidos. Every view method replaces it with a fresh read and
     * sorts it by titulo, so it always reflects the last query rather than what the list shows.
     */
    var registros: ArrayList<TablaVendidos>? = null
    var crud: TABLACRUDVendidos? = null
    /**
     * Local row count as text, written by obtenerDatos and read by the comparison in
     * compararfilas.
     */
    private var filas: String? = null
    /**
     * Image value of the selected record, handed to EditarVendidos together with inventario.
     */
    var imagenactual: String? = null
    /**
     * Text that speech() reads aloud. It is rebuilt by a row click, by busqueda and by seleccion
     * from the record they pick.
     */
    var texttospeech: String? = null
    var editTextSearchItem: EditText? = null
    /**
     * Distinct titles in sorted order, backing the spinner adapter.
     */
    var listaparaelspinner: ArrayList<String>? = null
    var spinner: Spinner? = null
    /**
     * Quantity of the selected record. EliminarRegistro needs it non-null, and EditarExistencia
     * sends it trimmed to the EXISTENCIA sheet.
     */
    var cantidad: String? = null
    /**
     * The three layouts are painted teal_200 when a record is picked and black when the selection
     * is cleared or the list reloaded, which gives the user a visual cue of selection state.
     */
    var linearlayout0: LinearLayout? = null

    var linearlayout1: LinearLayout? = null
    var linearlayout2: LinearLayout? = null
    /**
     * Its click listener is replaced on each selection, so it always opens the link of the last
     * record picked.
     */
    var botonlink: FloatingActionButton? = null
    var botoncodebar: FloatingActionButton? = null
    var botoneditar: FloatingActionButton? = null
    var botonvoz:FloatingActionButton? = null
    var botonvozstop:FloatingActionButton? = null
    var botonvertodo: FloatingActionButton? = null
    var listView: ListView? = null

    /**
     * Wires the views and listeners, then loads the full list and starts the row-count check
     * against the server.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.vendidos)
        // Replaces the default action bar content with a custom layout and background.
        this.supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        this.supportActionBar!!.setCustomView(R.layout.actionbarvendidos)
        this.supportActionBar!!.setDisplayShowHomeEnabled(true)
        this.supportActionBar!!.setBackgroundDrawable(this.resources.getDrawable(R.drawable.biblioteca))

        // May be null when the screen is opened without this extra, in which case no record counts
        // as selected.
        inventario = intent.getStringExtra("inventario")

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

        listView = findViewById(R.id.Viewitems)
        editTextSearchItem = findViewById(R.id.etbuscar)
        spinner = findViewById(R.id.spinner1)
        // The spinner is filled before its listener is attached below.
        agregadatosalspiner()
        // Choosing a title shows only the rows with that exact title; losing the selection falls
        // back to the full list.
        spinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                seleccion()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                obtenerDatos()
            }
        }
        // The scan result arrives later in onActivityResult, not here.
        botoncodebar?.setOnClickListener {
            linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
            linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
            linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
            initScanner()
        }
        // Editing needs a selected record; the current inventory code and image are passed as text
        // extras to EditarVendidos.
        botoneditar?.setOnClickListener {
            if(inventario!=null){
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))

                val intent= Intent (applicationContext, EditarVendidos::class.java)
                intent.putExtra("inventario", inventario.toString())
                intent.putExtra("imagenactual", imagenactual.toString())
                startActivity(intent)
            }else{
                Toast.makeText(this,"Seleccione un Registro a Editar",Toast.LENGTH_LONG).show()
            }
        }
        botonvoz?.setOnClickListener {
            // Stopping first keeps a second press from queuing the text behind the one still
            // playing, because speech() uses QUEUE_ADD.
            tts!!.stop()
            speech()
        }
        botonvozstop?.setOnClickListener {
            tts!!.stop()
        }

        botonvertodo?.setOnClickListener {
            linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
            linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
            linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
            obtenerDatos()
            // The count reflects the registros just reloaded by obtenerDatos.
            Toast.makeText(this, "Se Muestran " + registros?.size + " Registros", Toast.LENGTH_LONG).show()
        }
        // Each keystroke reloads the rows from the database and filters them by a case-insensitive
        // substring of the title. For example, typing "cien" keeps a title like "Cien años". Empty
        // text matches every row, because every string contains the empty string.
        editTextSearchItem!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                // Typing clears the selection, so editing and deletion need a fresh pick from the
                // filtered list.
                inventario = null
                val context = this@Vendidos
                crud = TABLACRUDVendidos(context)
                registros = crud?.registros
                registros?.sortBy{it.titulo}
                val items = ArrayList<TablaVendidos>()

                for (vendidos in registros!!) {
                    // Filtra por título sin distinguir mayúsculas
                    if (vendidos.titulo.toString().lowercase(Locale.getDefault()).contains(
                            editTextSearchItem!!.text.toString().lowercase(Locale.getDefault())
                        )
                    ) {
                        items.add(TablaVendidos(vendidos.inventario.toString(), vendidos.titulo.toString(), vendidos.autor.toString(), vendidos.lugar.toString(), vendidos.cantidad.toString(), vendidos.editorial.toString(), vendidos.descripcion.toString(), vendidos.edicion.toString(), vendidos.fecha.toString(), vendidos.preciodeventa.toString(), vendidos.preciodecompra.toString(), vendidos.descuento.toString(), vendidos.proveedor.toString(), vendidos.url.toString(), vendidos.imagen.toString(),vendidos.nombre.toString(),vendidos.fechaventa.toString()))
                    }
                }
                // The row click listener installed by obtenerDatos stays on the same ListView.
                // Clicks on filtered rows still go through it and read items from this new
                // adapter.
                val adapter: AdaptadorVendidos = AdaptadorVendidos(this@Vendidos, items )
                listView = findViewById(R.id.Viewitems)
                listView?.setAdapter(adapter)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        // obtenerDatos must run before compararfilas because it sets filas, which the row-count
        // comparison in the response reads.
        this.obtenerDatos()
        // The answer arrives asynchronously; a mismatch finishes this screen in favour of
        // ActualizarVendidos.
        this.compararfilas()
    }

    /**
     * When the user comes back from another screen, a selected code reruns the code search on the
     * refreshed data; otherwise the spinner titles are rebuilt.
     */
    override fun onRestart() {
        if(inventario!=null){
            busqueda()
        }else{
            agregadatosalspiner()
        }
        super.onRestart()
    }

    /**
     * Posts action compararfilas for sheet VENDIDOS to the URL saved in shared preferences. The
     * reply is compared as text with filas plus one. For example, 10 local rows match a reply of
     * "11", and the toast then reports 10 records. Any other reply opens ActualizarVendidos and
     * closes this screen.
     */
    private fun compararfilas(){
        val preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val url = preferences.getString("url", null)

        val stringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response ->
                Toast.makeText(this, response.toString(), Toast.LENGTH_LONG).show()
                // Si el servidor tiene una fila más (encabezado) que los registros locales, la base está al día
                if (response.toString() == (filas?.let { it.toInt() + 1 }).toString()) {
                    Toast.makeText(this, "Base de datos Vendidos Actualizada, " + (response.toInt() - 1) + " Registros", Toast.LENGTH_LONG).show()
                    this.obtenerDatos()
                } else {
                    startActivity(Intent(applicationContext, ActualizarVendidos::class.java))
                    finish()
                }
            },
            Response.ErrorListener { error -> Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show() }
        ) {
            override fun getParams(): Map<String, String>?{
                val parametros = HashMap<String, String>()
                parametros["action"] = "compararfilas"
                parametros["HOJA"] = "VENDIDOS"
                return parametros
            }
        }
        // Five-second timeout with one retry.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                5000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        // A new queue is made for this single request and stopped once it finishes, so no queue
        // outlives the call; the other requests here follow the same pattern.
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
        requestQueue.add(stringRequest)
    }

    /**
     * Handles the barcode scanner's result. Null contents means the scan was cancelled and nothing
     * changes.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
        if (result != null) {
            if (result.contents == null) {
                Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "El valor Escaneado es: " + result.contents, Toast.LENGTH_LONG).show()
                inventario = result.contents.toString()
                // Image and quantity are cleared, so deletion stays refused until a row or spinner
                // title supplies cantidad again.
                imagenactual = null
                cantidad = null
                busqueda()
            }
        }
    }

    /**
     * Accepts every barcode format and turns on the torch and the beep; the result comes back
     * through onActivityResult.
     */
    private fun initScanner() {
        val scanIntegrator = IntentIntegrator(this)
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
        scanIntegrator.setPrompt("Escaneando")
        scanIntegrator.setTorchEnabled(true)
        scanIntegrator.setBeepEnabled(true)
        scanIntegrator.initiateScan()
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menuvendidos, menu)
        return true
    }

    /**
     * Each handled item returns true, and unknown items go to the superclass.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mt -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                obtenerDatos()
            }
            // Sends a fixed plain-text message through the system chooser.
            R.id.vcompartir -> {
                val it = Intent()
                it.action = Intent.ACTION_SEND
                it.putExtra(
                    Intent.EXTRA_TEXT,
                    "Biblioteca Visual" + "\n" + "Aplicación para dispositivos Android" + "\n" + "Es totalmente gratis y no contiene ningun tipo de publicidad" + "\n" + "Descarga desde Google Playstore" + "\n" + "https://play.google.com/store/apps/details?id=com.ejemplo.bibliotecavisual"
                )
                it.type = "text/plain"
                startActivity(Intent.createChooser(it, null))
            }
            // Opens MainActivity and finishes this screen.
            R.id.regresar -> {
                val intent = Intent(applicationContext, MainActivity::class.java)
                startActivity(intent)
                finish()
            }
            R.id.menuEliminarRegistro -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                // Deletes only when a record with a quantity is selected; otherwise nothing
                // happens.
                EliminarRegistro()
            }
            R.id.menuactualizarvendidos -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                // The update screen takes over and this one is finished.
                startActivity(Intent(applicationContext, ActualizarVendidos::class.java))

                finish()
            }
            // Existencia, Historial, Prestados and Usuarios open on top of this screen without
            // finishing it.
            R.id.menuExistencia -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                val intent = Intent(applicationContext, Existencia::class.java)
                startActivity(intent)
            }
            R.id.menuHistorial -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                val intent = Intent(applicationContext, Historial::class.java)
                startActivity(intent)
            }
            R.id.menuPrestados -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                val intent = Intent(applicationContext, Prestados::class.java)
                startActivity(intent)
            }
            R.id.menuUsuarios -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                val intent = Intent(applicationContext, Usuarios::class.java)
                startActivity(intent)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Shows every stored row, records the row count in filas and installs the row click listener
     * that selects a record.
     */
    private fun obtenerDatos() {
        val context = this@Vendidos
        crud = TABLACRUDVendidos(context)
        registros = crud!!.registros
        registros?.sortBy{it.titulo}
        val items = ArrayList<TablaVendidos>()

        for(vendidos in registros!!){
            // Each row is copied into a new TablaVendidos with every field turned to text before
            // it reaches the adapter.
            items.add(TablaVendidos(vendidos.inventario.toString(), vendidos.titulo.toString(), vendidos.autor.toString(), vendidos.lugar.toString(), vendidos.cantidad.toString(), vendidos.editorial.toString(), vendidos.descripcion.toString(), vendidos.edicion.toString(),vendidos.fecha.toString(), vendidos.preciodeventa.toString(), vendidos.preciodecompra.toString(), vendidos.descuento.toString(), vendidos.proveedor.toString(), vendidos.url.toString(),vendidos.imagen.toString(),vendidos.nombre.toString(),vendidos.fechaventa.toString()))
        }
        val adapter = AdaptadorVendidos(this, items)
        val listView = findViewById<ListView>(R.id.Viewitems)!!
        listView.adapter = adapter
        // This is the local row count that compararfilas compares with the server's count.
        this.filas = registros?.size?.toString()

        // A click selects the record: it highlights the layouts, stores its code, image and
        // quantity, builds the spoken text, and rebinds the image view and link button to this
        // record.
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            linearlayout0?.setBackgroundColor(resources.getColor(R.color.teal_200))
            linearlayout1?.setBackgroundColor(resources.getColor(R.color.teal_200))
            linearlayout2?.setBackgroundColor(resources.getColor(R.color.teal_200))
            // The item is read from whichever adapter the list holds at click time, so this also
            // works after the text filter swaps adapters.
            val item = parent.getItemAtPosition(position) as TablaVendidos
            val Titulo = item.titulo
            val Autor = item.autor
            val Inventario = item.inventario
            val Lugar = item.lugar
            val Cantidad = item.cantidad
            val Editorial = item.editorial
            val Descripcion = item.descripcion
            val Edicion = item.edicion
            val fecha = item.fecha
            val preciodeventa = item.preciodeventa
            val preciodecompra = item.preciodecompra
            val descuento = item.descuento
            val proveedor = item.proveedor
            var url = item.url
            val imagen = item.imagen
            val nombre = item.nombre
            val fechaventa = item.fechaventa
            inventario = Inventario
            imagenactual = imagen
            cantidad=Cantidad
            // The "..." separators sit between the spoken fields.
            texttospeech = "Titulo:$Titulo...Autor:$Autor...Lugar:$Lugar...Cantidad:$cantidad...Editorial:$Editorial...Descripcion$Descripcion...Edicion:$Edicion...Fecha:$fecha...Precio de venta:$preciodeventa...Precio de compra:$preciodecompra...Descuento:$descuento...Proveedor:$proveedor...Nombre:$nombre...Fecha de Venta:$fechaventa"
            // Agrega el esquema si el enlace no lo trae
            if (!(url!!.startsWith("http://") || url.startsWith("https://"))) {
                url = "http://$url"
            }

            // The default picture is set first so a previous record's image does not remain when
            // this one has none; Picasso also falls back to it when loading fails.
            val verimagen = findViewById<ImageView>(R.id.verimagen)!!
            verimagen.setImageDrawable(resources.getDrawable(R.drawable.bv));
            if (imagen.toString() != "") {
                Picasso.with(this).load(imagen).error(R.drawable.bv).into(verimagen)
            }

            // Rebound on every click so the large-image screen gets this record's code and image.
            verimagen.setOnClickListener {
                val intent= Intent (applicationContext, VerImagenGrande::class.java)
                intent.putExtra("inventario", inventario.toString())
                intent.putExtra("imagenurl", imagen.toString())
                startActivity(intent)
            }
            botonlink?.setOnClickListener {
                // The url used here already has a scheme, added just above when it lacked one.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(browserIntent)
            }
        }
    }

    /**
     * Releases the speech engine when the activity goes away.
     */
    public override fun onDestroy() {
        super.onDestroy()
        if (tts != null) {
            tts!!.shutdown()
        }
    }

    /**
     * QUEUE_ADD appends to anything already playing; the play button stops the engine first.
     */
    fun speech() {
        tts!!.speak(texttospeech.toString(), TextToSpeech.QUEUE_ADD, null, "")
    }

    /**
     * On success the voice is set to Spanish for Mexico; missing or unsupported voice data is only
     * logged, and speech still goes to the engine.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val mexicanSpanish = Locale("spa", "MEX")
            tts!!.language = mexicanSpanish
            // Setting the language a second time through the method returns the status checked
            // below.
            val result = tts!!.setLanguage(mexicanSpanish)
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "The Language specified is not supported!")
            }
        } else {
            Log.e("TTS", "Initilization Error!")
        }
    }

    /**
     * Rebuilds the spinner from the sorted rows, keeping each title once. For example, titles A,
     * A, B give entries A and B. The check is a linear scan of the titles already added for each
     * row.
     */
    private fun agregadatosalspiner() {
        listaparaelspinner = ArrayList()
        val context = this@Vendidos
        crud = TABLACRUDVendidos(context)
        registros = crud!!.registros
        registros?.sortBy { it.titulo }
        // Un título por entrada, sin repetir
        for (vendidos in registros!!) {
            var condicion = false
            for (i in listaparaelspinner!!.indices) {
                if (listaparaelspinner!![i] == vendidos.titulo.toString()) {
                    condicion = true
                }
            }
            if (!condicion) {
                listaparaelspinner!!.add(vendidos.titulo.toString())
            }
        }
        val adapter: ArrayAdapter<String> = ArrayAdapter(context, android.R.layout.simple_list_item_1, listaparaelspinner!!)
        // Only the user's pick selects a title: the listener is held back while the new adapter's
        // first title becomes the selection the spinner starts from.
        val escucha = spinner!!.onItemSelectedListener
        spinner!!.onItemSelectedListener = null
        spinner!!.adapter = adapter
        spinner!!.setSelection(0, false)
        spinner!!.onItemSelectedListener = escucha
    }

    /**
     * Lists the rows whose inventory code contains the searched code and are longer than five
     * characters. For example, a search for 123 lists 000123 but not 123 itself. Every match
     * overwrites the spoken text, the image and the link, so the last match in title order wins.
     */
    private fun busqueda() {
        linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
        linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
        linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
        val context = this@Vendidos
        crud = TABLACRUDVendidos(context)
        registros = crud!!.registros
        registros?.sortBy { it.titulo }
        val items = ArrayList<TablaVendidos>()
        for (vendidos in registros!!) {
            // Rows without an inventory code are skipped before the substring test.
            if(vendidos.inventario!=null) {
                if (vendidos.inventario.toString().contains(inventario.toString())) {
                    if (vendidos.inventario.toString().length > 5) {
                        items.add(
                            TablaVendidos(
                                vendidos.inventario.toString(),
                                vendidos.titulo.toString(),
                                vendidos.autor.toString(),
                                vendidos.lugar.toString(),
                                vendidos.cantidad.toString(),
                                vendidos.editorial.toString(),
                                vendidos.descripcion.toString(),
                                vendidos.edicion.toString(),
                                vendidos.fecha.toString(),
                                vendidos.preciodeventa.toString(),
                                vendidos.preciodecompra.toString(),
                                vendidos.descuento.toString(),
                                vendidos.proveedor.toString(),
                                vendidos.url.toString(),
                                vendidos.imagen.toString(),
                                vendidos.nombre.toString(),
                                vendidos.fechaventa.toString()
                            )
                        )
                        texttospeech = "Titulo:" + vendidos.titulo + "..." + "Autor:" + vendidos.autor + "..." + "Lugar:" + vendidos.lugar + "..." + "Cantidad:" + vendidos.cantidad + "..." + "Editorial:" + vendidos.editorial + "..." + "Descripcion" + vendidos.descripcion + "...Edicion:" + vendidos.edicion + "...Fecha:" + vendidos.fecha + "...Precio de venta:" + vendidos.preciodeventa + "...Precio de compra:" + vendidos.preciodecompra + "...Descuento:" + vendidos.descuento + "...Proveedor:" + vendidos.proveedor + "...Nombre:" + vendidos.nombre + "...Fecha de venta:" + vendidos.fechaventa

                        var url = vendidos.imagen.toString()
                        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                            url = "http://$url"
                        }

                        val verimagen = findViewById<ImageView>(R.id.verimagen)!!
                        verimagen.setImageDrawable(resources.getDrawable(R.drawable.bv));
                        if (url.toString() != "") {
                            Picasso.with(context).load(url).error(R.drawable.bv).into(verimagen)
                        }

                        verimagen.setOnClickListener {
                            val intent = Intent(applicationContext, VerImagenGrande::class.java)
                            intent.putExtra("imagenurl", url.toString())
                            startActivity(intent)
                        }

                        // The link button gets this record's url field, with a scheme added the
                        // same way.
                        var enlace = vendidos.url.toString()
                        if (!(enlace.startsWith("http://") || enlace.startsWith("https://"))) {
                            enlace = "http://$enlace"
                        }
                        botonlink?.setOnClickListener {
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(enlace))
                            startActivity(browserIntent)
                        }

                    }
                }
            }
        }
        val adapter = AdaptadorVendidos(context, items)
        listView = findViewById(R.id.Viewitems)
        listView?.setAdapter(adapter)
    }

    /**
     * Lists the rows whose title equals the spinner's current title. The last such row, in title
     * order, supplies the selected code, image, quantity and picture.
     */
    private fun seleccion() {
        linearlayout0?.setBackgroundColor(resources.getColor(R.color.teal_200))
        linearlayout1?.setBackgroundColor(resources.getColor(R.color.teal_200))
        linearlayout2?.setBackgroundColor(resources.getColor(R.color.teal_200))
        val context = this@Vendidos
        crud = TABLACRUDVendidos(context)
        registros = crud!!.registros
        registros?.sortBy { it.titulo }
        val items = ArrayList<TablaVendidos>()
        for (vendidos in registros!!) {
            if (vendidos.titulo.toString() == spinner?.selectedItem.toString()) {
                items.add(
                    TablaVendidos(
                        vendidos.inventario.toString(),
                        vendidos.titulo.toString(),
                        vendidos.autor.toString(),
                        vendidos.lugar.toString(),
                        vendidos.cantidad.toString(),
                        vendidos.editorial.toString(),
                        vendidos.descripcion.toString(),
                        vendidos.edicion.toString(),
                        vendidos.fecha.toString(),
                        vendidos.preciodeventa.toString(),
                        vendidos.preciodecompra.toString(),
                        vendidos.descuento.toString(),
                        vendidos.proveedor.toString(),
                        vendidos.url.toString(),
                        vendidos.imagen.toString(),
                        vendidos.nombre.toString(),
                        vendidos.fechaventa.toString()
                    )
                )
                var url = vendidos.imagen.toString()
                if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                    url = "http://$url"
                }
                val verimagen = findViewById<ImageView>(R.id.verimagen)!!
                verimagen.setImageDrawable(resources.getDrawable(R.drawable.bv));
                if (url.toString() != "") {
                    Picasso.with(context).load(url).error(R.drawable.bv).into(verimagen)
                }
                // These fields make the spinner choice a selection that editing and deletion can
                // use.
                inventario = vendidos.inventario
                imagenactual = vendidos.imagen
                cantidad=vendidos.cantidad
            }
        }
        val adapter = AdaptadorVendidos(context, items)

        listView = findViewById(R.id.Viewitems)
        listView?.setAdapter(adapter)
        // The spoken text comes from the first listed row, while the selection fields above came
        // from the last one; they differ when several rows share a title.
        texttospeech = "Titulo:" + adapter.items?.get(0)?.titulo + "..." + "Autor:" + adapter.items?.get(0)?.autor + "..." + "Lugar:" + adapter.items?.get(0)?.lugar + "..." + "Cantidad:" + adapter.items?.get(0)?.cantidad + "..." + "Editorial:" + adapter.items?.get(0)?.editorial + "..." + "Descripcion" + adapter.items?.get(0)?.descripcion + "...Edicion:" + adapter.items?.get(0)?.edicion + "...Fecha:" + adapter.items?.get(0)?.fecha + "...Precio de venta:" + adapter.items?.get(0)?.preciodeventa + "...Precio de compra:" + adapter.items?.get(0)?.preciodecompra + "...Descuento:" + adapter.items?.get(0)?.descuento + "...Proveedor:" + adapter.items?.get(0)?.proveedor + "...Nombre:" + adapter.items?.get(0)?.nombre + "...Fecha de Venta:" + adapter.items?.get(0)?.fechaventa

    }

    /**
     * Deletion needs both a selected code and a quantity. It keeps a blocking progress dialog open
     * through the history copy and the delete request, and sends the delete only after the copy
     * succeeds.
     */
    private fun EliminarRegistro() {
        if (inventario != null && cantidad!=null) {

            linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
            linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
            linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
            val context: Context = this
            val progress = ProgressDialog.show(context, "Eliminando Registro...", "Favor de Esperar...", false, false)
            val preferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            val url = preferences.getString("url", null)

            val stringRequest = object : StringRequest(
                Method.POST, url,
                Response.Listener { response ->
                    progress.dismiss()

                    Toast.makeText(context, "Se Elimino el Registro Seleccionado", Toast.LENGTH_LONG).show()
                    // The stock update reads inventario and cantidad, which still hold the deleted
                    // record's values at this point.
                    EditarExistencia()
                    startActivity(Intent(applicationContext, ActualizarVendidos::class.java))
                    // MainActivity is started last, so it sits above ActualizarVendidos in the
                    // back stack. The stock update's reply closes this screen.
                    startActivity(Intent(applicationContext, MainActivity::class.java))
                },
                Response.ErrorListener { error ->
                    progress.dismiss()
                    Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show()
                }
            ) {
                // Asks the server to delete the VENDIDOS row whose code equals the selected
                // inventario.
                override fun getParams(): Map<String, String>{
                    val parametros = HashMap<String, String>()
                    parametros["action"] = "delete_row"
                    parametros["HOJA"] = "VENDIDOS"
                    parametros["uINVENTARIOACTUAL"]=this@Vendidos.inventario.toString()
                    return parametros
                }
            }
            // Forty-second timeout with one retry; the history and stock requests use the same
            // policy.
            stringRequest.setRetryPolicy(
                DefaultRetryPolicy(
                    40000,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            // The delete is sent only once the history copy is stored.
            pasarregistroahistorial(inventario!!, {
                val requestQueue = Volley.newRequestQueue(context)
                requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
                requestQueue.add(stringRequest)
            }, progress)
        }
    }

    /**
     * Posts a copy of the record with the matching code to HISTORIAL, stamped with today's date
     * and a fixed uNOMBRE marker. The first success runs borrar, and pendiente is then cleared so
     * a second matching row cannot send the delete again. On failure both dialogs are dismissed
     * and the delete is never sent.
     */
    private fun pasarregistroahistorial(inventario: String, borrar: () -> Unit, eliminando: ProgressDialog) {
        var pendiente: (() -> Unit)? = borrar

        val context: Context = this
        crud = TABLACRUDVendidos(context)
        registros = crud!!.registros
        registros?.sortBy { it.titulo }
        // Day/month/year with a leading apostrophe added before it.
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        val fecha = "'" + sdf.format(Date())

        for(vendidos in registros!!){
            // Exact code match here, unlike the substring match in busqueda.
            if(inventario==vendidos.inventario) {

                // A separate progress dialog covers this request on top of the one passed in as
                // eliminando.
                val progress = ProgressDialog.show(context, "Cargando...", "Favor de Esperar...", false, false)
                val preferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
                val url = preferences.getString("url", null)

                val stringRequest = object : StringRequest(
                    Method.POST, url,
                    Response.Listener { response ->
                        progress.dismiss()

                        Toast.makeText(
                            context,
                            "Se agrego un nuevo Registro con Titulo " + vendidos.titulo + " a Historial",
                            Toast.LENGTH_LONG
                        ).show()
                        pendiente?.invoke()
                        pendiente = null
                    },
                    Response.ErrorListener { error ->
                        progress.dismiss()
                        eliminando.dismiss()
                        Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show()
                    }
                ) {
                    override fun getParams(): Map<String, String>?{
                        val parametros = HashMap<String, String>()
                        parametros["action"] = "AGREGARREGISTRO"
                        parametros["HOJA"] = "HISTORIAL"
                        parametros["uINVENTARIO"] = vendidos.inventario.toString()
                        parametros["uTITULO"] = vendidos.titulo.toString()
                        parametros["uAUTOR"] = vendidos.autor.toString()
                        parametros["uLUGAR"] = vendidos.lugar.toString()
                        parametros["uCANTIDAD"] = vendidos.cantidad.toString()
                        parametros["uEDITORIAL"] = vendidos.editorial.toString()
                        parametros["uDESCRIPCION"] = vendidos.descripcion.toString()
                        parametros["uEDICION"] = vendidos.edicion.toString()
                        parametros["uFECHA"] = fecha
                        parametros["uPRECIODEVENTA"] = vendidos.preciodeventa.toString()
                        parametros["uPRECIODECOMPRA"] = vendidos.preciodecompra.toString()
                        parametros["uDESCUENTO"] = vendidos.descuento.toString()
                        parametros["uPROVEEDOR"] = vendidos.proveedor.toString()
                        parametros["uURL"] = vendidos.url.toString()
                        parametros["uIMAGEN"] = vendidos.imagen.toString()
                        parametros["uNOMBRE"]="ELIMINADO DE VENDIDOS"
                        return parametros
                    }
                }
                stringRequest.retryPolicy = DefaultRetryPolicy(
                    40000,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                val requestQueue = Volley.newRequestQueue(context)
                requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
                requestQueue.add(stringRequest)

            }
        }

    }
    /**
     * Posts action edit_valuev to the EXISTENCIA sheet with the deleted record's code and
     * quantity. On success it opens ActualizarExistencia and finishes this screen; on error it
     * only shows the message.
     */
    private fun EditarExistencia() {

        // Devuelve la cantidad del registro eliminado a la hoja Existencia
        val context: Context = this
        val progress = ProgressDialog.show(context, "Cargando...", "Favor de Esperar...", false, false)
        // Code and quantity are copied into locals before the request, so getParams sends these
        // values even if the fields change meanwhile.
        val BASEINVENTARIO = inventario
        // The not-null assertion relies on EliminarRegistro having checked cantidad. The trim
        // drops spaces and control characters at both ends; for example, " 3 " becomes "3".
        val BASECANTIDAD = cantidad!!.trim { it <= ' ' }
        val preferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val url = preferences.getString("url", null)

        val stringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response ->
                progress.dismiss()
                Toast.makeText(
                    context,
                    "Se Agrego la Cantidad Eliminada de la Hoja Vendidos al Registro de la Hoja Existencia",
                    Toast.LENGTH_LONG
                ).show()
                startActivity(Intent(applicationContext, ActualizarExistencia::class.java))
                finish()
            },
            Response.ErrorListener { error ->
                progress.dismiss()
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show()
            }
        ) {
            override fun getParams(): Map<String, String>?{
                val parametros = HashMap<String, String>()
                parametros["action"] = "edit_valuev"
                parametros["HOJA"] = "EXISTENCIA"
                parametros["uINVENTARIOACTUAL"] = BASEINVENTARIO.toString()
                parametros["uCANTIDAD"] = BASECANTIDAD.toString()
                return parametros
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(
            40000,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        val requestQueue = Volley.newRequestQueue(context)
        requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
        requestQueue.add(stringRequest)
    }

}
