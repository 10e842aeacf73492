/*
 * Loads one history record, chosen by the "inventario" intent extra, from TABLACRUDHistorial into
 * editable fields, and sends the edited values to a server. The user can replace the picture from
 * the gallery or the camera, or fill the inventory code with a barcode scan. All of these results
 * arrive in onActivityResult, and the sepresionoelbotonescanear flag decides whether a result is
 * read as a picture or as a scan. The edit button makes EditarR POST the trimmed fields with
 * Volley to the "url" stored in SharedPreferences, adding the Base64 picture only when userImage
 * was set. On success ActualizarHistorial opens and the activity finishes, and onDestroy then also
 * opens Historial.
 */
package com.ejemplo.bibliotecavisual

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.zxing.integration.android.IntentIntegrator
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Acts as the click listener for its own four buttons, so onClick tells them apart by view
 * identity.
 */
class EditarHistorial : AppCompatActivity(), View.OnClickListener {

    /**
     * These fields hold the form's EditTexts. onCreate binds them, seleccion fills them from the
     * matching record, and EditarR reads them back when it builds the request.
     */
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
    private var NOMBRE: EditText? = null
    private var FECHADEPRESTAMO: EditText? = null
    private var FECHADEVENTA: EditText? = null
    private var DEVOLUCION: EditText? = null

    /**
     * Starts with the bv drawable. Later it shows the record's image loaded by Picasso, or the
     * bitmap the user picked or took.
     */
    private var IMAGEN: ImageView? = null

    /**
     * onClick compares each button by reference against the clicked view.
     */
    private var buttonEditarRegistro: Button? = null
    private var buttonAddImage: ImageButton? = null
    private var buttonAddIDC: ImageButton? = null
    private var buttoncode: Button? = null

    /**
     * Is true only from initScanner until the next onActivityResult, which then treats the result
     * as a scan instead of a picture.
     */
    private var sepresionoelbotonescanear: Boolean? = false
    /**
     * Created in seleccion. Its registros list is the only source used to find the record.
     */
    var crud: TABLACRUDHistorial? = null

    //Arreglo para identificar los registros
    var registros: ArrayList<TablaHistorial>? = null

    //Variables para el manejo de brincos entre activitys
    var inventario: String? = null
    /**
     * Starts as the "imagenactual" extra. seleccion replaces it only with a record image on the
     * Drive prefix, and EditarR always sends it as uIMAGENACTUAL.
     */
    var imagenactual: String? = null

    /**
     * Base64 JPEG of the picked or taken picture. Being non-null is what makes EditarR use the
     * request that also sends uIMAGEN.
     */
    var userImage: String? = null
    /**
     * Scaled copy of the last picked or taken bitmap, at most 1024 pixels on its longer side.
     */
    var rbitmap: Bitmap? = null

    /**
     * Read again inside EditarR, so the server URL is looked up at submit time.
     */
    var prefs: SharedPreferences? = null

