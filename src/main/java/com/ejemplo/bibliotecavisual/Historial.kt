/*
 * Lists locally stored history records and lets the user narrow them by a title search, by a title
 * picked in a spinner, or by a scanned code matched against each record's inventario. Each of
 * these paths builds a fresh TABLACRUDHistorial, reloads registros from it, sorts by titulo and
 * gives a new AdaptadorHistorial to the same ListView. Picking a record fills the shared
 * inventario, imagenactual and texttospeech fields, and the edit, delete, link, image and voice
 * actions read those fields later. On creation the local list loads first, and then a Volley POST
 * compares its row count with the server's count, opening ActualizarHistorial when they differ.
 * Deleting a record goes through a similar POST that sends the HOJA value HISTORIAL.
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

import java.util.Locale

/**
 * The activity is its own TextToSpeech.OnInitListener, so the engine created in onCreate reports
 * back to onInit here. The three linear layouts turn teal_200 when a single record or title has
 * been chosen (list tap or spinner pick) and black on every other action.
 */
class Historial : AppCompatActivity(), TextToSpeech.OnInitListener {
    /**
     * Created in onCreate and released in onDestroy. The voice buttons call it with !!, so they
     * rely on onCreate having run.
     */
    var tts: TextToSpeech? = null
    var registros: ArrayList<TablaHistorial>? = null
    var listaparaelspinner: ArrayList<String>? = null
    /**
     * Image reference of the selected record. EliminarRegistro needs it to be non-null, and the
     * scanner path sets it to null.
     */
    var imagenactual: String? = null
    /**
     * Text spoken by speech(). A list tap, busqueda or seleccion sets it, and whichever ran last
     * wins.
     */
    var texttospeech: String? = null
    /**
     * Key of the current selection, shared by edit, delete, onRestart and busqueda. When it is
     * null, the edit button shows a prompt and onRestart rebuilds the spinner instead of
     * searching.
     */
    var inventario: String? = null
    var listView: ListView? = null
    var crud: TABLACRUDHistorial? = null
    var linearlayout0: LinearLayout? = null
    var linearlayout1: LinearLayout? = null
    var linearlayout2: LinearLayout? = null
    var botonlink: FloatingActionButton? = null
    var botoncodebar: FloatingActionButton? = null
    var botoneditar: FloatingActionButton? = null
    var botonvoz: FloatingActionButton? = null
    var botonvozstop: FloatingActionButton? = null
    var botonvertodo: FloatingActionButton? = null
    var editTextSearchItem: EditText? = null
    var spinner: Spinner? = null
    /**
     * Local row count as text, written only by obtenerDatos and read only by compararfilas.
     */
    private var filas: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.historial)
        // DISPLAY_SHOW_CUSTOM makes the bar show the inflated actionbarhistorial layout in place
        // of the default title. The !! calls assume the theme gives this activity an action bar.
        supportActionBar!!.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        supportActionBar!!.setCustomView(R.layout.actionbarhistorial)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setBackgroundDrawable(resources.getDrawable(R.drawable.biblioteca))
        // Another screen can open this one already focused on a record. If it doesn't, the extra
        // is absent, inventario stays null, and the edit button asks for a selection until one is
        // made.
        inventario = intent.getStringExtra("inventario")
        // The engine starts asynchronously and reports through onInit. The locale is only set
        // there, so speaking before onInit runs uses whatever language the engine defaults to.
        tts = TextToSpeech(this, this)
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
        spinner = findViewById<View>(R.id.spinner1) as Spinner
        // The adapter is set before the listener, and its initial item is taken as already
        // reported, so seleccion() runs only when the user picks a title.
        agregadatosalspiner()
        // The user picks a title here. Only user picks reach this listener, because
        // agregadatosalspiner detaches it while it swaps adapters.
        spinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (linearlayout0 != null) {
                    linearlayout0!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout1 != null) {
                    linearlayout1!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout2 != null) {
                    linearlayout2!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                seleccion()
            }

            // If the spinner loses its selection, for example because its adapter becomes empty,
            // the full unfiltered list is shown again.
            override fun onNothingSelected(parent: AdapterView<*>?) {
                if (linearlayout0 != null) {
                    linearlayout0!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout1 != null) {
                    linearlayout1!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout2 != null) {
                    linearlayout2!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                obtenerDatos()
            }
        }
        // Scanning is asynchronous: the result comes back through onActivityResult, not from this
        // call.
        if (botoncodebar != null) {
            botoncodebar!!.setOnClickListener {
                if (linearlayout0 != null) {
                    linearlayout0!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout1 != null) {
                    linearlayout1!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout2 != null) {
                    linearlayout2!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                initScanner()
            }
        }
        // The edit screen receives the key and the image as strings. The key check stops
        // EditarHistorial from opening with no record chosen.
        if (botoneditar != null) {
            botoneditar!!.setOnClickListener {
                if (inventario != null) {
                    if (linearlayout0 != null) {
                        linearlayout0!!.setBackgroundColor(resources.getColor(R.color.black))
                    }
                    if (linearlayout1 != null) {
                        linearlayout1!!.setBackgroundColor(resources.getColor(R.color.black))
                    }
                    if (linearlayout2 != null) {
                        linearlayout2!!.setBackgroundColor(resources.getColor(R.color.black))
                    }
                    val intent = Intent(applicationContext, EditarHistorial::class.java)
                    intent.putExtra("inventario", inventario.toString())
                    intent.putExtra("imagenactual", imagenactual.toString())
                    startActivity(intent)
                } else {
                    Toast.makeText(this@Historial, "Seleccione un Registro a Editar", Toast.LENGTH_LONG).show()
                }
            }
        }
        if (botonvoz != null) {
            botonvoz!!.setOnClickListener {
                // speak() in speech() queues with QUEUE_ADD, so stopping first makes a second
                // press restart the reading instead of appending a second copy.
                tts!!.stop()
                speech()
            }
        }
        if (botonvozstop != null) {
            // Stopping only clears the queue. The engine stays alive for the next press.
            botonvozstop!!.setOnClickListener { tts!!.stop() }
        }
        if (botonvertodo != null) {
            botonvertodo!!.setOnClickListener {
                if (linearlayout0 != null) {
                    linearlayout0!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout1 != null) {
                    linearlayout1!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout2 != null) {
                    linearlayout2!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                obtenerDatos()
                // The count is read after obtenerDatos has reloaded registros, so it reflects the
                // fresh local read.
                Toast.makeText(this@Historial, "Se Muestran " + registros?.size + " Registros", Toast.LENGTH_LONG).show()
            }
        }
        editTextSearchItem!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Runs on every keystroke and reloads the full local table each time before filtering,
            // so the list always matches the current text.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (linearlayout0 != null) {
                    linearlayout0!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout1 != null) {
                    linearlayout1!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout2 != null) {
                    linearlayout2!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                val context: Context = this@Historial
                // Clearing the selection makes the edit button ask for a record again, because the
                // old choice may no longer be in the filtered list.
                inventario = null
                crud = TABLACRUDHistorial(context)
                registros = crud?.registros
                registros?.sortBy { it.titulo }
                val tablaHistoriales = ArrayList<TablaHistorial>()
                for (historial in registros!!) {
                    // The match is a case-insensitive substring test on the title in the default
                    // locale. Typing "quij" keeps "Don Quijote". An empty box keeps every record,
                    // because every string contains "".
                    if (historial.titulo.toString().toLowerCase(Locale.getDefault()).contains(editTextSearchItem!!.text.toString().toLowerCase(Locale.getDefault()))) {
                        tablaHistoriales.add(TablaHistorial(
                                historial.inventario.toString(),
                                historial.titulo.toString(),
                                historial.autor.toString(),
                                historial.lugar.toString(),
                                historial.cantidad.toString(),
                                historial.editorial.toString(),
                                historial.descripcion.toString(),
                                historial.edicion.toString(),
                                historial.fecha.toString(),
                                historial.preciodeventa.toString(),
                                historial.preciodecompra.toString(),
                                historial.descuento.toString(),
                                historial.proveedor.toString(),
                                historial.url.toString(),
                                historial.imagen.toString(),
                                historial.nombre.toString(),
                                historial.fechaprestamo.toString(),
                                historial.fechaventa.toString(),
                                historial.devolucion.toString()))
                    }
                }
                val adaptador = AdaptadorHistorial(this@Historial, tablaHistoriales)
                // No item-click listener is set here, so taps on this filtered list only respond
                // if obtenerDatos set one earlier on the same ListView.
                listView = findViewById<View>(R.id.Viewitems) as ListView?
                if (listView != null) {
                    listView!!.adapter = adaptador
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // obtenerDatos must run before compararfilas, because compararfilas compares the server's count
        // against filas, which obtenerDatos sets. If filas is still null, the comparison sees the
        // text "null", so ActualizarHistorial opens and this screen closes.
        obtenerDatos()
        compararfilas()
    }

    /**
     * Runs when the user comes back from a screen opened here, such as edit or the full image.
     * With a current key, the matching record is searched again. Otherwise the spinner titles are
     * rebuilt from the local table.
     */
    override fun onRestart() {
        if (inventario != null) {
            busqueda()
        } else {
            agregadatosalspiner()
        }
        super.onRestart()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // parseActivityResult returns null for results that didn't come from the scanner, so other
        // request codes pass through untouched.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            // Null contents means the user backed out of the scanner without reading a code.
            if (result.contents == null) {
                Toast.makeText(this@Historial, "Cancelado", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this@Historial, "El valor Escaneado es: " + result.contents, Toast.LENGTH_LONG).show()
                inventario = result.contents.toString()
                // The scanned value is matched by substring in busqueda, so no single image is
                // known yet. Clearing it also keeps EliminarRegistro from running on a scan alone.
                imagenactual = null
                busqueda()
            }
        }
    }

    /**
     * Accepts every barcode format, turns on the torch and beeps on a read. The result arrives in
     * onActivityResult.
     */
    private fun initScanner() {
        val integrator = IntentIntegrator(this@Historial)
        integrator
                .setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
                .setPrompt("Escaneando")
                .setTorchEnabled(true)
                .setBeepEnabled(true)
                .initiateScan()
    }

    /**
     * Returning true makes the menuhistorial items visible in the action bar.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menuhistorial, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.hcompartir -> {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                // The shared text is fixed. trimIndent strips the common leading spaces of the raw
                // string so the message is flush left.
                shareIntent.putExtra(Intent.EXTRA_TEXT, """
     Biblioteca Visual
     Aplicación para dispositivos Android
     Es totalmente gratis y no contiene ningun tipo de publicidad
     Descarga desde Google Playstore
     https://play.google.com/store/apps/details?id=com.ejemplo.bibliotecavisual
     """.trimIndent())
                shareIntent.type = "text/plain"
                // A null title gives the system chooser its default heading.
                startActivity(Intent.createChooser(shareIntent, null))
            }
            R.id.menuEliminarRegistro -> {
                if (linearlayout0 != null) {
                    linearlayout0!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout1 != null) {
                    linearlayout1!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout2 != null) {
                    linearlayout2!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                // Deletion only proceeds when both inventario and imagenactual are set. Otherwise
                // this item does nothing.
                EliminarRegistro()
            }
            R.id.menuExistencia -> {
                if (linearlayout0 != null) {
                    linearlayout0!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout1 != null) {
                    linearlayout1!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout2 != null) {
                    linearlayout2!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                startActivity(Intent(applicationContext, Existencia::class.java))
            }
            R.id.menuPrestados -> {
                if (linearlayout0 != null) {
                    linearlayout0!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout1 != null) {
                    linearlayout1!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout2 != null) {
                    linearlayout2!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                startActivity(Intent(applicationContext, Prestados::class.java))
            }
            R.id.menuUsuarios -> {
                if (linearlayout0 != null) {
                    linearlayout0!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout1 != null) {
                    linearlayout1!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout2 != null) {
                    linearlayout2!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                startActivity(Intent(applicationContext, Usuarios::class.java))
            }
            R.id.menuVendidos -> {
                if (linearlayout0 != null) {
                    linearlayout0!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout1 != null) {
                    linearlayout1!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout2 != null) {
                    linearlayout2!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                startActivity(Intent(applicationContext, Vendidos::class.java))
            }
            R.id.menuactualizarhistorial -> {
                if (linearlayout0 != null) {
                    linearlayout0!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout1 != null) {
                    linearlayout1!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout2 != null) {
                    linearlayout2!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                // This screen is closed so the user lands back on a fresh copy after the update
                // instead of on this stale list.
                startActivity(Intent(applicationContext, ActualizarHistorial::class.java))
                finish()
            }
            R.id.mt -> {
                if (linearlayout0 != null) {
                    linearlayout0!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout1 != null) {
                    linearlayout1!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                if (linearlayout2 != null) {
                    linearlayout2!!.setBackgroundColor(resources.getColor(R.color.black))
                }
                // The mt item reloads the unfiltered local list and reinstalls the item-click
                // handler.
                obtenerDatos()
            }

            // Goes back to MainActivity and finishes this screen, so it doesn't stay on the back
            // stack.
            R.id.regresar -> {
                startActivity(Intent(applicationContext, MainActivity::class.java))
                finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Shows every local record sorted by title, records the row count in filas and sets the tap
     * handler that makes a row the current selection. The tap handler is attached only here.
     */
    private fun obtenerDatos() {
        val tablaHistoriales = ArrayList<TablaHistorial>()
        val context: Context = this@Historial
        crud = TABLACRUDHistorial(context)
        registros = crud?.registros
        registros?.sortBy { it.titulo }
        // Each row is copied into a new TablaHistorial with every field turned to a string, so the
        // adapter gets its own list rather than registros itself.
        for (historial in registros!!) {
            tablaHistoriales.add(TablaHistorial(
                    historial.inventario.toString(),
                    historial.titulo.toString(),
                    historial.autor.toString(),
                    historial.lugar.toString(),
                    historial.cantidad.toString(),
                    historial.editorial.toString(),
                    historial.descripcion.toString(),
                    historial.edicion.toString(),
                    historial.fecha.toString(),
                    historial.preciodeventa.toString(),
                    historial.preciodecompra.toString(),
                    historial.descuento.toString(),
                    historial.proveedor.toString(),
                    historial.url.toString(),
                    historial.imagen.toString(),
                    historial.nombre.toString(),
                    historial.fechaprestamo.toString(),
                    historial.fechaventa.toString(),
                    historial.devolucion.toString()))
        }
        val adaptador = AdaptadorHistorial(context, tablaHistoriales)
        // The !! throws if the layout has no Viewitems, so the null check below never sees null.
        val listViewItems: ListView = findViewById(R.id.Viewitems)!!
        if (listViewItems != null) {
            listViewItems.adapter = adaptador
        }
        // filas holds the local row count as text. compararfilas checks it against the server's count.
        filas = registros?.size?.toString()
        if (listViewItems != null) {
            // The handler closes over listViewItems. Later adapters set by busqueda, seleccion or
            // the search box still route taps here, and getItemAtPosition then reads from
            // whichever adapter is current.
            listViewItems.onItemClickListener = AdapterView.OnItemClickListener { _, _, a, _ ->
                if (linearlayout0 != null) {
                    linearlayout0!!.setBackgroundColor(resources.getColor(R.color.teal_200))
                }
                if (linearlayout1 != null) {
                    linearlayout1!!.setBackgroundColor(resources.getColor(R.color.teal_200))
                }
                if (linearlayout2 != null) {
                    linearlayout2!!.setBackgroundColor(resources.getColor(R.color.teal_200))
                }
                val item = listViewItems.getItemAtPosition(a) as TablaHistorial
                //aqui se llama al objeto creado en la clase TablaHistorial y las variables escogidas
                val varinventario = item.inventario
                val vartitulo = item.titulo
                val varautor = item.autor
                val varlugar = item.lugar
                val varcantidad = item.cantidad
                val vareditorial = item.editorial
                val vardescripcion = item.descripcion
                val veredicion = item.edicion
                val varfecha = item.fecha
                val preciodeventa = item.preciodeventa
                val preciodecompra = item.preciodecompra
                val descuento = item.descuento
                val proveedor = item.proveedor
                var url = item.url
                var varimagen = item.imagen
                val varnombre = item.nombre
                val varfechaprestamo = item.fechaprestamo
                val varfechaventa = item.fechaventa
                val vardevolucion = item.devolucion
                // Saving the key and the image here is what arms the edit and delete actions and
                // makes onRestart search for this record.
                inventario = varinventario
                imagenactual = varimagen
                // text read aloud by the voice button
                texttospeech = "Titulo:$vartitulo...Autor:$varautor...Lugar:$varlugar...Cantidad:$varcantidad...Editorial:$vareditorial...Descripcion$vardescripcion...Edicion:$veredicion...Fecha:$varfecha...Precio de venta:$preciodeventa...Precio de compra:$preciodecompra...Descuento:$descuento...Proveedor:$proveedor...Nombre:$varnombre...Fecha de Prestamo:$varfechaprestamo...Fecha de Venta:$varfechaventa...Devolucion:$vardevolucion"
                if (!url!!.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url
                val verimagen = findViewById<ImageView>(R.id.verimagen)!!
                // The bv drawable is shown first, so a record with no image or a failed load never
                // keeps the previous record's picture. error() falls back to the same drawable.
                verimagen.setImageDrawable(resources.getDrawable(R.drawable.bv))
                if (varimagen.toString() != "") {
                    Picasso.with(this@Historial).load(varimagen).error(R.drawable.bv).into(verimagen)
                }
                // The listener is replaced on every tap, so the full-size screen always gets the
                // image of the record tapped last.
                verimagen.setOnClickListener {
                    val intent = Intent(applicationContext, VerImagenGrande::class.java)
                    intent.putExtra("inventario", inventario.toString())
                    intent.putExtra("imagenurl", varimagen.toString())
                    startActivity(intent)
                }
                if (botonlink != null) {
                    botonlink!!.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }
            }
        }
    }

    /**
     * shutdown releases the speech engine bound in onCreate. After this the tts object must not be
     * used.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (tts != null) {
            tts!!.shutdown()
        }
    }

    /**
     * Reads whatever texttospeech held at the press. The empty utterance id means no progress
     * callback can single out this utterance.
     */
    fun speech() {
        val toSpeak = texttospeech.toString()
        tts!!.speak(toSpeak, TextToSpeech.QUEUE_ADD, null, "")
    }

    /**
     * Called once by the engine after construction. Only a SUCCESS status allows setting the
     * language.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // set Mexican Spanish as language for tts
            val locSpanish = Locale("spa", "MEX")
            tts!!.language = locSpanish
            // The language is set a second time only to get the result code, since the property
            // assignment above discards it. Missing or unsupported data is logged, and the engine
            // keeps its default voice.
            val result = tts!!.setLanguage(locSpanish)
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "The Language specified is not supported!")
            }
        } else {
            Log.e("TTS", "Initilization Error!")
        }
    }

    /**
     * Fills the spinner with the distinct titles in sorted order. Each title is checked against
     * those already added, so titles A, A, B give the entries A and B.
     */
    private fun agregadatosalspiner() {
        listaparaelspinner = ArrayList()
        val context: Context = this@Historial
        crud = TABLACRUDHistorial(context)
        registros = crud?.registros
        registros?.sortBy { it.titulo }
        for (historial in registros!!) {
            var repetido = false
            // Scans every entry already in the list rather than only the last one, so a duplicate
            // is caught wherever it sits.
            for (c in listaparaelspinner!!.indices) {
                if (listaparaelspinner!![c] == historial.titulo.toString()) {
                    repetido = true
                }
            }
            if (!repetido) {
                listaparaelspinner!!.add(historial.titulo.toString())
            }
        }
        val adapter: ArrayAdapter<*> = ArrayAdapter(this,
                android.R.layout.simple_list_item_1, listaparaelspinner!!)
        // Only the user's pick selects a title: the listener is held back while the new adapter's
        // first title becomes the selection the spinner starts from.
        val escucha = spinner!!.onItemSelectedListener
        spinner!!.onItemSelectedListener = null
        spinner!!.adapter = adapter
        // The false argument sets the position without animation. With the listener detached, this
        // first title is not reported to seleccion.
        spinner!!.setSelection(0, false)
        spinner!!.onItemSelectedListener = escucha
    }

    /**
     * Shows the local records whose inventario contains the current key and whose inventario is
     * longer than five characters. With the key 12345, a record coded A123456 matches, while one
     * coded exactly 12345 is left out by the length test.
     */
    private fun busqueda() {
        if (linearlayout0 != null) {
            linearlayout0!!.setBackgroundColor(resources.getColor(R.color.black))
        }
        if (linearlayout1 != null) {
            linearlayout1!!.setBackgroundColor(resources.getColor(R.color.black))
        }
        if (linearlayout2 != null) {
            linearlayout2!!.setBackgroundColor(resources.getColor(R.color.black))
        }
        val tablaHistoriales = ArrayList<TablaHistorial>()
        val context: Context = this@Historial
        crud = TABLACRUDHistorial(context)
        registros = crud?.registros
        registros?.sortBy { it.titulo }
        for (historial in registros!!) {
            if (historial.inventario != null && historial.inventario.toString().contains(inventario.toString()) && historial.inventario.toString().length > 5) {
                // If several records match, each one overwrites the speech text, image, image
                // click and link, so the last match in title order is the one they describe.
                texttospeech = "Titulo:" + historial.titulo + "...Autor:" + historial.autor + "...Lugar:" + historial.lugar + "...Cantidad:" + historial.cantidad + "...Editorial:" + historial.editorial + "...Descripcion" + historial.descripcion + "...Edicion:" + historial.edicion + "...Fecha:" + historial.fecha + "...Precio de venta:" + historial.preciodeventa + "...Precio de compra:" + historial.preciodecompra + "...Descuento:" + historial.descuento + "...Proveedor:" + historial.proveedor + "...Nombre:" + historial.nombre + "...Fecha de prestamo:" + historial.fechaprestamo + "...Fecha de venta:" + historial.fechaventa + "...Devolucion:" + historial.devolucion
                tablaHistoriales.add(TablaHistorial(
                        historial.inventario.toString(),
                        historial.titulo.toString(),
                        historial.autor.toString(),
                        historial.lugar.toString(),
                        historial.cantidad.toString(),
                        historial.editorial.toString(),
                        historial.descripcion.toString(),
                        historial.edicion.toString(),
                        historial.fecha.toString(),
                        historial.preciodeventa.toString(),
                        historial.preciodecompra.toString(),
                        historial.descuento.toString(),
                        historial.proveedor.toString(),
                        historial.url.toString(),
                        historial.imagen.toString(),
                        historial.nombre.toString(),
                        historial.fechaprestamo.toString(),
                        historial.fechaventa.toString(),
                        historial.devolucion.toString()))
                var varimagen = historial.imagen.toString()
                // A scheme is added only when it is missing, so a stored value with no scheme
                // loads over http.
                if (!varimagen.startsWith("http://") && !varimagen.startsWith("https://")) varimagen = "http://" + varimagen
                val verimagen = findViewById<ImageView>(R.id.verimagen)!!
                verimagen.setImageDrawable(resources.getDrawable(R.drawable.bv))
                if (varimagen.toString() != "") {
                    Picasso.with(context).load(varimagen).error(R.drawable.bv).into(verimagen)
                }
                // Unlike the list-tap path, only the image URL is passed here, without the
                // inventario extra.
                verimagen.setOnClickListener {
                    val intent = Intent(applicationContext, VerImagenGrande::class.java)
                    intent.putExtra("imagenurl", varimagen.toString())
                    startActivity(intent)
                }
                var enlace = historial.url.toString()
                // The link is normalised the same way as the image, and the button opens it in
                // whatever app handles ACTION_VIEW.
                if (!enlace.startsWith("http://") && !enlace.startsWith("https://")) enlace = "http://" + enlace
                if (botonlink != null) {
                    botonlink!!.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(enlace))) }
                }
            }
        }
        val adaptador = AdaptadorHistorial(context, tablaHistoriales)
        listView = findViewById<View>(R.id.Viewitems) as ListView?
        if (listView != null) {
            listView!!.adapter = adaptador
        }
    }

    /**
     * Shows every local record whose title equals the spinner's current text exactly. The last
     * match becomes the current selection for edit, delete and onRestart.
     */
    private fun seleccion() {
        if (linearlayout0 != null) {
            linearlayout0!!.setBackgroundColor(resources.getColor(R.color.teal_200))
        }
        if (linearlayout1 != null) {
            linearlayout1!!.setBackgroundColor(resources.getColor(R.color.teal_200))
        }
        if (linearlayout2 != null) {
            linearlayout2!!.setBackgroundColor(resources.getColor(R.color.teal_200))
        }
        val tablaHistoriales = ArrayList<TablaHistorial>()
        val context: Context = this@Historial
        crud = TABLACRUDHistorial(context)
        registros = crud?.registros
        registros?.sortBy { it.titulo }
        for (historial in registros!!) {
            // The comparison is exact and case-sensitive, unlike the search box. The spinner's
            // entries come from these same titles, so each entry matches at least the record it
            // came from.
            if (historial.titulo.toString() == spinner?.selectedItem.toString()) {
                tablaHistoriales.add(TablaHistorial(
                        historial.inventario.toString(),
                        historial.titulo.toString(),
                        historial.autor.toString(),
                        historial.lugar.toString(),
                        historial.cantidad.toString(),
                        historial.editorial.toString(),
                        historial.descripcion.toString(),
                        historial.edicion.toString(),
                        historial.fecha.toString(),
                        historial.preciodeventa.toString(),
                        historial.preciodecompra.toString(),
                        historial.descuento.toString(),
                        historial.proveedor.toString(),
                        historial.url.toString(),
                        historial.imagen.toString(),
                        historial.nombre.toString(),
                        historial.fechaprestamo.toString(),
                        historial.fechaventa.toString(),
                        historial.devolucion.toString()))
                var varimagen = historial.imagen.toString()
                if (!varimagen.startsWith("http://") && !varimagen.startsWith("https://")) {
                    varimagen = "http://$varimagen"
                }
                val verimagen = findViewById<ImageView>(R.id.verimagen)!!
                verimagen.setImageDrawable(resources.getDrawable(R.drawable.bv))
                if (varimagen.toString() != "") {
                    Picasso.with(context).load(varimagen).error(R.drawable.bv).into(verimagen)
                }
                // Assigned inside the loop, so with several copies of a title the key and image of
                // the last one in sorted order remain.
                inventario = historial.inventario
                imagenactual = historial.imagen
            }
        }
        val adaptador = AdaptadorHistorial(context, tablaHistoriales)
        listView = findViewById<View>(R.id.Viewitems) as ListView?
        if (listView != null) {
            listView!!.adapter = adaptador
        }
        // The spoken text always describes the first row of the new adapter, which can be a
        // different record from the one the selection fields hold when a title repeats.
        texttospeech = "Titulo:" + adaptador.items?.get(0)?.titulo + "...Autor:" + adaptador.items?.get(0)?.autor + "...Lugar:" + adaptador.items?.get(0)?.lugar + "...Cantidad:" + adaptador.items?.get(0)?.cantidad + "...Editorial:" + adaptador.items?.get(0)?.editorial + "...Descripcion" + adaptador.items?.get(0)?.descripcion + "...Edicion:" + adaptador.items?.get(0)?.edicion + "...Fecha:" + adaptador.items?.get(0)?.fecha + "...Precio de venta:" + adaptador.items?.get(0)?.preciodeventa + "...Precio de compra:" + adaptador.items?.get(0)?.preciodecompra + "...Descuento:" + adaptador.items?.get(0)?.descuento + "...Proveedor:" + adaptador.items?.get(0)?.proveedor + "...Nombre:" + adaptador.items?.get(0)?.nombre + "...Fecha de Prestamo:" + adaptador.items?.get(0)?.fechaprestamo + "...Fecha de Venta:" + adaptador.items?.get(0)?.fechaventa + "...Devolucion:" + adaptador.items?.get(0)?.devolucion
    }

    /**
     * Sends a delete_row POST for the current key. On success it leaves for ActualizarHistorial
     * and MainActivity, so the local table is refreshed elsewhere.
     */
    private fun EliminarRegistro() {
        if (inventario != null && imagenactual != null) {
            if (linearlayout0 != null) {
                linearlayout0!!.setBackgroundColor(resources.getColor(R.color.black))
            }
            if (linearlayout1 != null) {
                linearlayout1!!.setBackgroundColor(resources.getColor(R.color.black))
            }
            if (linearlayout2 != null) {
                linearlayout2!!.setBackgroundColor(resources.getColor(R.color.black))
            }
            val context: Context = this@Historial
            // we display a progress dialog
            val progressDialog = ProgressDialog.show(context, "Eliminando Registro...", "Favor de Esperar...", false, false)
            // obtain the server url from the SharedPreferences file
            val pref = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            // The endpoint is read from the same Preferences file and key that compararfilas uses.
            val url = pref?.getString("url", null)
            // we send an HTTP POST request to the server
            val stringRequest: StringRequest = object : StringRequest(Method.POST, url, Response.Listener { response ->
                // dismissing our progress dialog.
                progressDialog.dismiss()
                Toast.makeText(this@Historial, "Se Elimino el Registro Seleccionado", Toast.LENGTH_LONG).show()
                // ActualizarHistorial is started first and MainActivity second, and this screen is
                // then finished, so the deleted row is not shown from a stale list.
                startActivity(Intent(applicationContext, ActualizarHistorial::class.java))
                startActivity(Intent(applicationContext, MainActivity::class.java))
                finish()
            }, Response.ErrorListener { error ->
                // method to handle errors.
                progressDialog.dismiss()
                Toast.makeText(this@Historial, error.toString(), Toast.LENGTH_LONG).show()
            }) {
                // Volley calls this when the body is built, so the values are read at send time,
                // not when the request is created.
                override fun getParams(): Map<String, String> {
                    val detail = HashMap<String, String>()
                    detail["action"] = "delete_row"
                    detail["HOJA"] = "HISTORIAL"
                    detail["uINVENTARIOACTUAL"] = inventario.toString()
                    // The current image is only sent when it starts with the fixed prefix tested
                    // here. Other image values are left out of the request, and only the row is
                    // named.
                    if (imagenactual!!.toString().startsWith("https://drive.google.com/uc?export=view&id=")) {
                        detail["uIMAGENACTUAL"] = imagenactual!!.toString()
                    }
                    return detail
                }
            }
            // set the timeout and retry policy
            stringRequest.retryPolicy = DefaultRetryPolicy(
                    40000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            // create a RequestQueue variable
            val requestQueue = Volley.newRequestQueue(context)
            // A new queue is created on each call. Stopping it once its request finishes ends its
            // worker threads instead of leaving them idle.
            requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
            // and we use that variable to add all the requests we made
            requestQueue.add(stringRequest)
        }
    }

    // compares the local row count with the server's
    private fun compararfilas() {
        val pref = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val url = pref?.getString("url", null)
        // we send an HTTP POST request to the server
        val stringRequest: StringRequest = object : StringRequest(Method.POST, url, Response.Listener { response ->
            Toast.makeText(this@Historial, response.toString(), Toast.LENGTH_LONG).show()
            // The server count is expected to be one more than the local count. With filas "12",
            // 12 plus 1 gives "13", so a response of "13" counts as in step and the list reloads.
            // Any other reply, including text that isn't a number, opens ActualizarHistorial and
            // finishes this screen.
            if (response.toString() == (filas?.toInt()?.plus(1)).toString()) {
                // The count shown subtracts the extra one, so a response of 13 reads as 12
                // records.
                Toast.makeText(this@Historial, "Base de datos Historial Actualizada, " + (response.toInt() - 1) + " Registros", Toast.LENGTH_LONG).show()
                obtenerDatos()
            } else {
                // The update screen is opened and this one closed, so the user returns only after
                // the local data has been refreshed.
                val intent = Intent(applicationContext, ActualizarHistorial::class.java)
                startActivity(intent)
                finish()
            }
        }, Response.ErrorListener { error -> Toast.makeText(this@Historial, error.toString(), Toast.LENGTH_LONG).show() }) {
            // Only the action and HOJA are sent. The row count comes back as the plain response
            // body.
            override fun getParams(): Map<String, String> {
                val detail = HashMap<String, String>()
                detail["action"] = "compararfilas"
                detail["HOJA"] = "HISTORIAL"
                return detail
            }
        }
        // set the timeout and retry policy
        stringRequest.retryPolicy = DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // create a RequestQueue variable
        val requestQueue = Volley.newRequestQueue(this@Historial)
        // As with deletion, a queue used for a single request is stopped once that request
        // finishes.
        requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
        // and we use that variable to add all the requests we made
        requestQueue.add(stringRequest)
    }
}
