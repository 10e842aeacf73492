/*
 * Shows the locally stored user records and lets the person narrow them by typed name, by a name
 * picked in the spinner, or by a scanned code, then edit, delete, open the image of, or hear the
 * chosen record. Each filter path builds a fresh TABLACRUDUsuarios, reads its registros, sorts
 * them by nombre and binds copies of the matches to the list view through AdaptadorUsuarios. The
 * chosen record lives in the shared fields credencial, imagenactual and texttospeech, which the
 * edit, delete and voice actions read later; the three layouts turn teal_200 on a selection and
 * black on other actions. At start, obtenerDatos must run before compararfilas, because it sets
 * the local count that compararfilas checks against the server's answer. The text-to-speech engine
 * is created in onCreate, configured in onInit and released in onDestroy.
 */
package com.ejemplo.bibliotecavisual

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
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
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.integration.android.IntentIntegrator
import com.squareup.picasso.Picasso

import java.util.HashMap
import java.util.Locale

/**
 * Acts as its own TextToSpeech init listener, so onInit runs once the engine passed `this` in
 * onCreate is ready.
 */
class Usuarios : AppCompatActivity(), TextToSpeech.OnInitListener {

    private var filas: String? = null
    var spinner: Spinner? = null
    /**
     * Replaced with a new instance on every reload or filter, so each list refresh reads the
     * stored table again rather than keeping a cached copy.
     */
    var crud : TABLACRUDUsuarios? = null
    /**
     * Sorted in place by nombre after each load, so the list, the search results and the spinner
     * all follow the same alphabetical order.
     */
    var registros : ArrayList<TablaUsuarios>? = null
    var listView: ListView? = null
    /**
     * Credential of the currently chosen record, or null when nothing is chosen; the edit button,
     * the delete action and onRestart all branch on it.
     */
    var credencial : String? = null
    /**
     * Image value of the chosen record as stored, before any scheme is added; the delete request
     * and the edit screen receive it in this raw form.
     */
    var imagenactual : String? = null
    var tts: TextToSpeech? = null
    /**
     * Text spoken by the voice button; item clicks, the scan search and the spinner selection each
     * overwrite it with the chosen record's fields.
     */
    var texttospeech : String? = null
    /**
     * Distinct user names for the spinner, rebuilt from scratch on each call to
     * agregadatosalspiner.
     */
    var listaparaelspinner = ArrayList<String>()
    var editTextSearchItem: EditText? = null
    var linearlayout0: LinearLayout? = null
    var linearlayout1: LinearLayout? = null
    var linearlayout2: LinearLayout? = null
    var botonvoz : FloatingActionButton? = null
    var botonvertodo : FloatingActionButton? = null
    var botonvozstop : FloatingActionButton? = null
    var botoneditar : FloatingActionButton? = null
    var botoncodebar : FloatingActionButton? = null
    var botonlink : FloatingActionButton? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.usuarios)

        // The action bar is forced to show only the custom layout, so the default title is hidden;
        // the `!!` means the theme must provide an action bar.
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setCustomView(R.layout.actionbarusuarios)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setBackgroundDrawable(resources.getDrawable(R.drawable.biblioteca))

        // A credential handed in by the launching screen preselects a record, so edit works at
        // once without a click in the list.
        credencial = intent.getStringExtra("credencial")
        // Engine creation is asynchronous; speak calls made before onInit reports success are not
        // set to the Mexican Spanish voice yet.
        tts = TextToSpeech(this, this)

        botonlink            =  findViewById<FloatingActionButton>(R.id.btnlink)
        botoncodebar         =  findViewById<FloatingActionButton>(R.id.btnScanner)
        botoneditar          =  findViewById<FloatingActionButton>(R.id.btneditar)
        botonvoz             =  findViewById<FloatingActionButton>(R.id.btnvoz)
        botonvozstop         =  findViewById<FloatingActionButton>(R.id.btnnovoz)
        botonvertodo         =  findViewById<FloatingActionButton>(R.id.btnvertodo)
        linearlayout0        =  findViewById<LinearLayout>(R.id.linearLayout0)
        linearlayout1        =  findViewById<LinearLayout>(R.id.linearLayout1)
        linearlayout2        =  findViewById<LinearLayout>(R.id.linearLayout2)
        listView             =  findViewById<ListView>(R.id.Viewitems)
        editTextSearchItem   =  findViewById<View>(R.id.etbuscar) as EditText
        spinner              =  findViewById<View>(R.id.spinner1) as Spinner


        // The spinner is filled while it still has no listener, so this first load cannot trigger
        // seleccion.
        agregadatosalspiner()
        spinner!!.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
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

        //SCAN CODE BAR
        botoncodebar?.setOnClickListener {
            linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
            linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
            linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
            initScanner()
        }

        //EDITAR EL USUARIO SELECCIONADO

        botoneditar?.setOnClickListener {
            // Without a chosen record there is nothing to edit, so only a toast is shown; typing
            // in the search box clears credencial and brings back this case.
            if(credencial != null)
            {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                val intent = Intent(applicationContext, EditarUsuario :: class.java)
                intent.putExtra("credencial", credencial.toString())
                // When the record came from a scan, imagenactual was set to null, so the editor
                // receives the text "null" here.
                intent.putExtra("imagenactual", imagenactual.toString())
                startActivity(intent)
            }
            else
                Toast.makeText(this,"Seleccione un Registro a Editar",Toast.LENGTH_LONG).show()
        }

        //ACTIVAR LOS TEXTOS EN VOZ

        botonvoz?.setOnClickListener {
            // The speech is stopped before speaking again, since speech() queues with QUEUE_ADD
            // and would otherwise stack repeated presses.
            tts!!.stop()
            speech()
        }

        //DETENER LA SALIDA DE TEXTOS EN VOZ

        botonvozstop?.setOnClickListener {
            tts!!.stop()
        }

        //OBTENER TODOS LOS REGISTROS

        botonvertodo?.setOnClickListener {
            linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
            linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
            linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))

            obtenerDatos()
            // The count comes from the registros that obtenerDatos just reloaded, so it reports
            // the full table size.
            Toast.makeText(this,"Se Muestran ${registros?.size} Registros",Toast.LENGTH_LONG).show()
        }

        //FILTRAR LOS REGISTROS POR NOMBRE AL ESCRIBIR

        editTextSearchItem!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                // Any edit to the search text drops the chosen record, so edit and delete need a
                // fresh pick from the filtered list.
                credencial = null
                crud = TABLACRUDUsuarios(this@Usuarios)
                registros = crud?.registros
            // Sorting is skipped for null or one-element results; a null list still reaches the
            // loop below through `!!`.
            if (registros!=null && registros!!.size>1)
                registros!!.sortBy { usuarios ->  usuarios.nombre}
            val registrosfiltrados = ArrayList<TablaUsuarios>()
            for (usuarios in registros!!) {
                // Matching is a case-insensitive substring test on nombre, e.g. typing "ANA"
                // matches a user named "Mariana" because both sides are lowercased before
                // contains.
                if (usuarios.nombre.toString().lowercase(Locale.getDefault()).contains(editTextSearchItem!!.text.toString().lowercase(Locale.getDefault())))
                    registrosfiltrados.add(TablaUsuarios(usuarios.nombre.toString(),usuarios.credencial.toString(), usuarios.telefono.toString(),usuarios.correo.toString(),usuarios.pais.toString(),usuarios.estado.toString(),usuarios.ciudad.toString(),usuarios.direccion.toString(),usuarios.fecha.toString(),usuarios.imagen.toString()))
            }
            val adaptador = AdaptadorUsuarios(this@Usuarios,registrosfiltrados)
            listView = findViewById<ListView>(R.id.Viewitems)
            listView?.adapter = adaptador
        }
        override fun afterTextChanged(s: Editable) {}
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,after: Int) {}
    })
    // Loads the full list first; this also sets filas, which compararfilas needs for its
    // comparison.
    obtenerDatos()
    // Runs after obtenerDatos so that filas holds the local row count when the server answer
    // arrives.
    compararfilas()
}

    /**
     * When returning from another screen, a chosen credential is searched again so edits show up,
     * otherwise only the spinner names are reloaded; this runs before super.onRestart.
     */
    override fun onRestart() {
        if(credencial!=null)
            busqueda()
        else
            agregadatosalspiner()
        super.onRestart()
    }

    /**
     * Asks the server for its row count on the USUARIOS sheet and decides whether the local copy
     * is current or must be downloaded again.
     */
    private fun compararfilas()
    {
        val sharedPref = this.getSharedPreferences("Preferences", MODE_PRIVATE)
        // The endpoint is read from the "Preferences" store under "url"; a missing key yields
        // null, which is passed straight to the request.
        val URLprefer = sharedPref?.getString("url",null)
            // The request is a POST, which is why getParams() is sent as the form body.
            val postRequest: StringRequest =
            object : StringRequest(
                 Method.POST,URLprefer,
                { response ->
                    Toast.makeText(this,response.toString(),Toast.LENGTH_LONG).show()
                    // The server answer must equal the local count plus one, e.g. filas "12"
                    // matches only the response "13"; any other answer, including an unparsable
                    // one, opens ActualizarUsuarios and closes this screen.
                    if (response.toString() == (filas?.toInt()?.plus(1)).toString()) {
                        // The toast subtracts one again, so the example above reports 12 records.
                        Toast.makeText(this,"Base de datos Usuarios Actualizada, ${response.toInt()-1} Registros",Toast.LENGTH_LONG).show()
                        obtenerDatos()
                    }
                    else {
                        // la base de datos esta desactualizada
                        //lanza nuevamente actualizar usuarios
                        startActivity(Intent(applicationContext, ActualizarUsuarios::class.java))
                        // Finishing keeps this outdated list from staying on the back stack under
                        // the update screen.
                        finish()
                    } },
                { Toast.makeText(this,it.toString(),Toast.LENGTH_LONG).show()})
            {
                override fun getParams(): MutableMap<String, String> {
                    val parametros = HashMap<String, String>()
                    parametros["action"] = "compararfilas"
                    parametros["HOJA"] = "USUARIOS"
                    return parametros
                }
            }
        // The first attempt times out after 5000 ms, with Volley's default retry count and backoff
        // multiplier.
        postRequest.retryPolicy = DefaultRetryPolicy(
            5000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // Each call creates its own request queue, stopped once its request is done.
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
        requestQueue.add(postRequest)
    }

    //SCANN VALORES QR

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scanner library returns null for results it did not start, so other activity results
        // are ignored here.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            // Null contents means the person left the scanner without reading a code.
            if (result.contents == null) {
                Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this,"El valor Escaneado es: ${result.contents}", Toast.LENGTH_LONG).show()
                // The scanned text becomes the credential to search for, which also lets onRestart
                // repeat this search later.
                credencial = result.contents.toString()
                // The previous image is cleared, so a scan alone leaves imagenactual null and the
                // delete action does nothing until a record is picked from the list or spinner.
                imagenactual = null
                busqueda()
            }
        }
    }

    /**
     * Opens the scanner for every barcode format, with the torch on and a beep on success; the
     * result comes back through onActivityResult.
     */
    private fun initScanner() {
        val intentIntegrator = IntentIntegrator(this)
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
        intentIntegrator.setPrompt("Escaneando")
        intentIntegrator.setTorchEnabled(true)
        intentIntegrator.setBeepEnabled(true)
        intentIntegrator.initiateScan()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menuusuarios,menu)
        return true
    }

    /**
     * Most entries first reset the highlight to black, since they leave the current selection; the
     * share entry leaves it unchanged.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menuEliminarRegistro  -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                EliminarRegistro()
                true
            }
            R.id.menuExistencia        -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                startActivity(Intent(applicationContext, Existencia::class.java))
                true}
            R.id.menuHistorial         -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                startActivity(Intent(applicationContext, Historial::class.java))
                true}
            R.id.menuPrestados         -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                startActivity(Intent(applicationContext, Prestados::class.java))
                true}
            R.id.menuVendidos          -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                startActivity(Intent(applicationContext, Vendidos::class.java))
                true}
            R.id.menuactualizarusuarios-> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                startActivity(Intent(applicationContext, ActualizarUsuarios::class.java))
                finish()
                true}
            // Shares a fixed plain-text description through the system chooser; no record data is
            // included.
            R.id.menucompartir         -> {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_TEXT,"Biblioteca Visual\nAplicación para dispositivos Android\nEs totalmente gratis y no contiene ningun tipo de publicidad\nDescarga desde Google Playstore\nhttps://play.google.com/store/apps/details?id=com.ejemplo.bibliotecavisual")
                intent.type = "text/plain"
                startActivity(Intent.createChooser(intent,null))
                true}
            R.id.menuusuarionuevo      -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                startActivity(Intent(applicationContext, UsuarioNuevo::class.java))
                true}
            // Reloads the whole list and rebinds the item click listener, like the see-all button
            // but without the count toast.
            R.id.mt                    -> {
                linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
                linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
                obtenerDatos()
                true }
            // Starts MainActivity and finishes this screen, so going back does not return here.
            R.id.regresar-> {
                startActivity(Intent(applicationContext, MainActivity::class.java))
                finish()
                true}
            else -> super.onOptionsItemSelected(item)
        }
    }

    //OBTENER LOS DATOS DE LA HOJA

    private fun obtenerDatos() {
        // Rebuilds the full, unfiltered list and installs the click handler that makes a row the
        // chosen record.
        crud = TABLACRUDUsuarios(this)
        registros= crud?.registros
        // Only a list with more than one element is sorted; null passes this check and reaches the
        // `!!` in the loop.
        if (registros!=null && registros!!.size>1)
            registros!!.sortBy { usuarios ->  usuarios.nombre}
        //INSERTAR LOS DATOS DE LA HOJA ALMACENADOS EN LA TABLA EN EL LISTVIEW
        val listaregistros = ArrayList<TablaUsuarios>()
        // Each record is copied field by field through toString, so null fields become the text
        // "null" in the shown copies.
        for (usuarios in registros!!) {
                listaregistros.add(TablaUsuarios(usuarios.nombre.toString(),usuarios.credencial.toString(), usuarios.telefono.toString(),usuarios.correo.toString(),usuarios.pais.toString(),usuarios.estado.toString(),usuarios.ciudad.toString(),usuarios.direccion.toString(),usuarios.fecha.toString(),usuarios.imagen.toString()))
        }
        val adaptador = AdaptadorUsuarios(this,listaregistros)
        findViewById<ListView>(R.id.Viewitems)!!.adapter = adaptador
        var listViewItems = findViewById<View>(R.id.Viewitems) as ListView

        // This holds the local row count as text. compararfilas() compares it with the server's count.
        filas = registros?.size?.toString()
        //LISTENER PARA SELECCIONAR UN USUARIO EN EL LISTVIEW
        listViewItems.onItemClickListener = AdapterView.OnItemClickListener { adapter: AdapterView<*>, component: View, i: Int, l: Long ->
            linearlayout0?.setBackgroundColor(resources.getColor(R.color.teal_200))
            linearlayout1?.setBackgroundColor(resources.getColor(R.color.teal_200))
            linearlayout2?.setBackgroundColor(resources.getColor(R.color.teal_200))
            // The clicked row is read back from the adapter, which holds the converted copies
            // built above.
            val objeto  = listViewItems.getItemAtPosition(i) as TablaUsuarios
            val nombre = objeto.nombre
            val credencial = objeto.credencial
            val telefono = objeto.telefono
            val correo = objeto.correo
            val pais = objeto.pais
            val estado = objeto.estado
            val ciudad = objeto.ciudad
            val direccion = objeto.direccion
            val fecha = objeto.fecha
            // The `!!` requires every shown row to have an image value; the copies above always
            // hold a string.
            var imagen = objeto.imagen!!
            // Uses `this.` because the local val of the same name hides the activity field.
            this.credencial = credencial
            imagenactual = imagen

            // The "..." between fields gives the speech engine pauses between values.
            texttospeech = "Nombre:${nombre}...Telefono:${telefono}...Correo:${correo}...Pais:${pais}...Estado${estado}...Ciudad:${ciudad}...Direccion:${direccion}...Fecha:${fecha}"

            if (!imagen.startsWith("http://") && !imagen.startsWith("https://")) {
                imagen = "http://${imagen}"
            }

            // The same normalized address feeds both the full-size viewer intent and the external
            // view intent.
            val uri = Uri.parse(imagen)
            val imagengrande = Intent(applicationContext, VerImagenGrande :: class.java)
            imagengrande.putExtra("imagenurl", imagen.toString())
            val linkexterno = Intent(Intent.ACTION_VIEW, uri)
            // The default drawable is set first so a new selection never shows the previous user's
            // picture while Picasso loads; Picasso also falls back to it on error.
            findViewById<ImageView>(R.id.verimagen)!!.setImageDrawable(resources.getDrawable(R.drawable.bv))
            if(imagen!="")
                Picasso.with(this).load(imagen).error(R.drawable.bv).into(findViewById<ImageView>(R.id.verimagen))
            findViewById<ImageView>(R.id.verimagen)!!.setOnClickListener(View.OnClickListener(){ startActivity(imagengrande)})
            // The link button gets its listener only here and in the other selection paths, so
            // before any selection it does nothing.
            botonlink?.setOnClickListener(View.OnClickListener(){ startActivity(linkexterno)})
        }
    }

    //ACTIVAR SALIDA DE TEXTOS EN VOZ
    override fun onDestroy() {
        // Shutting the engine down releases it; the null check covers an activity destroyed before
        // onCreate created it.
        super.onDestroy()
        if (tts != null)
            tts!!.shutdown()
    }
    /**
     * QUEUE_ADD puts the text after anything still playing; the voice button stops playback first
     * to avoid a backlog.
     */
    fun speech() {
        tts!!.speak(texttospeech.toString(),TextToSpeech.QUEUE_ADD,null, "")
    }
    /**
     * Called once the engine from onCreate is ready; failures are only logged, so the voice
     * buttons still exist but may not speak.
     */
    override fun onInit(status:Int) {
        if(status == TextToSpeech.SUCCESS){
            // Spanish as spoken in Mexico, built from the language and country codes given here.
            val mexico= Locale("spa", "MEX")
            tts!!.setLanguage  (mexico)
            val result=tts!!.setLanguage(mexico)
            // Missing voice data or an unsupported language is only logged; the engine then keeps
            // its previous language.
            if (result == TextToSpeech.LANG_MISSING_DATA ||result == TextToSpeech.LANG_NOT_SUPPORTED)
                Log.e("TTS", "The Language specified is not supported!")
        } else {
            Log.e("TTS", "Initilization Error!")
        }
    }

    //AGREGAR LOS REGISTROS AL SPINNER

    private fun agregadatosalspiner(){
        // A new list object is made rather than clearing the old one; the adapter below is the
        // only place it is handed to.
        listaparaelspinner= ArrayList<String>()
        crud= TABLACRUDUsuarios(this)
        registros= crud?.registros
        // After the sort, equal names sit next to each other, but the check below scans the whole
        // list anyway.
        if (registros!=null && registros!!.size>1)
            registros!!.sortBy { usuarios ->  usuarios.nombre}


        // Each name is added once, e.g. names "Ana", "Ana", "Luis" give the entries "Ana" and
        // "Luis"; the inner loop makes this quadratic in the number of records.
        for (usuarios in registros!!)
        {
            var existe = false
           for(id in 0 until listaparaelspinner.size)
            {
                if(listaparaelspinner[id]==usuarios.nombre.toString())
                    existe = true
            }
            if(!existe)
                listaparaelspinner.add(usuarios.nombre.toString())
        }
        val adaptador = ArrayAdapter(this, android.R.layout.simple_list_item_1, listaparaelspinner)
        // Only the user's pick selects a title: the listener is held back while the new adapter's
        // first title becomes the selection the spinner starts from.
        val escucha = spinner!!.onItemSelectedListener
        spinner!!.onItemSelectedListener = null
        spinner!!.adapter = adaptador
        spinner!!.setSelection(0, false)
        spinner!!.onItemSelectedListener = escucha
    }

    //BUSCAR UN USUARIO ESCANEADO

    private fun busqueda() {
        // Resets the highlight because a credential search may match none, one or many records.
        linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
        linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
        linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
        // Filters the stored records by the credential in the shared field, as set by a scan or
        // left from an earlier selection.
        crud = TABLACRUDUsuarios(this)
        registros = crud?.registros
        if (registros!=null && registros!!.size>1)
            registros!!.sortBy { usuarios ->  usuarios.nombre}
        val registrosfiltrados = ArrayList<TablaUsuarios>()
        for (usuarios in registros!!) {
            // A record matches when its credential contains the searched text and is longer than
            // five characters; shorter credentials never match.
            if(usuarios.credencial!=null && usuarios.credencial!!.toString().contains(credencial.toString()) && usuarios.credencial!!.toString().length>5) {
                registrosfiltrados.add(TablaUsuarios(usuarios.nombre.toString(),usuarios.credencial.toString(), usuarios.telefono.toString(),usuarios.correo.toString(),usuarios.pais.toString(),usuarios.estado.toString(),usuarios.ciudad.toString(),usuarios.direccion.toString(),usuarios.fecha.toString(),usuarios.imagen.toString()))
                // For several matches the speech text, image and link end up describing the last
                // match in sorted order.
                texttospeech = "Nombre:${usuarios.nombre}...Telefono:${usuarios.telefono}...Correo:${usuarios.correo}...Pais:${usuarios.pais}...Estado${usuarios.estado}...Ciudad:${usuarios.ciudad}...Direccion:${usuarios.direccion}...Fecha:${usuarios.fecha}"
                var imagen = usuarios.imagen.toString()
                if (!imagen.startsWith("http://") && !imagen.startsWith("https://")) {
                    imagen = "http://${imagen}"
                }
                val uri = Uri.parse(imagen)
                val imagengrande = Intent(applicationContext, VerImagenGrande :: class.java)
                imagengrande.putExtra("imagenurl", imagen.toString())
                val linkexterno = Intent(
                    Intent.ACTION_VIEW, uri
                )
                // Same placeholder-then-load order as in the list click handler, so a failed load
                // leaves the default drawable.
                findViewById<ImageView>(R.id.verimagen)!!.setImageDrawable(resources.getDrawable(R.drawable.bv))
                if(imagen!="")
                    Picasso.with(this).load(imagen).error(R.drawable.bv).into(findViewById<ImageView>(R.id.verimagen))
                findViewById<ImageView>(R.id.verimagen)!!.setOnClickListener(View.OnClickListener(){ startActivity(imagengrande)})
                botonlink?.setOnClickListener(View.OnClickListener(){ startActivity(linkexterno)})
            }
        }
        // The filtered list replaces the adapter even when it is empty, which shows an empty list
        // for an unknown code.
        val adaptador = AdaptadorUsuarios(this,registrosfiltrados)
        listView = findViewById<ListView>(R.id.Viewitems)
        listView?.adapter = adaptador
    }

    //SELECCIONAR UN USUARIO EN EL SPINNER

   private fun seleccion(){
       // A spinner pick counts as a selection, so the highlight turns teal_200 before the matching
       // records are loaded.
       linearlayout0?.setBackgroundColor(resources.getColor(R.color.teal_200))
       linearlayout1?.setBackgroundColor(resources.getColor(R.color.teal_200))
       linearlayout2?.setBackgroundColor(resources.getColor(R.color.teal_200))
       crud = TABLACRUDUsuarios(this@Usuarios)
       registros = crud?.registros
       if (registros!=null && registros!!.size>1)
           registros!!.sortBy { usuarios ->  usuarios.nombre}
       val registrosfiltrados = ArrayList<TablaUsuarios>()
       for (usuarios in registros!!) {
           // An exact, case-sensitive comparison with the spinner text, so every record sharing
           // that name is listed.
           if (usuarios.nombre.toString().equals(spinner?.selectedItem.toString())) {
               registrosfiltrados.add(TablaUsuarios(usuarios.nombre.toString(),usuarios.credencial.toString(), usuarios.telefono.toString(),usuarios.correo.toString(),usuarios.pais.toString(),usuarios.estado.toString(),usuarios.ciudad.toString(),usuarios.direccion.toString(),usuarios.fecha.toString(),usuarios.imagen.toString()))
               var imagen = usuarios.imagen.toString()

               if (!imagen.startsWith("http://") && !imagen.startsWith("https://")) {
                   imagen = "http://${imagen}"
               }
               findViewById<ImageView>(R.id.verimagen)!!.setImageDrawable(resources.getDrawable(R.drawable.bv))
               if(imagen!="")
                   Picasso.with(this).load(imagen).error(R.drawable.bv).into(findViewById<ImageView>(R.id.verimagen))
               // With duplicate names, credencial and imagenactual end up from the last match,
               // which is the record edit and delete will use.
               credencial = usuarios.credencial
               imagenactual = usuarios.imagen
           }
       }
       // All matches are listed, but the speech text below reads only the first shown item.
       val adaptador = AdaptadorUsuarios(this, registrosfiltrados)
       listView = findViewById<ListView>(R.id.Viewitems)
       listView?.adapter = adaptador
       // Reads the first adapter item with safe calls, so a null item list yields "null" in the
       // text instead of failing.
       texttospeech = "Nombre${adaptador.items?.get(0)?.nombre}...Credencial${adaptador.items?.get(0)?.credencial}...Telefono${adaptador.items?.get(0)?.telefono}...Correo${adaptador.items?.get(0)?.correo}...Pais${adaptador.items?.get(0)?.pais}...Estado${adaptador.items?.get(0)?.estado}...Ciudad${adaptador.items?.get(0)?.ciudad}...Direccion${adaptador.items?.get(0)?.direccion}...Fecha${adaptador.items?.get(0)?.fecha}"
   }

    //ELIMINAR UN USUARIO DE LA LISTA

    private fun EliminarRegistro(){
        // Both values must be set; after a scan imagenactual is null, so this request is skipped
        // without a message.
        if(credencial!=null && imagenactual!=null) {
            linearlayout0?.setBackgroundColor(resources.getColor(R.color.black))
            linearlayout1?.setBackgroundColor(resources.getColor(R.color.black))
            linearlayout2?.setBackgroundColor(resources.getColor(R.color.black))
            // The dialog cannot be cancelled, so the person waits until the server answers or the
            // request fails; both callbacks dismiss it.
            val progreso = ProgressDialog.show(this,"Eliminando Registro...", "Favor de Esperar...",false,false)
            val sharedPref = this.getSharedPreferences("Preferences", MODE_PRIVATE)
            val URLprefer = sharedPref?.getString("url",null)
            val postRequest: StringRequest =
            object : StringRequest(
                 Method.POST,URLprefer,
                { progreso.dismiss()
                    // After deletion the update screen is started, followed by MainActivity, and
                    // this screen closes so its stale list is gone.
                    Toast.makeText(this,"Se Elimino el Registro Seleccionado",Toast.LENGTH_LONG).show()
                    startActivity(Intent(applicationContext, ActualizarUsuarios::class.java))
                    startActivity(Intent(applicationContext, MainActivity::class.java))
                    finish() },
                { progreso.dismiss()
                    Toast.makeText(this,it.toString(),Toast.LENGTH_LONG).show()})
            {
                // The row to delete is identified by credencial; getParams runs when Volley builds
                // the body, so it reads the field values at that moment.
                override fun getParams(): MutableMap<String, String> {
                    val parametros = HashMap<String, String>()
                    parametros["action"] = "delete_row"
                    parametros["HOJA"] = "USUARIOS"
                    parametros["uCREDENCIALACTUAL"] = credencial.toString()
                    // The image is sent for removal only when its value starts with the fixed
                    // prefix shown; any other image value is left out of the request.
                    if(imagenactual!!.toString().startsWith("https://drive.google.com/uc?export=view&id="))
                        parametros["uIMAGENACTUAL"] = imagenactual!!.toString()
                    return parametros
                }
            }
            // Allows up to 40000 ms for the first attempt, much longer than the count check, with
            // Volley's default retries and backoff.
            postRequest.retryPolicy = DefaultRetryPolicy(
                40000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            val requestQueue = Volley.newRequestQueue(this)
            requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
            requestQueue.add(postRequest)
        }
    }
}