    /**
     * The order of steps matters: views are bound and the extras are read before seleccion runs,
     * because seleccion matches on inventario and writes into the bound fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.editar_historial)

        //Encontramos el id con el que identificaremos al boton
        buttoncode = findViewById(R.id.EbtnScanner)

        //Instanciamos las preferencias de usuario
        prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE)

        //Mostrar el icono en el actionbar
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setIcon(R.drawable.bv)
        supportActionBar!!.setTitle("Editar Historial")

        //Asignación de las variables al momento de generar la acción
        var INVENTARIO = findViewById<EditText>(R.id.et_Einventario)
        // Each view is first found into a local of the same name, which hides the field, and is
        // then copied into the field through this.
        this.INVENTARIO = INVENTARIO
        var TITULO = findViewById<EditText>(R.id.et_Etitulo)
         this.TITULO = TITULO
        var AUTOR = findViewById<EditText>(R.id.et_Eautor)
         this.AUTOR = AUTOR
        var LUGAR = findViewById<EditText>(R.id.et_Elugar)
         this.LUGAR = LUGAR
        var CANTIDAD = findViewById<EditText>(R.id.et_Ecantidad)
       this.CANTIDAD = CANTIDAD
        var EDITORIAL = findViewById<EditText>(R.id.et_Eeditorial)
       this.EDITORIAL = EDITORIAL
        var DESCRIPCION = findViewById<EditText>(R.id.et_Edescripcion)
       this.DESCRIPCION = DESCRIPCION
        var EDICION = findViewById<EditText>(R.id.et_Eedicion)
        this.EDICION = EDICION
        var FECHA = findViewById<EditText>(R.id.et_Efecha)
       this.FECHA = FECHA
        var PRECIODEVENTA = findViewById<EditText>(R.id.et_Epdv)
       this.PRECIODEVENTA = PRECIODEVENTA
        var PRECIODECOMPRA = findViewById<EditText>(R.id.et_Epdc)
       this.PRECIODECOMPRA = PRECIODECOMPRA
        var DESCUENTO= findViewById<EditText>(R.id.et_Edescuento)
       this.DESCUENTO = DESCUENTO
        var PROVEEDOR = findViewById<EditText>(R.id.et_Eproveedor)
       this.PROVEEDOR = PROVEEDOR
        var URL= findViewById<EditText>(R.id.et_Eurl)
       this.URL = URL
        //////Variables sobre el préstamo
        var NOMBRE= findViewById<EditText>(R.id.et_ENombre)
       this.NOMBRE = NOMBRE
        var FECHADEPRESTAMO= findViewById<EditText>(R.id.et_Efechap)
       this.FECHADEPRESTAMO = FECHADEPRESTAMO
        var FECHADEVENTA= findViewById<EditText>(R.id.et_Efechav)
       this.FECHADEVENTA = FECHADEVENTA
        var DEVOLUCION= findViewById<EditText>(R.id.et_Edevolucion)
       this.DEVOLUCION = DEVOLUCION

        //Asignación de las variables al momento de generar la acción
        var IMAGEN= findViewById<ImageView>(R.id.iv_Editarphoto)
       this.IMAGEN = IMAGEN

        //Asignación de las variables al momento de generar la acción
        var buttonEditarRegistro = findViewById<Button>(R.id.Ebtn_EditarRegistro)
       this.buttonEditarRegistro = buttonEditarRegistro
        var  buttonAddImage = findViewById<ImageButton>(R.id.Ebtn_image)
         this.buttonAddImage = buttonAddImage
        var buttonAddIDC = findViewById<ImageButton>(R.id.Eboton_camara)
       this.buttonAddIDC = buttonAddIDC

        //Para que la acción detecte el evento clic con cualquiera de las y
        // se ejecute de manera adecuada
        buttoncode?.setOnClickListener(this)
        buttonAddImage?.setOnClickListener(this)
        buttonEditarRegistro?.setOnClickListener(this)
        buttonAddIDC?.setOnClickListener(this)

        //Recepción del dato que el usuario selecciono
        //y que pasamos de una práctica a la otra para relacionarlas.
        inventario = this@EditarHistorial.intent.getStringExtra("inventario")
        imagenactual = this@EditarHistorial.intent.getStringExtra("imagenactual")

        //Mostrado del registro con un evento de selección
        seleccion()
    }

    /*Implementación de metodos para su uso y los permisos de uso de las mismas*/
    private val PICK_IMAGE_REQUEST = 1
    private val PICTURE_FROM_CAMERA = 2
    /**
     * Requested together in solicitudpermisos. Only the camera grant is checked afterwards.
     */
    var permisoCamara: String = Manifest.permission.CAMERA
    var permisoWriteStorage: String = Manifest.permission.WRITE_EXTERNAL_STORAGE
    var permisoReadStorage: String = Manifest.permission.READ_EXTERNAL_STORAGE

