/*
 * Loads one stock record, picked by the "inventario" extra, into an edit form and posts the edited
 * fields to the address saved under "url" in the "Preferences" shared preferences. onCreate binds
 * the views and calls seleccion to fill them. onClick sends each button to saving, the gallery,
 * the camera permission request or the barcode scanner. Gallery, camera and scanner results all
 * come back through onActivityResult, where the flag sepresionoelbotonescanear decides whether a
 * result is read as a scan or as a picture. A chosen picture is scaled and stored as Base64 in
 * userImage, and EditarR sends it only when userImage is set.
 */
package com.ejemplo.bibliotecavisual

import android.Manifest
import android.app.ProgressDialog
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
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.zxing.integration.android.IntentIntegrator
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class EditarExistencia : AppCompatActivity(), View.OnClickListener {
    /**
     * True only between initScanner and the next onActivityResult. While it is true, that result
     * is read as a barcode scan and the image request codes are ignored.
     */
    private var sepresionoelbotonescanear = false
    var crud: TABLACRUDExistencia? = null
    /**
     * Holds every record read from TABLACRUDExistencia. seleccion searches it for the records
     * whose inventario matches the extra.
     */
    var registros: ArrayList<TablaExistencia>? = null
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
    private var buttonAddImage: ImageButton? = null
    private var buttonEditarRegistro: Button? = null
    /**
     * Request code for the gallery chooser. It must differ from PICTURE_FROM_CAMERA so
     * onActivityResult can tell the two results apart.
     */
    private val PICK_IMAGE_REQUEST = 1
    var rbitmap: Bitmap? = null
    /**
     * Base64 JPEG of the newly picked or captured picture. It stays null until one is chosen, and
     * EditarR adds the uIMAGEN parameter only when it is not null.
     */
    var userImage: String? = null
    /**
     * Inventory value received in the "inventario" extra. seleccion uses it to pick the record,
     * and EditarR sends it as uINVENTARIOACTUAL, so the request names the record as it was when
     * the screen opened, even if the INVENTARIO field was later edited or scanned.
     */
    var inventario: String? = null
    var prefs: SharedPreferences? = null
    private var buttonAddIDC: ImageButton? = null
    /**
     * Used both as the permission request code and as the camera capture request code.
     * onRequestPermissionsResult and onActivityResult each match against it.
     */
    private val PICTURE_FROM_CAMERA = 2
    /**
     * Image text stored with the matched record, sent unchanged as uIMAGENACTUAL. EditarR reads it
     * with !!, so seleccion must have matched a record before a save.
     */
    private var IDIMAGENACTUAL: String? = null
    var permisoCamara = Manifest.permission.CAMERA
    var permisoWriteStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE
    var permisoReadStorage = Manifest.permission.READ_EXTERNAL_STORAGE
    private var buttoncode: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //esta intancia se encarga de hacer la comunicacion con el xml
        setContentView(R.layout.editar_existencia)
        buttoncode = findViewById(R.id.EbtnScanner)
        prefs = getSharedPreferences("Preferences", MODE_PRIVATE)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setIcon(R.drawable.bv)
        supportActionBar!!.setTitle("Editar Existencia")
        INVENTARIO = findViewById(R.id.et_Einventario)
        TITULO = findViewById(R.id.et_Etitulo)
        AUTOR = findViewById(R.id.et_Eautor)
        LUGAR = findViewById(R.id.et_Elugar)
        CANTIDAD = findViewById(R.id.et_Ecantidad)
        EDITORIAL = findViewById(R.id.et_Eeditorial)
        DESCRIPCION = findViewById(R.id.et_Edescripcion)
        EDICION = findViewById(R.id.et_Eedicion)
        FECHA = findViewById(R.id.et_Efecha)
        PRECIODEVENTA = findViewById(R.id.et_Epdv)
        PRECIODECOMPRA = findViewById(R.id.et_Epdc)
        DESCUENTO = findViewById(R.id.et_Edescuento)
        PROVEEDOR = findViewById(R.id.et_Eproveedor)
        URL = findViewById(R.id.et_Eurl)
        IMAGEN = findViewById(R.id.iv_Editarphoto)
        buttonEditarRegistro = findViewById(R.id.Ebtn_EditarRegistro)
        buttonAddImage = findViewById(R.id.Ebtn_image)
        buttonAddIDC = findViewById(R.id.Eboton_camara)
        // All four buttons share this activity as their listener, and onClick tells them apart by
        // reference.
        buttoncode?.setOnClickListener(this)
        buttonAddImage?.setOnClickListener(this)
        buttonEditarRegistro?.setOnClickListener(this)
        buttonAddIDC?.setOnClickListener(this)
        // Must be read before seleccion runs, because seleccion compares each record against it.
        this.inventario = intent.getStringExtra("inventario")
        seleccion()
    }

    /**
     * Starts the camera flow by asking for the camera and storage permissions. The answer arrives
     * in onRequestPermissionsResult under PICTURE_FROM_CAMERA.
     */
    fun pedirpermisos() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permisoCamara)) {
            solicitudpermisos()
        } else {
            solicitudpermisos()
        }
    }

    fun solicitudpermisos() {
        requestPermissions(arrayOf<String>(permisoCamara, permisoWriteStorage, permisoReadStorage), PICTURE_FROM_CAMERA)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PICTURE_FROM_CAMERA) {
            // The capture starts when the first entry, the camera permission, is granted. The
            // storage entries do not affect this choice.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent()
            } else {
                Toast.makeText(this@EditarExistencia, "No se ha dado permiso para acceder a la camara y almacenamiento", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun seleccion() {
        // Reads all records on each call. When the list holds two or more, it is sorted by titulo
        // in place.
        crud = TABLACRUDExistencia(this)
        registros = crud!!.registros
        registros?.let{
            if(it.size>1){
                it.sortBy(){ it.titulo }
            }
        }
        // Each record whose inventario equals the extra overwrites the whole form, so with
        // duplicate inventory values the last one in title order is shown. When none match, the
        // form stays empty and IDIMAGENACTUAL stays null. Every record must have a non-null
        // inventario, since it is read with !!.
        for (existencia in registros!!) {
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
                IDIMAGENACTUAL = existencia.imagen.toString()
                URL?.setText(existencia.url.toString())
                // The placeholder is set first, so it remains when the stored image text is empty.
                // Otherwise Picasso loads the stored image asynchronously and falls back to the
                // same placeholder if loading fails.
                IMAGEN?.setImageDrawable(resources.getDrawable(R.drawable.bv))
                if (existencia.imagen.toString() != "") {
                    Picasso.with(this)
                            .load(existencia.imagen.toString())
                            .error(R.drawable.bv)
                            .into(IMAGEN)
                    if(existencia.imagen.toString().startsWith("https://drive.google.com/uc?export=view&id=")){
                        IDIMAGENACTUAL =  existencia.imagen.toString()
                    }
                }
            }
        }
    }

    /**
     * Scales the image so its longer side becomes maxSize, keeping the aspect ratio. For 2048x1536
     * the ratio is about 1.33, giving 1024x768. For 1500x3000 the ratio is 0.5, giving 512x1024. A
     * square image takes the else branch and comes out maxSize by maxSize, so smaller images are
     * enlarged.
     */
    fun getResizedBitmap(image: Bitmap, maxSize: Int): Bitmap {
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
     * Compresses at JPEG quality 100 and encodes with Base64.DEFAULT, which splits the output into
     * lines. The result is what EditarR sends as uIMAGEN.
     */
    fun getStringImage(bmp: Bitmap): String? {
        val baos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val imageBytes = baos.toByteArray()
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

    private fun EditarR() {
        // The user cannot cancel the dialog. Only the success or error listener of the request
        // below dismisses it.
        val loading = ProgressDialog.show(this, "Cargando...", "Favor de Esperar...", false, false)
        // Each field is trimmed of leading and trailing characters whose code is at or below the
        // space, which covers spaces, tabs and line breaks.
        val uINVENTARIO = INVENTARIO!!.text.toString().trim { it <= ' ' }
        val uTITULO = TITULO!!.text.toString().trim { it <= ' ' }
        val uAUTOR = AUTOR!!.text.toString().trim { it <= ' ' }
        val uLUGAR = LUGAR!!.text.toString().trim { it <= ' ' }
        val uCANTIDAD = CANTIDAD!!.text.toString().trim { it <= ' ' }
        val uEDITORIAL = EDITORIAL!!.text.toString().trim { it <= ' ' }
        val uDESCRIPCION = DESCRIPCION!!.text.toString().trim { it <= ' ' }
        val uEDICION = EDICION!!.text.toString().trim { it <= ' ' }
        // The FECHA field is not read. The current day in dd/MM/yyyy form is sent instead, with an
        // apostrophe added in front.
        var uFECHA = SimpleDateFormat("dd/MM/yyyy").format(Date())
        uFECHA = "'$uFECHA"
        val uPRECIODEVENTA = PRECIODEVENTA!!.text.toString().trim { it <= ' ' }
        val uPRECIODECOMPRA = PRECIODECOMPRA!!.text.toString().trim { it <= ' ' }
        val uDESCUENTO = DESCUENTO!!.text.toString().trim { it <= ' ' }
        val uPROVEEDOR = PROVEEDOR!!.text.toString().trim { it <= ' ' }
        val uURL = URL!!.text.toString().trim { it <= ' ' }
        val uIMAGENACTUAL = IDIMAGENACTUAL!!.toString()
        // The two branches build the same request and differ only in whether uIMAGEN is added, so
        // any parameter change has to be made in both.
        if (userImage != null) {
            Log.e("null", "values" + userImage)
            prefs = getSharedPreferences("Preferences", MODE_PRIVATE)
            val prefUrl = prefs?.getString("url", null)
            // Volley calls getParams when it sends the request and form-encodes the map as the
            // POST body. The u-values are captured here, so later edits to the form do not change
            // this request.
            val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, prefUrl,
                    Response.Listener {
                        loading.dismiss()
                        Toast.makeText(this, "Se Edito el Registro con Titulo "+uTITULO, Toast.LENGTH_LONG).show()
                        // The response body is not read. Any successful response shows the title
                        // in a toast and opens ActualizarExistencia.
                        startActivity(Intent(applicationContext, ActualizarExistencia::class.java))
                    },
                    Response.ErrorListener { error ->
                        loading.dismiss()
                        Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
                    }) {
                override fun getParams(): Map<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    params["action"] = "edit_existencia"
                    params["HOJA"] = "EXISTENCIA"
                    params["uINVENTARIOACTUAL"] = this@EditarExistencia.inventario.toString()
                    params["uINVENTARIO"] =  uINVENTARIO
                    params["uTITULO"] =  uTITULO
                    params["uAUTOR"] =  uAUTOR
                    params["uLUGAR"] =  uLUGAR
                    params["uCANTIDAD"] =  uCANTIDAD
                    params["uEDITORIAL"] =  uEDITORIAL
                    params["uDESCRIPCION"] =  uDESCRIPCION
                    params["uEDICION"] = uEDICION
                    params["uFECHA"] = uFECHA
                    params["uPRECIODEVENTA"] =  uPRECIODEVENTA
                    params["uPRECIODECOMPRA"] =  uPRECIODECOMPRA
                    params["uDESCUENTO"] =  uDESCUENTO
                    params["uPROVEEDOR"] =  uPROVEEDOR
                    params["uURL"] =  uURL
                    // This line is only reached in the branch where userImage was checked to be
                    // non-null.
                    params["uIMAGEN"] = userImage!!
                    params["uIMAGENACTUAL"] = uIMAGENACTUAL
                    return params
                }
            }
            // Each attempt may wait 40000 ms, that is 40 seconds, before timing out, with Volley's
            // default retry count and backoff multiplier.
            val socketTimeout = 40000
            val policy: RetryPolicy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            stringRequest.retryPolicy = policy
            // A new queue is created for each save. The finished listener stops it once this
            // single request completes, so its threads do not keep running.
            val requestQueue = Volley.newRequestQueue(this)
            requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
            requestQueue.add(stringRequest)
        }
        else{
            prefs = getSharedPreferences("Preferences", MODE_PRIVATE)
            val prefUrl = prefs?.getString("url", null)
            val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, prefUrl,
                    Response.Listener {
                        loading.dismiss()
                        Toast.makeText(this, "Se Edito el Registro con Titulo "+uTITULO, Toast.LENGTH_LONG).show()
                        startActivity(Intent(applicationContext, ActualizarExistencia::class.java))
                    },
                    Response.ErrorListener { error ->
                        loading.dismiss()
                        Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
                    }) {
                override fun getParams(): Map<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    params["action"] = "edit_existencia"
                    params["HOJA"] = "EXISTENCIA"
                    params["uINVENTARIOACTUAL"] = this@EditarExistencia.inventario.toString()
                    params["uINVENTARIO"] = uINVENTARIO
                    params["uTITULO"] = uTITULO
                    params["uAUTOR"] = uAUTOR
                    params["uLUGAR"] = uLUGAR
                    params["uCANTIDAD"] = uCANTIDAD
                    params["uEDITORIAL"] = uEDITORIAL
                    params["uDESCRIPCION"] = uDESCRIPCION
                    params["uEDICION"] = uEDICION
                    params["uFECHA"] = uFECHA
                    params["uPRECIODEVENTA"] = uPRECIODEVENTA
                    params["uPRECIODECOMPRA"] = uPRECIODECOMPRA
                    params["uDESCUENTO"] = uDESCUENTO
                    params["uPROVEEDOR"] = uPROVEEDOR
                    params["uURL"] = uURL
                    params["uIMAGENACTUAL"] = uIMAGENACTUAL
                    return params
                }
            }
            val socketTimeout = 40000
            val policy: RetryPolicy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            stringRequest.retryPolicy = policy
            val requestQueue = Volley.newRequestQueue(this)
            requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
            requestQueue.add(stringRequest)
        }
    }

    /**
     * Opens a chooser for any image type. The pick returns to onActivityResult with
     * PICK_IMAGE_REQUEST.
     */
    private fun showFileChooser() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Seleccionar Imagen"), PICK_IMAGE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scanner result is parsed for every result that arrives, but it is only used in the
        // scan branch.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (sepresionoelbotonescanear == false) {
            // Any other outcome, such as a cancelled picker, leaves userImage and the image view
            // unchanged.
            if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.data != null) {
                val filePath = data.data
                var bitmap: Bitmap? = null
                try {
                    // Loads the full picture, scales its longer side to 1024, encodes it into
                    // userImage and shows the scaled copy. If the read fails, the error appears as
                    // a toast and userImage keeps its previous value.
                    bitmap = MediaStore.Images.Media.getBitmap(contentResolver, filePath)
                    rbitmap = getResizedBitmap(bitmap, 1024)
                    userImage = getStringImage(rbitmap!!)
                    IMAGEN!!.setImageBitmap(rbitmap)
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
            if (requestCode == PICTURE_FROM_CAMERA && resultCode == RESULT_OK) {
                // With no output file requested, the camera app returns only a small thumbnail in
                // the "data" extra, and scaling it to 1024 enlarges it.
                val extras = data!!.extras
                val imageBitmap = extras!!["data"] as Bitmap?
                rbitmap = getResizedBitmap(imageBitmap!!, 1024)
                userImage = getStringImage(rbitmap!!)
                IMAGEN!!.setImageBitmap(rbitmap)
            }
        }
        if (sepresionoelbotonescanear == true) {
            if (result != null) {
                // Null contents means the scan was cancelled. Otherwise the scanned text replaces
                // the INVENTARIO field, which EditarR later sends as uINVENTARIO.
                if (result.contents == null) {
                    Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "El valor escaneado es: " + result.contents, Toast.LENGTH_LONG).show()
                    INVENTARIO?.setText(result.contents.toString())

                }
            }
            sepresionoelbotonescanear = false
        }
        // The flag is cleared on every result, so a scan flag never carries over to a later
        // gallery or camera result.
        sepresionoelbotonescanear = false
    }

    override fun onClick(v: View) {
        if (v === buttonEditarRegistro) {
            EditarR()
        }
        if (v === buttonAddImage) {
            showFileChooser()
        }
        // The camera button asks for permissions first. The photo itself is taken from
        // onRequestPermissionsResult once the camera permission is granted.
        if (v === buttonAddIDC) {
            pedirpermisos()
        }
        if (v === buttoncode) {
            initScanner()
        }
    }

    private fun initScanner() {
        val intentIntegrator = IntentIntegrator(this)
        // Accepts any barcode format, with the torch and the beep turned on. The scan result
        // returns to onActivityResult.
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
        intentIntegrator.setPrompt("Escaneando")
        intentIntegrator.setTorchEnabled(true)
        intentIntegrator.setBeepEnabled(true)
        intentIntegrator.initiateScan()
        // The flag is set after the scan is launched. The result is delivered on the main thread
        // only after this method returns, so onActivityResult always sees the flag set.
        sepresionoelbotonescanear = true
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // When no app can handle image capture, nothing happens and no message is shown.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(takePictureIntent, PICTURE_FROM_CAMERA)
        }
    }

    /**
     * Every destruction of this screen opens Existencia with the current INVENTARIO text. This
     * includes leaving after a save, but not a configuration change such as rotation.
     */
    override fun onDestroy() {
        val intent = Intent(applicationContext, Existencia::class.java)
        intent.putExtra("inventario", INVENTARIO?.text.toString())
        if (!isChangingConfigurations) startActivity(intent)
        super.onDestroy()
    }
}
