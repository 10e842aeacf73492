/*
 * A screen for editing one user record: it reads a credential from the launching intent, finds the
 * matching record in the local user table and fills the form with it. A new photo can come from
 * the gallery or the camera (after a permission request), and the credential can be filled by
 * scanning a barcode. All of these report back through onActivityResult, which uses a flag to tell
 * a scan result from a photo result. Saving sends every field as a form POST with Volley to the
 * URL stored under "url" in the "Preferences" shared preferences. It includes the photo as Base64
 * only when a new one was picked.
 */
package com.ejemplo.bibliotecavisual

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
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
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.zxing.integration.android.IntentIntegrator
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class EditarUsuario : AppCompatActivity(), View.OnClickListener {
    var prefs: SharedPreferences? = null
    /**
     * All user rows loaded from TABLACRUDUsuarios in seleccion(); only the rows whose credencial
     * matches are used to fill the form.
     */
    var registros: ArrayList<TablaUsuarios>? = null
    var crud: TABLACRUDUsuarios? = null
    private var NOMBRE: EditText? = null
    private var CREDENCIAL: EditText? = null
    private var TELEFONO: EditText? = null
    private var CORREO: EditText? = null
    private var PAIS: EditText? = null
    private var ESTADO: EditText? = null
    private var CIUDAD: EditText? = null
    private var DIRECCION: EditText? = null
    private var FECHA: EditText? = null
    private var IMAGEN: ImageView? = null
    private var buttonEditarRegistro: Button? = null
    private var buttonAddImage: ImageButton? = null
    private var buttonAddIDC: ImageButton? = null
    private var buttoncode: Button? = null
    /**
     * Credential received in the intent extra "credencial"; it finds the record to show and is
     * sent as uCREDENCIALACTUAL, so the server can locate the row even if the field is edited.
     */
    var credencial: String? = null
    /**
     * Starts as the intent extra "imagenactual" and is replaced in seleccion() only by an image
     * URL with a fixed prefix; EditarR() requires it to be non-null.
     */
    var imagenactual: String? = null
    private val PICK_IMAGE_REQUEST = 1
    /**
     * Also used as the request code of the permission request, so onRequestPermissionsResult can
     * match it.
     */
    private val PICTURE_FROM_CAMERA: Int = 2
    var rbitmap: Bitmap? = null
    /**
     * Base64 JPEG of the last chosen photo; while it is null, EditarR() sends no uIMAGEN
     * parameter.
     */
    var userImage: String? = null
    var permisoCamara = android.Manifest.permission.CAMERA
    var permisoWriteStorage = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    var permisoReadStorage = android.Manifest.permission.READ_EXTERNAL_STORAGE
    /**
     * Set by initScanner() so the next onActivityResult is read as a scan result rather than a
     * photo; cleared after every result.
     */
    private var sepresionoelbotonescanear: Boolean = false

    /**
     * Views must be bound and the credential read before seleccion(), because seleccion() writes
     * into those fields and matches on that credential.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.editar_usuario)
        buttoncode = findViewById(R.id.btnUScanner)
        prefs = getSharedPreferences("Preferences", MODE_PRIVATE)

/*INICIO CODIGO DE LA BARRA SUPERIOR*/
        supportActionBar!!.setDisplayShowHomeEnabled(true) /*INDICA QUE SI PUEDE MOSTRAR EL ICONO DE LA EMPRESA*/
        supportActionBar!!.setIcon(R.drawable.bv) /*ASIGNA LA RUTA DEL ICONO DE LA EMPRESA*/
        supportActionBar!!.title = "Editar Usuario"
/*FIN CODIGO DE LA BARRA SUPERIOR*/
        NOMBRE = findViewById(R.id.et_UNOMBRE)
        CREDENCIAL = findViewById(R.id.et_UCREDENCIAL)
        TELEFONO = findViewById(R.id.et_UTELEFONO)
        CORREO = findViewById(R.id.et_UCORREO)
        PAIS = findViewById(R.id.et_UPAIS)
        ESTADO = findViewById(R.id.et_UESTADO)
        CIUDAD = findViewById(R.id.et_UCIUDAD)
        DIRECCION = findViewById(R.id.et_UDIRECCION)
        FECHA = findViewById(R.id.et_UFECHA)
        IMAGEN = findViewById((R.id.iv_Ueditarphoto))
        buttonEditarRegistro = findViewById(R.id.btn_UEditarRegistro)
        buttonAddImage = findViewById(R.id.Ubtn_image)
        buttonAddIDC = findViewById(R.id.Uboton_camara)
        buttoncode?.setOnClickListener(this)
        buttonAddImage?.setOnClickListener(this)
        buttonEditarRegistro?.setOnClickListener(this)
        buttonAddIDC?.setOnClickListener(this)
        credencial = intent.getStringExtra("credencial")
        imagenactual = intent.getStringExtra("imagenactual")
        seleccion()
    }

    /**
     * Either branch of the rationale check leads to the same request for camera and both storage
     * permissions.
     */
    fun pedirpermisos() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permisoCamara)) {
            solicitudpermisos()
        } else {
            solicitudpermisos()
        }
    }

    fun solicitudpermisos() {/*PEDIR PERMISOS UTILIZANDDO ARRAY*/
        requestPermissions(arrayOf(permisoCamara, permisoWriteStorage, permisoReadStorage), PICTURE_FROM_CAMERA)
    }

    @Override
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PICTURE_FROM_CAMERA -> {
                // Only the first entry, the camera permission, is checked; with results [GRANTED,
                // DENIED, DENIED] the camera still opens.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent()
                } else {
                    Toast.makeText(this, "No se ha dado permiso para acceder a la camara y almacenamiento", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Loads every row, sorts by nombre when there are two or more, then fills the form from each
     * row whose credential matches. With several matches the last one in name order wins; with
     * none the fields stay empty.
     */
    private fun seleccion() {
        crud = TABLACRUDUsuarios(this)
        registros = crud!!.registros
        if (registros != null) {
            if (registros!!.size > 1) {
                registros!!.sortBy { it.nombre }
            }
        }
        // Throws if the table returned null, since registros is dereferenced here with !!.
        for (usuarios in registros!!) {
            if (usuarios.credencial!! == this.credencial?.toString()) {
                NOMBRE?.setText("${usuarios.nombre}")
                CREDENCIAL?.setText("${usuarios.credencial}")
                TELEFONO?.setText("${usuarios.telefono}")
                CORREO?.setText("${usuarios.correo}")
                PAIS?.setText("${usuarios.pais}")
                ESTADO?.setText("${usuarios.estado}")
                CIUDAD?.setText("${usuarios.ciudad}")
                DIRECCION?.setText("${usuarios.direccion}")
                FECHA?.setText("${usuarios.fecha}")
                // The default drawable is set first so it shows while Picasso loads, and stays if
                // loading fails through error().
                IMAGEN?.setImageDrawable(resources.getDrawable((R.drawable.bv)))
                // String templating turns a null imagen into "null", which is non-empty, so
                // Picasso is asked to load it and falls back to the error drawable.
                if ("${usuarios.imagen}" != "") {
                    Picasso.with(this@EditarUsuario).load("${usuarios.imagen}").error(R.drawable.bv).into(IMAGEN)
                    if ("${usuarios.imagen}".startsWith("https://drive.google.com/uc?export=view&id=")) {
                        imagenactual = "${usuarios.imagen}"
                    }
                }
            }
        }
    }

    /**
     * Scales so the longer side becomes maxSize, keeping the aspect ratio. Example: 4000x3000 has
     * ratio 1.333, giving 1024x768, and 3000x4000 gives 768x1024. A square takes the else branch
     * and becomes 1024x1024. Smaller images are enlarged too: 500x400 becomes 1024x819.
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
     * JPEG at quality 100; Base64.DEFAULT inserts line breaks into the output, and that text is
     * sent as-is as uIMAGEN.
     */
    fun getStringImage(bmp: Bitmap): String {
        val baos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val imageBytes = baos.toByteArray()
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

    /**
     * Reads the form, then posts either with or without uIMAGEN depending on userImage. The
     * progress dialog cannot be cancelled and is dismissed only by the success or error listener.
     * On success it opens ActualizarUsuarios and finishes, which runs onDestroy.
     */
    private fun EditarR() {
        val loading = ProgressDialog.show(this, "Cargando...", "Favor de Esperar...", false, false)
        // If no credential came in the intent, toString() on null yields the text "null".
        val UCREDENCIALACTUAL = credencial.toString()
        // The trim predicate strips every character up to and including the space, so leading or
        // trailing tabs and newlines are removed too.
        val NOMBRE = NOMBRE!!.text.toString().trim { it <= ' ' }
        val CREDENCIALNUEVA = CREDENCIAL!!.text.toString().trim { it <= ' ' }
        val TELEFONO = TELEFONO!!.text.toString().trim { it <= ' ' }
        val CORREO = CORREO!!.text.toString().trim { it <= ' ' }
        val PAIS = PAIS!!.text.toString().trim { it <= ' ' }
        val ESTADO = ESTADO!!.text.toString().trim { it <= ' ' }
        val CIUDAD = CIUDAD!!.text.toString().trim { it <= ' ' }
        val DIRECCION = DIRECCION!!.text.toString().trim { it <= ' ' }
        val formatter = SimpleDateFormat("dd/MM/yyyy")
        // The date is the device's current date in the default locale and time zone; the FECHA
        // field's text is not sent.
        val mydate = "'" + formatter.format(Date()) // solucion con fecha en automatico y el ' antes
        if (userImage != null) {
            Log.e("null", "values" + userImage.toString())
            prefs = getSharedPreferences("Preferences", MODE_PRIVATE)
            // The endpoint is whatever URL was saved under "url" in the shared preferences.
            val username = prefs?.getString("url", null)
            val stringRequest = object : StringRequest(Method.POST, username, Response.Listener { response ->
                loading.dismiss()
                Toast.makeText(this, "Se Edito el Registro con Nombre $NOMBRE", Toast.LENGTH_LONG).show()
                startActivity(Intent(applicationContext, ActualizarUsuarios::class.java))
                finish()
            }, Response.ErrorListener { volleyError ->
                loading.dismiss()
                Toast.makeText(this, volleyError.toString(), Toast.LENGTH_LONG).show()
            }) {
                // Volley calls this when building the request body; it uses the values captured
                // when the button was pressed, not the current field contents.
                protected override fun getParams(): Map<String, String> {
                    val parameters = HashMap<String, String>()
                    parameters.put("action", "edit_usuario")
                    parameters.put("HOJA", "USUARIOS")
                    parameters.put("uNOMBRE", NOMBRE)
                    parameters.put("uCREDENCIALACTUAL", UCREDENCIALACTUAL)
                    parameters.put("uCREDENCIAL", CREDENCIALNUEVA)
                    parameters.put("uTELEFONO", TELEFONO)
                    parameters.put("uCORREO", CORREO)
                    parameters.put("uPAIS", PAIS)
                    parameters.put("uESTADO", ESTADO)
                    parameters.put("uCIUDAD", CIUDAD)
                    parameters.put("uDIRECCION", DIRECCION)
                    parameters.put("uFECHA", mydate)
                    parameters.put("uIMAGEN", userImage!!)
                    // The !! throws inside Volley's body building if imagenactual is still null.
                    parameters.put("uIMAGENACTUAL", imagenactual!!.toString())
                    return parameters
                }
            }
            // 40000 ms socket timeout, with Volley's default retry count and backoff multiplier.
            val socketTimeout = 40000
            val policy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            stringRequest.setRetryPolicy(policy)
            // A new queue is built for each save and stopped once its only request finishes, so no
            // queue outlives the request.
            val requestQueue = Volley.newRequestQueue(this)
            requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
            requestQueue.add(stringRequest)
        } else {
            prefs = getSharedPreferences("Preferences", MODE_PRIVATE)
            val username = prefs?.getString("url", null)
            val stringRequest = object : StringRequest(Method.POST, username, Response.Listener { response ->
                loading.dismiss()
                Toast.makeText(this, "Se Edito el Registro con Nombre $NOMBRE", Toast.LENGTH_LONG).show()
                startActivity(Intent(applicationContext, ActualizarUsuarios::class.java))
                finish()
            }, Response.ErrorListener { volleyError ->
                loading.dismiss()
                Toast.makeText(this, volleyError.toString(), Toast.LENGTH_LONG).show()
            }) {
                protected override fun getParams(): Map<String, String> {
                    val parameters = HashMap<String, String>()
                    parameters.put("action", "edit_usuario")
                    parameters.put("HOJA", "USUARIOS")
                    parameters.put("uCREDENCIALACTUAL", UCREDENCIALACTUAL)
                    parameters.put("uCREDENCIAL", CREDENCIALNUEVA)
                    parameters.put("uNOMBRE", NOMBRE)
                    parameters.put("uCREDENCIAL", CREDENCIALNUEVA)
                    parameters.put("uTELEFONO", TELEFONO)
                    parameters.put("uCORREO", CORREO)
                    parameters.put("uPAIS", PAIS)
                    parameters.put("uESTADO", ESTADO)
                    parameters.put("uCIUDAD", CIUDAD)
                    parameters.put("uDIRECCION", DIRECCION)
                    parameters.put("uFECHA", mydate)
                    // This branch omits uIMAGEN and sends only the current image reference.
                    parameters.put("uIMAGENACTUAL", imagenactual!!.toString())
                    return parameters
                }
            }
            val socketTimeout = 40000
            val policy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            stringRequest.setRetryPolicy(policy)
            val requestQueue = Volley.newRequestQueue(this)
            requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
            requestQueue.add(stringRequest)
        }
    }

    /**
     * The system chooser lists apps that return any image type; the result arrives in
     * onActivityResult with PICK_IMAGE_REQUEST.
     */
    private fun showFileChooser() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Seleccionar Imagen"), PICK_IMAGE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        /*CODIGO DE IMAGENES DESDE EXPLORADOR*/
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        // Photo results are handled only when no scan was started; both photo branches resize to
        // 1024, keep the bitmap, encode it for upload and show it.
        if (sepresionoelbotonescanear == false) {
            // A cancelled pick or missing URI is ignored, leaving userImage unchanged.
            if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.data != null) {
                val filePath: Uri? = data.data

                try {

                    //Getting the Bitmap from Gallery
                    var bitmap = MediaStore.Images.Media.getBitmap(contentResolver, filePath)
                    bitmap = getResizedBitmap(bitmap, 1024)
                    rbitmap = bitmap
                    userImage = getStringImage(bitmap)
                    IMAGEN!!.setImageBitmap(bitmap)
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
            if (requestCode == PICTURE_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
                // The capture intent has no output file, so the camera app returns a small
                // thumbnail in the "data" extra, which getResizedBitmap then enlarges to 1024 on
                // its longer side.
                val extras = data!!.extras
                var bitmap = extras!!["data"] as Bitmap
                bitmap = getResizedBitmap(bitmap, 1024)
                rbitmap = bitmap
                userImage = getStringImage(bitmap)
                IMAGEN!!.setImageBitmap(bitmap)
            }
        } /*CODIGO DE IMAGENES DESDE EXPLORADOR*/ /*CODIGO DEL ESCANEADOR*/
        // A null contents means the user left the scanner without a code; otherwise the scanned
        // text replaces the credential field, which is sent as uCREDENCIAL.
        if (sepresionoelbotonescanear == true) {
            if (result != null) {
                if (result.contents == null) {
                    Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "El valor escaneado es: " + result.contents, Toast.LENGTH_LONG).show()
                    CREDENCIAL?.setText(result.contents.toString())
                }
            }
            sepresionoelbotonescanear = false
        } /*CODIGO DEL ESCANEADOR*/
        // Cleared on every path so a later photo result is never mistaken for a scan.
        sepresionoelbotonescanear = false
    }

    /**
     * Buttons are told apart by identity against the stored references; each click starts one of
     * the four flows.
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
        if (v == buttoncode) {
            initScanner()
        }
    }

    /**
     * Accepts every barcode format, with torch and beep on. The flag is set after initiateScan(),
     * which only launches the scanner, so it is set before the result returns.
     */
    private fun initScanner() {
        val scanIntegrator = IntentIntegrator(this)
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
        scanIntegrator.setPrompt("Escaneando")
        scanIntegrator.setTorchEnabled(true)
        scanIntegrator.setBeepEnabled(true)
        scanIntegrator.initiateScan()
        sepresionoelbotonescanear = true
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app can handle image capture, nothing happens and the user gets no message.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(takePictureIntent, PICTURE_FROM_CAMERA)
        }
    }

    @Override
    override fun onDestroy() {
        // This runs on every destroy but a configuration change, including after finish() in
        // EditarR's success path. So Usuarios is started with whatever credential is in the field
        // at that moment, on top of ActualizarUsuarios.
        val intent = Intent(applicationContext, Usuarios::class.java)
        intent.putExtra("credencial", CREDENCIAL?.text.toString())
        if (!isChangingConfigurations) startActivity(intent)
        super.onDestroy()
    }
}