    /**
     * Both outcomes of the rationale check call solicitudpermisos, so no explanation is shown
     * before the system prompt.
     */
    fun pedirpermisos() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                permisoCamara
            )
        ) {
            solicitudpermisos()
        } else {
            solicitudpermisos()
        }
    }

    /**
     * Asks for camera, write and read storage in one request. The order in the list fixes that
     * grantResults[0] is the camera permission.
     */
    fun solicitudpermisos() {
        var peticionpermisos: MutableList<String> = mutableListOf()
        peticionpermisos.add(this.permisoCamara)
        peticionpermisos.add(this.permisoWriteStorage)
        peticionpermisos.add(this.permisoReadStorage)
        requestPermissions(
            peticionpermisos.toTypedArray(),
            this.PICTURE_FROM_CAMERA
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are ignored here apart from the super call.
        if (requestCode == PICTURE_FROM_CAMERA) {
            // An empty grantResults, as for an interrupted request, falls through to the refusal
            // toast. Only the camera result is checked before the camera opens.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent()
            } else {
                Toast.makeText(
                    this,
                    "No se ha dado permiso para acceder a la camara y almacenamiento",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Reads every record from TABLACRUDHistorial and scans all of them. Each record whose
     * inventario equals the extra overwrites the fields, so when there are duplicates the last one
     * in title order wins. If the extra is missing, nothing equals null, no record matches and the
     * fields stay empty.
     */
    private fun seleccion() {
        crud = TABLACRUDHistorial(this)

        //Declaramos nuestra lista panoramica con dependencia del crud
        this.registros = crud?.registros
        if (this.registros != null) {
            // Lists with zero or one element are not sorted. Sorting only changes which duplicate
            // is shown last.
            if (this.registros!!.size > 1) {
                //Acomodos por orden
                this.registros!!.sortBy { it.titulo }
            }
        }

        //Reconocimiento y utilización de la variable que utilizaremos realmente.
        for (dato in this.registros!!) {
            //Aqui comparamos cualquier valor string no venga nulo
            //Se pone el simbolo de ? por si es nulo para evitar un crash
            if (dato.inventario!!.equals(inventario?.toString())) {
                //Uso de condicional para solo brincar el campo editable que sea el apropiado
                //basandonos en el dato selecionado por el usuario y usando el .setText
                //para generar una acción diferente a la esperada inicialmente.
                   this.INVENTARIO?.setText(dato.inventario.toString())
                   this.TITULO?.setText(dato.titulo.toString())
                   this.AUTOR?.setText(dato.autor.toString())
                   this.LUGAR?.setText(dato.lugar.toString())
                   this.CANTIDAD?.setText(dato.cantidad.toString())
                   this.EDITORIAL?.setText(dato.editorial.toString())
                   this.DESCRIPCION?.setText(dato.descripcion.toString())
                   this.EDICION?.setText(dato.edicion.toString())
                   this.FECHA?.setText(dato.fecha.toString())
                   this.PRECIODEVENTA?.setText(dato.preciodeventa.toString())
                   this.PRECIODECOMPRA?.setText(dato.preciodecompra.toString())
                   this.DESCUENTO?.setText(dato.descuento.toString())
                   this.PROVEEDOR?.setText(dato.proveedor.toString())
                   this.URL?.setText(dato.url.toString())
                   this.NOMBRE?.setText(dato.nombre.toString())
                   this.FECHADEPRESTAMO?.setText(dato.fechaprestamo.toString())
                   this.FECHADEVENTA?.setText(dato.fechaventa.toString())
                   this.DEVOLUCION?.setText(dato.devolucion.toString())
                   // Resets the picture before any loading, so a record with an empty image shows
                   // bv.
                   this.IMAGEN?.setImageDrawable(resources.getDrawable(R.drawable.bv))

                //Conocimiento de un valor en una parte del código estrictamente deseada
                if (dato.imagen.toString() != "") {
                    Picasso.with(this).load(dato.imagen.toString()).error(R.drawable.bv).into(this.IMAGEN)
                    // Only images that start with this Drive prefix replace imagenactual. Any
                    // other URL leaves the value from the intent.
                    if(dato.imagen.toString().startsWith("https://drive.google.com/uc?export=view&id=")){
                    this.imagenactual = dato.imagen.toString()}
                }

            }
        }

    }

    //Redimensionar la imagen
    fun getResizedBitmap(image: Bitmap, maxSize: Int): Bitmap {
        // Scales the image so its longer side equals maxSize and keeps the aspect ratio. Smaller
        // images are enlarged.
        var width = image.width
        var height = image.height

        // Example: 3000x2000 gives ratio 1.5, so the result is width 1024 and height 1024/1.5 =
        // 682.67, truncated to 682.
        val bitmapRatio = width.toFloat() / height.toFloat()
        // A square image (ratio 1) takes the else branch and becomes maxSize by maxSize. Portrait
        // 2000x3000 becomes 682x1024.
        if (bitmapRatio > 1) {
            width = maxSize
            height = (width / bitmapRatio).toInt()
        } else {
            height = maxSize
            width = (height * bitmapRatio).toInt()
        }
        // The last argument turns on bilinear filtering when scaling.
        return Bitmap.createScaledBitmap(image, width, height, true)
    }

    //Método para pasar valores de bitmap a un string de imagen
    fun getStringImage(bmp: Bitmap): String {
        val baos = ByteArrayOutputStream()
        // Quality 100 is the least JPEG compression, which makes the Base64 text sent in uIMAGEN
        // larger.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val imageBytes = baos.toByteArray()
        // Android's Base64.DEFAULT breaks the encoded text into lines, so the string contains
        // newline characters.
        val encodedImage: String = Base64.encodeToString(imageBytes, Base64.DEFAULT)
        return encodedImage
    }

    /**
     * Shows a dialog the user cannot cancel and copies every field into locals first. The
     * getParams closures below read these copies. The success and error listeners are the only
     * places that dismiss the dialog.
     */
    private fun EditarR() {
        //ProgressDialog es para una ventana de dialogo de androi
        var dialog = ProgressDialog.show(
            this,
            "Cargando...", "Favor de Esperar...",
            false, false
        )

        //Valores de los campos sin espacios al inicio y al final
        var HOJA = "HISTORIAL"
        // The original key from the intent, not the edited field. If the extra was absent it
        // becomes the text "null".
        var uINVENTARIOACTUAL = inventario.toString()
        // trim with it <= ' ' removes leading and trailing spaces and control characters. Inner
        // spaces stay.
        var uINVENTARIO = INVENTARIO!!.text.toString().trim { it <= ' ' }
        var uTITULO = TITULO!!.text.toString().trim { it <= ' ' }
        var uAUTOR = AUTOR!!.text.toString().trim { it <= ' ' }
        var uLUGAR = LUGAR!!.text.toString().trim { it <= ' ' }
        var uCANTIDAD = CANTIDAD!!.text.toString().trim { it <= ' ' }
        var uEDITORIAL = EDITORIAL!!.text.toString().trim { it <= ' ' }
        var uDESCRIPCION = DESCRIPCION!!.text.toString().trim { it <= ' ' }
        var uEDICION = EDICION!!.text.toString().trim { it <= ' ' }
        @SuppressLint("SimpleDateFormat")
        val todaysDate: DateFormat = SimpleDateFormat("dd/MM/yyyy")
        // uFECHA ignores the FECHA field and holds today's date as a leading apostrophe followed
        // by dd/MM/yyyy.
        var uFECHA = "'" + todaysDate.format(Date())
        var uPRECIODEVENTA = PRECIODEVENTA!!.text.toString().trim { it <= ' ' }
        var uPRECIODECOMPRA = PRECIODECOMPRA!!.text.toString().trim { it <= ' ' }
        var uDESCUENTO = DESCUENTO!!.text.toString().trim { it <= ' ' }
        var uPROVEEDOR = PROVEEDOR!!.text.toString().trim { it <= ' ' }
        var uURL = URL!!.text.toString().trim { it <= ' ' }
        var uNOMBRE = NOMBRE!!.text.toString().trim { it <= ' ' }
        // The three loan dates are sent untrimmed with the same leading apostrophe. An empty field
        // is sent as a single apostrophe.
        var uFECHADEPRESTAMO = "'" + FECHADEPRESTAMO?.text
        var uFECHADEVENTA = "'" + FECHADEVENTA?.text
        var uDEVOLUCION = "'" + DEVOLUCION?.text

        // On success the activity finishes after opening ActualizarHistorial. Because it finishes,
        // onDestroy also starts Historial.
        var listener = Response.Listener<String> { response ->
            dialog.dismiss()
            Toast.makeText(
                this,
                "Se Edito el Registro con Titulo " + uTITULO, Toast.LENGTH_LONG
            ).show()
            val i = Intent(applicationContext, ActualizarHistorial::class.java)

            startActivity(i)
            finish()
        }

        // On failure the dialog closes and the form stays open with its values, so the user can
        // submit again.
        var error = Response.ErrorListener { error ->
            dialog.dismiss()
            Toast.makeText(
                this,
                error.toString(), Toast.LENGTH_LONG
            ).show()
        }

        //Volley se utiliza para enviar la edición al servidor
        if (userImage != null) {
            Log.e("null", "values$userImage")
            prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            // The URL comes from whatever was stored under "url". Without a stored value, null is
            // passed to the request.
            val url = prefs?.getString("url", null)
            var stringRequest = object : StringRequest(Request.Method.POST, url, listener, error) {
                // Volley calls this when it builds the form body. The values come from the locals
                // captured above and from the current userImage and imagenactual.
                override fun getParams(): Map<String, String> {
                    var params: MutableMap<String, String> = HashMap()
                    params.put("action", "edit_historial")
                    params.put("HOJA", HOJA)
                    params.put("uINVENTARIOACTUAL", uINVENTARIOACTUAL)
                    params.put("uINVENTARIO", uINVENTARIO)
                    params.put("uTITULO", uTITULO)
                    params.put("uAUTOR", uAUTOR)
                    params.put("uLUGAR", uLUGAR)
                    params.put("uCANTIDAD", uCANTIDAD)
                    params.put("uEDITORIAL", uEDITORIAL)
                    params.put("uDESCRIPCION", uDESCRIPCION)
                    params.put("uEDICION", uEDICION)
                    params.put("uFECHA", uFECHA)
                    params.put("uPRECIODEVENTA", uPRECIODEVENTA)
                    params.put("uPRECIODECOMPRA", uPRECIODECOMPRA)
                    params.put("uDESCUENTO",uDESCUENTO)
                    params.put("uPROVEEDOR",uPROVEEDOR)
                    params.put("uURL", uURL)
                    params.put("uIMAGEN", userImage!!)
                    // imagenactual is dereferenced with !!, so it must have come from the intent
                    // extra or from seleccion.
                    params.put("uIMAGENACTUAL", imagenactual!!.toString())
                    params.put("uNOMBRE", uNOMBRE)
                    params.put("uFECHADEPRESTAMO", uFECHADEPRESTAMO)
                    params.put("uFECHADEVENTA", uFECHADEVENTA)
                    params.put("uDEVOLUCION", uDEVOLUCION)

                    return params
                }
            }
            // Each attempt may take up to 40000 ms. The retry count and backoff multiplier are
            // Volley's defaults.
            stringRequest.setRetryPolicy(
                DefaultRetryPolicy(
                    40000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )

            // A new queue is created for every submit, and stopped once its request is done.
            val requestQueue: RequestQueue = Volley.newRequestQueue(this)
            requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
            requestQueue.add(stringRequest)
        }
        else
        {prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            val url = prefs?.getString("url", null)
            var stringRequest = object : StringRequest(Request.Method.POST, url, listener, error) {
                override fun getParams(): Map<String, String> {
                    var params: MutableMap<String, String> = HashMap()
                    params.put("action", "edit_historial")
                    params.put("HOJA", HOJA)
                    params.put("uINVENTARIOACTUAL", uINVENTARIOACTUAL)
                    params.put("uINVENTARIO", uINVENTARIO)
                    params.put("uTITULO", uTITULO)
                    params.put("uAUTOR", uAUTOR)
                    params.put("uLUGAR", uLUGAR)
                    params.put("uCANTIDAD", uCANTIDAD)
                    params.put("uEDITORIAL", uEDITORIAL)
                    params.put("uDESCRIPCION", uDESCRIPCION)
                    params.put("uEDICION", uEDICION)
                    params.put("uFECHA", uFECHA)
                    params.put("uPRECIODEVENTA", uPRECIODEVENTA)
                    params.put("uPRECIODECOMPRA", uPRECIODECOMPRA)
                    params.put("uDESCUENTO",uDESCUENTO)
                    params.put("uPROVEEDOR",uPROVEEDOR)
                    params.put("uURL", uURL)
                    params.put("uIMAGENACTUAL", imagenactual!!.toString())
                    params.put("uNOMBRE", uNOMBRE)
                    params.put("uFECHADEPRESTAMO", uFECHADEPRESTAMO.toString())
                    params.put("uFECHADEVENTA", uFECHADEVENTA.toString())
                    params.put("uDEVOLUCION", uDEVOLUCION.toString())

                    return params
                }
            }
            stringRequest.setRetryPolicy(
                DefaultRetryPolicy(
                    40000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )

            val requestQueue: RequestQueue = Volley.newRequestQueue(this)
            // Same pattern as above: the queue stops itself once its single request has finished.
            requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
            requestQueue.add(stringRequest)
        }
    }

    // Select Image method
    private fun showFileChooser() {
        // Opens a chooser over apps that return any image type. The Uri comes back to
        // onActivityResult under PICK_IMAGE_REQUEST.
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
            Intent.createChooser(intent, "Seleccionar Imagen"),
            PICK_IMAGE_REQUEST
        )
    }

    //Devolución de llamada disparada al elegir una imagen o despues del escaneo del codigo
    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result is parsed as a scan on every call. It is only used when the scan flag is
        // true.
        super.onActivityResult(requestCode, resultCode, data)
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        // With the flag false, the gallery and camera branches are chosen by request code and
        // RESULT_OK.
        if (sepresionoelbotonescanear == false) {
            if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.data != null) {
                val filePath = data.data
                try {
                    // Decodes the full-size image before resizing. A read error shows the
                    // exception text and keeps the previous picture and userImage.
                    val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, filePath)
                    // After this, userImage and the preview always come from the same resized
                    // bitmap.
                    rbitmap = getResizedBitmap(bitmap!!, 1024)

                    userImage = getStringImage(rbitmap!!)
                    //Setting image to ImageView
                    IMAGEN!!.setImageBitmap(rbitmap)
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
            if (requestCode == PICTURE_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
                // Without an output Uri, the camera app returns only a small bitmap under the
                // "data" extra. Resizing to 1024 therefore enlarges it.
                val extras = data!!.extras
                val photo = extras!!["data"] as Bitmap
                rbitmap = getResizedBitmap(photo, 1024)

                userImage = getStringImage(rbitmap!!)
                IMAGEN!!.setImageBitmap(rbitmap)
            }
        }
        // A null result means the request code was not the scanner's, and nothing is changed.
        if (sepresionoelbotonescanear == true) {
            if (result != null) {
                // Null contents means the scan was cancelled. The inventory field is left as it
                // was.
                if (result.contents == null) {
                    Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show()
                } else {
                    val toast = Toast.makeText(
                        this,
                        "El valor escaneado es: " + result!!.contents,
                        Toast.LENGTH_LONG
                    )
                    toast.show()
                    // Only the inventory field changes. uINVENTARIOACTUAL still carries the
                    // original key, so the record can be saved under the scanned code.
                    INVENTARIO?.setText(result!!.contents.toString())
                }
            }
            sepresionoelbotonescanear = false
        }
        // Cleared on every result, so the next result is read as a picture unless initScanner runs
        // again.
        sepresionoelbotonescanear = false
    }

    //Aquí asignamos las funciones de cada botón
    override fun onClick(v: View){
        // Each clicked view matches at most one of these buttons.
        if (v === buttonEditarRegistro) {
            // Submits whatever the fields hold at this moment, including a scanned code or a new
            // picture.
            EditarR()

        }
        if (v === buttonAddImage) {
            showFileChooser()
        }
        if (v === buttonAddIDC) {
            pedirpermisos()
        }
        if (v === buttoncode) {
            initScanner()

        }

    }

    /**
     * Launches the scanner for all barcode formats with the torch and beep on. The result arrives
     * later in onActivityResult.
     */
    private fun initScanner() {
        IntentIntegrator(this).apply {
            setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
            setPrompt("Escaneando")
            setTorchEnabled(true)
            setBeepEnabled(true)
            initiateScan()
        }
        // This is set right after the launch, before the result can be delivered on the main
        // thread, so the flag is already true when the scan returns.
        sepresionoelbotonescanear = true

    }

    //Evento de clic al boton para obtener una imagen apartir de un bitmap
    private fun dispatchTakePictureIntent() {
        // Reached only after the camera permission has been granted in onRequestPermissionsResult.
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app can handle the capture intent, nothing happens and no message is shown.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(takePictureIntent, PICTURE_FROM_CAMERA)
        }
    }

    //Al destruirse la actividad se abre el historial
    override fun onDestroy() {
        // Runs on every destroy but a configuration change, including after finish() in the
        // success listener, where Historial is reopened.
        val i = Intent(applicationContext, Historial::class.java)//El primer parámetro es el contexto actual, el segundo el nombre de la nueva activity
        // Passes the current text of the inventory field, which may have been edited or scanned,
        // not the original extra.
        i.putExtra("inventario", INVENTARIO?.text.toString())
        if (!isChangingConfigurations) startActivity(i)
        super.onDestroy()

    }

}
