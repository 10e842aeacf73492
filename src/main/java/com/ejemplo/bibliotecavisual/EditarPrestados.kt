/*
 * Edits one borrowed-item record. It loads the record whose inventory key came in the launching
 * intent from TABLACRUDPrestados into the form. The user can replace the record's picture from the
 * gallery or the camera, or fill the inventory field by scanning a barcode, and the edit posts
 * every field to the URL stored under "url" in the "Preferences" shared preferences. The scan and
 * both image requests all return through onActivityResult, where the sepresionoelbotonescanear
 * flag, set by initScanner, tells a scan apart from an image result. A picked or captured image is
 * scaled so its longer side is 1024 pixels and kept as Base64 JPEG in userImage, whose presence
 * decides whether EditarR sends uIMAGEN.
 */
package com.ejemplo.bibliotecavisual

import android.Manifest
import android.annotation.SuppressLint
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
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.zxing.integration.android.IntentIntegrator
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Handles its four buttons itself through View.OnClickListener. Every view field stays null until
 * onCreate binds it, and later methods dereference most of them with !! or ?., so nothing here may
 * run before onCreate.
 */
class EditarPrestados : AppCompatActivity(), View.OnClickListener{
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
    private var NOMBRE: EditText? = null
    private var FECHADEPRESTAMO: EditText? = null
    private  var  buttoncode: Button? = null
    /**
     * Request codes: 1 tags the gallery chooser, and 2 tags both the camera capture and the
     * permission request, so onRequestPermissionsResult and onActivityResult each test 2 in their
     * own callback.
     */
    private val PICK_IMAGE_REQUEST = 1
    private val PICTURE_FROM_CAMERA = 2
    /**
     * The last scaled image shown in IMAGEN, set by both the gallery result and the camera result.
     */
    var rbitmap: Bitmap? = null
    /**
     * Base64 JPEG of a newly chosen image, null until the user picks or captures one. EditarR
     * sends uIMAGEN only when this is non-null, and the request reads it when it builds its
     * parameters, not when EditarR runs.
     */
    var userImage:String? = null
    /**
     * Existing image reference, first taken from the "imagenactual" extra. seleccion replaces it
     * when the record's image starts with a fixed Drive link prefix, and both request branches
     * send it as uIMAGENACTUAL.
     */
    var imagenactual:String? = null
    var registros: ArrayList<TablaPrestados>? = null
    var crud: TABLACRUDPrestados? = null
    private var buttonEditarRegistro: Button? = null
    private var buttonAddImage: ImageButton? = null
    private var buttonAddIDC: ImageButton? = null
    /**
     * True only between initScanner and the next onActivityResult, telling that callback the
     * result belongs to the barcode scanner rather than to an image request.
     */
    private  var sepresionoelbotonescanear: kotlin.Boolean? = false
    /**
     * Inventory key of the record being edited, from the launching intent. It selects the record
     * in seleccion and is sent as uINVENTARIOACTUAL beside the editable uINVENTARIO, so the two
     * values can differ.
     */
    var inventario: kotlin.String? = null
    var prefs: SharedPreferences? = null

    //Permisos de Camara
    var permisoCamara = Manifest.permission.CAMERA
    var permisoWriteStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE //para guardar imagen
    var permisoReadStorage = Manifest.permission.READ_EXTERNAL_STORAGE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.editar_prestados)
        buttoncode = findViewById(R.id.EbtnScanner)
        prefs = this.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        supportActionBar!!.setDisplayShowHomeEnabled(true);
        supportActionBar!!.setIcon(R.drawable.bv);
        supportActionBar!!.setTitle("Editar Prestamo");
        INVENTARIO = findViewById(R.id.et_Einventario)
        TITULO = findViewById(R.id.et_Etitulo)
        AUTOR = findViewById(R.id.et_Eautor)
        LUGAR = findViewById(R.id.et_Elugar)
        CANTIDAD = findViewById(R.id.et_Ecantidad)
        EDITORIAL = findViewById(R.id.et_Eeditorial)
        DESCRIPCION = findViewById(R.id.et_Edescripcion)
        EDICION = findViewById(R.id.et_Eedicion)
        FECHA  = findViewById(R.id.et_Efecha)
        PRECIODEVENTA = findViewById(R.id.et_Epdv)
        PRECIODECOMPRA  = findViewById(R.id.et_Epdc)
        DESCUENTO  = findViewById(R.id.et_Edescuento)
        PROVEEDOR  = findViewById(R.id.et_Eproveedor)
        URL  = findViewById(R.id.et_Eurl)
        NOMBRE  = findViewById(R.id.et_ENombre)
        FECHADEPRESTAMO  = findViewById(R.id.et_Efechap)
        IMAGEN = findViewById(R.id.iv_Editarphoto)
        buttonEditarRegistro = findViewById(R.id.Ebtn_EditarRegistro)
        buttonAddImage = findViewById(R.id.Ebtn_image)
        buttonAddIDC= findViewById(R.id.Eboton_camara)

        buttoncode?.setOnClickListener(this);
        buttonAddImage?.setOnClickListener(this);
        buttonEditarRegistro?.setOnClickListener(this)
        buttonAddIDC?.setOnClickListener(this);


        // Both extras must be read before seleccion, which matches records against inventario and
        // may overwrite imagenactual.
        inventario = intent.getStringExtra("inventario")
        imagenactual = intent.getStringExtra("imagenactual")
        seleccion()
    }

    /**
     * Reached from the camera button. Either branch asks for the permissions, and the camera opens
     * only after the user answers, in onRequestPermissionsResult.
     */
    fun pedirpermisos() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permisoCamara)) {
            solicitudpermisos()
        } else {
            solicitudpermisos()
        }
    }

    @SuppressLint("NewApi")
    fun solicitudpermisos() {
        // Camera, write storage and read storage are requested together under code 2, so the
        // answer comes back to onRequestPermissionsResult with that code.
        requestPermissions(arrayOf(permisoCamara,permisoWriteStorage,permisoReadStorage), PICTURE_FROM_CAMERA)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PICTURE_FROM_CAMERA) {
            // Only the first entry decides, and it is the camera permission because it is first in
            // the request array; the storage answers are ignored. An empty array, as Android
            // returns when the request is interrupted, counts as a denial.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent()
            } else {
                Toast.makeText(this, "No se ha dado permiso para acceder a la camara y almacenamiento", Toast.LENGTH_LONG).show()
            }
        }
    }


    /**
     * Fills the form from the local table. Every record whose inventario equals the intent key is
     * written into the fields, so with duplicate keys the last one after sorting by titulo is what
     * stays shown. With no match the fields keep what the layout gave them.
     */
    private fun seleccion() {
        crud = TABLACRUDPrestados(this@EditarPrestados)
        registros = crud!!.registros
        if (registros != null) {
            if (registros!!.size > 1) {
                registros!!.sortBy { it.titulo }
            }
        }
        for (item in registros!!) {
            if (item.inventario!! == inventario?.toString()) {
                INVENTARIO?.setText(item.inventario.toString())
                TITULO?.setText(item.titulo.toString())
                AUTOR?.setText(item.autor.toString())
                LUGAR?.setText(item.lugar.toString())
                CANTIDAD?.setText(item.cantidad.toString())
                EDITORIAL?.setText(item.editorial.toString())
                DESCRIPCION?.setText(item.descripcion.toString())
                EDICION?.setText(item.edicion.toString())
                FECHA?.setText(item.fecha.toString())
                PRECIODEVENTA?.setText(item.preciodeventa.toString())
                PRECIODECOMPRA?.setText(item.preciodecompra.toString())
                DESCUENTO?.setText(item.descuento.toString())
                PROVEEDOR?.setText(item.proveedor.toString())
                URL?.setText(item.url.toString())
                NOMBRE?.setText(item.nombre.toString())
                FECHADEPRESTAMO?.setText(item.fechaprestamo.toString())
                // The placeholder is set first so it remains when the record has no image. Picasso
                // then replaces it asynchronously and falls back to the same drawable if loading
                // fails.
                IMAGEN?.setImageDrawable(resources.getDrawable(R.drawable.bv))
                // imagenactual takes the record's image only when it begins with the fixed Drive
                // prefix. Any other non-empty image is displayed, but the value from the intent is
                // kept.
                if(item.imagen.toString()!=""){Picasso.with(this).load(item.imagen.toString()).error(R.drawable.bv).into(IMAGEN);if (item.imagen.toString().startsWith("https://drive.google.com/uc?export=view&id=")){imagenactual=item.imagen.toString()}}
            }
        }
    }

    /**
     * Scales so the longer side becomes maxSize and keeps the aspect ratio, enlarging small images
     * too. For example, 2000x1000 has ratio 2.0 and becomes 1024x512, 800x1600 has ratio 0.5 and
     * becomes 512x1024, and a square takes the else branch and becomes 1024x1024. The computed
     * side is truncated by toInt.
     */
    fun getResizedBitmap(image: Bitmap, maxSize: Int): Bitmap? {
        var width = image.width
        var height = image.height
        val bitmapRatio = width.toFloat() / height.toFloat()
        if (bitmapRatio > 1) {
            width = maxSize
            height = (width / bitmapRatio).toInt()
        } else {
            height = maxSize
            width = (height * bitmapRatio).toInt()
        }
        return Bitmap.createScaledBitmap(image, width, height, true)
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 and then as Base64. Base64.DEFAULT inserts line
     * breaks into the text, which is sent unchanged as uIMAGEN.
     */
    fun getStringImage(bmp: Bitmap): String {
        val baos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val imageBytes = baos.toByteArray()
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

    /**
     * Builds and posts the edit request. The form values are captured here, at click time, into
     * locals that getParams reads later. The progress dialog cannot be cancelled and is dismissed
     * only by one of the two listeners.
     */
    private fun EditarR() {
        val context = this
        val loading = ProgressDialog.show(context, "Cargando...", "Favor de Esperar...", false, false)
        val HOJA = "PRESTADOS"
        val uINVENTARIOACTUAL = inventario.toString()
        // trim with it <= ' ' strips spaces and every control character from both ends, not only
        // ordinary whitespace.
        val uINVENTARIO = INVENTARIO!!.text.toString().trim { it <= ' ' }
        val uTITULO = TITULO!!.text.toString().trim { it <= ' ' }
        val uAUTOR = AUTOR!!.text.toString().trim { it <= ' ' }
        val uLUGAR = LUGAR!!.text.toString().trim { it <= ' ' }
        val uCANTIDAD = CANTIDAD!!.text.toString().trim { it <= ' ' }
        val uEDITORIAL = EDITORIAL!!.text.toString().trim { it <= ' ' }
        val uDESCRIPCION = DESCRIPCION!!.text.toString().trim { it <= ' ' }
        val uEDICION = EDICION!!.text.toString().trim { it <= ' ' }
        // uFECHA is not read from the FECHA field. It is always the device's current date as
        // dd/MM/yyyy, with a leading apostrophe sent as part of the value.
        var uFECHA = SimpleDateFormat("dd/MM/yyyy").format(Date())
        uFECHA= "'$uFECHA"
        val uPRECIODEVENTA = PRECIODEVENTA!!.text.toString().trim { it <= ' ' }
        val uPRECIODECOMPRA = PRECIODECOMPRA!!.text.toString().trim { it <= ' ' }
        val uDESCUENTO = DESCUENTO!!.text.toString().trim { it <= ' ' }
        val uPROVEEDOR = PROVEEDOR!!.text.toString().trim { it <= ' ' }
        val uURL = URL!!.text.toString().trim { it <= ' ' }
        val uNOMBRE = NOMBRE!!.text.toString().trim { it <= ' ' }
        val uFECHADEPRESTAMO = FECHADEPRESTAMO!!.text.toString().trim { it <= ' ' }
        // The two branches differ only in whether uIMAGEN is sent. Without a new image, the
        // request carries just uIMAGENACTUAL.
        if (userImage != null) {
            Log.e("null", "values" + userImage)
            prefs = this.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            // The endpoint is whatever was stored under "url", and it is read again on each edit.
            val url = prefs?.getString("url", null)
            val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, url,
                Response.Listener { response ->
                    loading.dismiss()
                    Toast.makeText(this@EditarPrestados, "Se Edito el Registro con Titulo " + uTITULO, Toast.LENGTH_LONG).show()
                    // Success opens ActualizarPrestados before finishing. The response body is not
                    // inspected, so any successful HTTP response counts as an edit.
                    startActivity(Intent(applicationContext, ActualizarPrestados::class.java))
                    finish()
                },
                Response.ErrorListener { error ->
                    loading.dismiss()
                    // On failure the dialog closes and the activity stays open with the form
                    // intact, so the user can press the button again.
                    Toast.makeText(this@EditarPrestados, error.toString(), Toast.LENGTH_LONG).show()
                }) {
                override fun getParams(): Map<String, String> {
                    val parametros: MutableMap<String, String> = HashMap()
                    parametros["action"] = "edit_prestados"
                    parametros["HOJA"] = HOJA
                    parametros["uINVENTARIOACTUAL"] = uINVENTARIOACTUAL
                    parametros["uINVENTARIO"] = uINVENTARIO
                    parametros["uTITULO"] = uTITULO
                    parametros["uAUTOR"] = uAUTOR
                    parametros["uLUGAR"] = uLUGAR
                    parametros["uCANTIDAD"] = uCANTIDAD
                    parametros["uEDITORIAL"] = uEDITORIAL
                    parametros["uDESCRIPCION"] = uDESCRIPCION
                    parametros["uEDICION"] = uEDICION
                    parametros["uFECHA"] = uFECHA
                    parametros["uPRECIODEVENTA"] = uPRECIODEVENTA
                    parametros["uPRECIODECOMPRA"] = uPRECIODECOMPRA
                    parametros["uDESCUENTO"] = uDESCUENTO
                    parametros["uPROVEEDOR"] = uPROVEEDOR
                    parametros["uURL"] = uURL
                    parametros["uIMAGEN"] = userImage!!
                    parametros["uIMAGENACTUAL"] = imagenactual!!.toString()
                    parametros["uNOMBRE"] = uNOMBRE
                    parametros["uFECHADEPRESTAMO"] = uFECHADEPRESTAMO
                    return parametros
                }
            }
            // Sets a 40000 ms timeout per attempt, with Volley's default retry count and backoff
            // multiplier, so a slow upload may be sent more than once.
            stringRequest.retryPolicy = DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            val requestQueue = Volley.newRequestQueue(context)
            // Each edit creates its own queue and stops it once its single request finishes,
            // whether that request succeeded or failed.
            requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
            requestQueue.add(stringRequest)
        } else {
            prefs = this.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            val url = prefs?.getString("url", null)
            val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, url,
                Response.Listener { response ->
                    loading.dismiss()
                    Toast.makeText(this@EditarPrestados, "Se Edito el Registro con Titulo " + uTITULO, Toast.LENGTH_LONG).show()
                    startActivity(Intent(applicationContext, ActualizarPrestados::class.java))
                    finish()
                },
                Response.ErrorListener { error ->
                    loading.dismiss()
                    Toast.makeText(this@EditarPrestados, error.toString(), Toast.LENGTH_LONG).show()
                }) {
                override fun getParams(): Map<String, String> {
                    val parametros: MutableMap<String, String> = HashMap()
                    parametros["action"] = "edit_prestados"
                    parametros["HOJA"] = HOJA
                    parametros["uINVENTARIOACTUAL"] = uINVENTARIOACTUAL
                    parametros["uINVENTARIO"] = uINVENTARIO
                    parametros["uTITULO"] = uTITULO
                    parametros["uAUTOR"] = uAUTOR
                    parametros["uLUGAR"] = uLUGAR
                    parametros["uCANTIDAD"] = uCANTIDAD
                    parametros["uEDITORIAL"] = uEDITORIAL
                    parametros["uDESCRIPCION"] = uDESCRIPCION
                    parametros["uEDICION"] = uEDICION
                    parametros["uFECHA"] = uFECHA
                    parametros["uPRECIODEVENTA"] = uPRECIODEVENTA
                    parametros["uPRECIODECOMPRA"] = uPRECIODECOMPRA
                    parametros["uDESCUENTO"] = uDESCUENTO
                    parametros["uPROVEEDOR"] = uPROVEEDOR
                    parametros["uURL"] = uURL
                    parametros["uIMAGENACTUAL"] = imagenactual!!.toString()
                    parametros["uNOMBRE"] = uNOMBRE
                    parametros["uFECHADEPRESTAMO"] = uFECHADEPRESTAMO.toString()
                    return parametros
                }
            }
            stringRequest.retryPolicy = DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            val requestQueue = Volley.newRequestQueue(context)
            requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
            requestQueue.add(stringRequest)
        }
    }

    /**
     * The chosen image returns to onActivityResult under PICK_IMAGE_REQUEST.
     */
    private fun showFileChooser() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Seleccionar Imagen"), PICK_IMAGE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Parsed for every result, but used only when the scan flag is set.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (sepresionoelbotonescanear == false) {
            // A gallery pick needs RESULT_OK and a content URI. A cancelled chooser leaves
            // userImage and the shown picture unchanged.
            if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.data != null) {
                val filePath = data.data
                try {
                    // Loads the full bitmap from the content URI before scaling it. An IOException
                    // is shown as a toast and leaves the previous image in place.
                    val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, filePath)
                    val rbitmap = getResizedBitmap(bitmap, 1024)
                    this.rbitmap = rbitmap
                    userImage = getStringImage(rbitmap!!)
                    IMAGEN!!.setImageBitmap(this.rbitmap)
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
            if (requestCode == PICTURE_FROM_CAMERA && resultCode == RESULT_OK) {
                val extras = data!!.extras
                // ACTION_IMAGE_CAPTURE without an output location returns only a small thumbnail
                // in the "data" extra, which getResizedBitmap then enlarges to 1024 pixels on its
                // longer side.
                val imageBitmap = extras!!["data"] as Bitmap?
                val rbitmap = getResizedBitmap(imageBitmap!!, 1024)
                this.rbitmap = rbitmap
                userImage = getStringImage(this.rbitmap!!)
                IMAGEN!!.setImageBitmap(this.rbitmap)
            }
        }
        if (sepresionoelbotonescanear == true) {
            if (result != null) {
                // Null contents means the scan was backed out. Otherwise the scanned text replaces
                // the inventory field, which EditarR then sends as uINVENTARIO and onDestroy
                // passes on.
                if (result.contents == null) {
                    Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "El valor escaneado es: " + result.contents, Toast.LENGTH_LONG).show()
                    INVENTARIO?.setText(result.contents.toString())
                }
            }
            sepresionoelbotonescanear = false
        }
        // Reset in every case, so the next result is treated as an image result unless initScanner
        // runs again.
        sepresionoelbotonescanear = false
    }


    /**
     * Compares by identity with the stored button references. The checks are separate ifs rather
     * than else-if, but a given view matches at most one of them.
     */
    override fun onClick(v: View) {
        if (v === buttonEditarRegistro) {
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

    private fun initScanner() {
        //metodo para iniciar el scanner
        //CONFIGURAR EL SCANNER
        val intentIntegrator = IntentIntegrator(this)
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES) //configurar el tipo de formato a scanear
        intentIntegrator.setPrompt("Escaneando") //texto a mostrar
        intentIntegrator.setTorchEnabled(true) //encender la linterna
        intentIntegrator.setBeepEnabled(true) //sonido cuando se escanea la imagen
        intentIntegrator.initiateScan() //iniciar el scanner

        // The flag is set after initiateScan returns, and that still comes before the result,
        // because onActivityResult runs only later on the main thread.
        sepresionoelbotonescanear = true
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // When no camera app can handle the intent, nothing happens and no message is shown.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(takePictureIntent, PICTURE_FROM_CAMERA)
        }
    }

    /**
     * This runs on every destruction but a configuration change, including the finish() after a
     * successful edit, and opens Prestados with whatever the inventory field holds then.
     */
    override fun onDestroy() {
        val intent = Intent(applicationContext, Prestados::class.java)
        // Passes the inventory field's current text, which may be a scanned or typed value rather
        // than the key this activity opened with.
        intent.putExtra("inventario", INVENTARIO?.text.toString())
        if (!isChangingConfigurations) startActivity(intent)
        super.onDestroy()
    }

}
