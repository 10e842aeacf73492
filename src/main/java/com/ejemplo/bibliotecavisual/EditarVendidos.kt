/*
 * Loads one sold-book record from local storage by the inventory key in the launching intent,
 * shows it in editable fields, and posts the edited values with Volley to a URL read from shared
 * preferences. onCreate binds the views and click handlers, then seleccion fills the form. The
 * image, camera and scanner buttons start other activities, and their results return through
 * onActivityResult, which fills userImage or the INVENTARIO field. The flag
 * sepresionoelbotonescanear, set in initScanner, tells onActivityResult whether a result is a scan
 * or an image. EditarR sends the form and, on success, opens ActualizarVendidos and finishes,
 * after which onDestroy opens Vendidos.
 */
package com.ejemplo.bibliotecavisual

import android.Manifest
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

import androidx.annotation.NonNull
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

/**
 * Acts as its own click listener, so a single onClick routes all four buttons by comparing the
 * clicked view against each stored reference.
 */
class EditarVendidos : AppCompatActivity(), View.OnClickListener {
    private var IMAGEN: ImageView? = null
    private var buttonAddImage: ImageButton? = null
    private var buttonEditarRegistro: Button? = null
    private var buttoncode: Button? = null
    private var CANTIDAD: EditText? = null
    private var INVENTARIO: EditText? = null
    private var TITULO: EditText? = null
    private var AUTOR: EditText? = null
    private var LUGAR: EditText? = null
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
    private var FECHADEVENTA: EditText? = null
    private var buttonAddIDC: ImageButton? = null
    /**
     * Last resized bitmap from the gallery or the camera, kept alongside its encoded form in
     * userImage.
     */
    var rbitmap: Bitmap? = null
    /**
     * Base64 JPEG of a newly picked or captured image. It stays null until onActivityResult sets
     * it, and EditarR picks its request branch on that null.
     */
    var userImage: String? = null
    /**
     * Every record from TABLACRUDVendidos, sorted by title in seleccion before the key is
     * searched.
     */
    var registros: ArrayList<TablaVendidos>? = null
    var crud: TABLACRUDVendidos? = null
    var prefs: SharedPreferences? = null
    /**
     * Request code for the gallery chooser, compared in onActivityResult.
     */
    private val PICK_IMAGE_REQUEST = 1
    /**
     * Starts as the intent extra. seleccion replaces it when the stored record's image begins with
     * a fixed link prefix. EditarR sends it as uIMAGENACTUAL in both branches, and its !! requires
     * it to be non-null by then.
     */
    var imagenactual: String? = null
    /**
     * Used both as the permission request code and as the camera request code. The two uses arrive
     * through different callbacks, so they never clash.
     */
    private val PICTURE_FROM_CAMERA = 2
    /**
     * True only between initScanner and the next onActivityResult, which resets it on every
     * result.
     */
    private var sepresionoelbotonescanear: Boolean? = false
    /**
     * Key the screen opened with. It selects the record in seleccion and is sent as
     * uINVENTARIOACTUAL, so the edited row can still be found if the user changes the INVENTARIO
     * field.
     */
    var inventario: String? = null
    var permisoCamara = Manifest.permission.CAMERA
    var permisoWriteStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE
    var permisoReadStorage = Manifest.permission.READ_EXTERNAL_STORAGE
    /**
     * Views are bound and the extras are read before seleccion runs, because seleccion matches on
     * inventario and writes into those fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.editar_vendidos)
        buttoncode = findViewById<View>(R.id.EbtnScanner) as Button?
        prefs = getSharedPreferences("Preferences", MODE_PRIVATE)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setIcon(R.drawable.bv)
        supportActionBar!!.setTitle("Editar Venta")
        INVENTARIO = findViewById<View>(R.id.et_Einventario) as EditText?
        TITULO = findViewById<View>(R.id.et_Etitulo) as EditText?
        AUTOR = findViewById<View>(R.id.et_Eautor) as EditText?
        LUGAR = findViewById<View>(R.id.et_Elugar) as EditText?
        CANTIDAD = findViewById<View>(R.id.et_Ecantidad) as EditText?
        EDITORIAL = findViewById<View>(R.id.et_Eeditorial) as EditText?
        DESCRIPCION = findViewById<View>(R.id.et_Edescripcion) as EditText?
        EDICION = findViewById<View>(R.id.et_Eedicion) as EditText?
        FECHA = findViewById<View>(R.id.et_Efecha) as EditText?
        PRECIODEVENTA = findViewById<View>(R.id.et_Epdv) as EditText?
        PRECIODECOMPRA = findViewById<View>(R.id.et_Epdc) as EditText?
        DESCUENTO = findViewById<View>(R.id.et_Edescuento) as EditText?
        PROVEEDOR = findViewById<View>(R.id.et_Eproveedor) as EditText?
        URL = findViewById<View>(R.id.et_Eurl) as EditText?
        NOMBRE = findViewById<View>(R.id.et_ENombre) as EditText?
        FECHADEVENTA = findViewById<View>(R.id.et_Efechav) as EditText?
        IMAGEN = findViewById<View>(R.id.iv_Editarphoto) as ImageView?
        buttonEditarRegistro = findViewById<View>(R.id.Ebtn_EditarRegistro) as Button?
        buttonAddImage = findViewById<View>(R.id.Ebtn_image) as ImageButton?
        buttonAddIDC = findViewById<View>(R.id.Eboton_camara) as ImageButton?
        buttoncode?.setOnClickListener(this)
        buttonAddImage?.setOnClickListener(this)
        buttonEditarRegistro?.setOnClickListener(this)
        buttonAddIDC?.setOnClickListener(this)
        // A missing extra leaves this null, and seleccion then matches no record.
        inventario = intent.getStringExtra("inventario")
        imagenactual = intent.getStringExtra("imagenactual")
        seleccion()
    }

    /**
     * Both branches call solicitudpermisos, so the request is made whether or not a rationale
     * would be shown.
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
     * Asks for camera, write and read storage in one dialog. The answer comes back through
     * onRequestPermissionsResult under PICTURE_FROM_CAMERA.
     */
    fun solicitudpermisos() {
        requestPermissions(
            arrayOf(permisoCamara, permisoWriteStorage, permisoReadStorage),
            PICTURE_FROM_CAMERA
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int, @NonNull permissions: Array<String>,
        @NonNull grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PICTURE_FROM_CAMERA) {
            // Only the first result, the camera permission, decides. For example, camera granted
            // and both storage permissions denied still opens the camera.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
     * Scans every record and fills the fields for each one whose inventario equals the key. With
     * duplicate keys, the last match in title order wins. With an empty list or no match, the
     * fields keep their layout contents.
     */
    private fun seleccion(){
        val context: Context = this
        crud = TABLACRUDVendidos(context)
        registros = crud!!.registros

        if (registros != null) {
            // Sorting changes only the visiting order, which matters only when more than one
            // record shares the key.
            if (registros!!.size > 1) {
                registros!!.sortBy({ it.titulo })
            }
        }
        for (vendido in registros!!) {
            // The !! means a stored record with a null inventario throws here before any
            // comparison.
            if (vendido.inventario!!.equals(inventario?.toString())) {
                INVENTARIO?.setText(vendido.inventario.toString())
                TITULO?.setText(vendido.titulo.toString())
                AUTOR?.setText(vendido.autor.toString())
                LUGAR?.setText(vendido.lugar.toString())
                CANTIDAD?.setText(vendido.cantidad.toString())
                EDITORIAL?.setText(vendido.editorial.toString())
                DESCRIPCION?.setText(vendido.descripcion.toString())
                EDICION?.setText(vendido.edicion.toString())
                FECHA?.setText(vendido.fecha.toString())
                PRECIODEVENTA?.setText(vendido.preciodeventa.toString())
                PRECIODECOMPRA?.setText(vendido.preciodecompra.toString())
                DESCUENTO?.setText(vendido.descuento.toString())
                PROVEEDOR?.setText(vendido.proveedor.toString())
                URL?.setText(vendido.url.toString())
                NOMBRE?.setText(vendido.nombre.toString())
                FECHADEVENTA?.setText(vendido.fechaventa.toString())
                // The placeholder is set first, so an empty image or a failed load both leave it
                // showing.
                IMAGEN?.setImageDrawable(resources.getDrawable(R.drawable.bv))
                if (vendido.imagen.toString() != "") {
                    Picasso.with(context).load(vendido.imagen.toString()).error(R.drawable.bv)
                        .into(IMAGEN)
                    // Links without this prefix are still displayed, but imagenactual keeps the
                    // value from the intent.
                    if (vendido.imagen.toString()
                            .startsWith("https://drive.google.com/uc?export=view&id=")
                    ) {
                        imagenactual = vendido.imagen.toString()
                    }
                }
            }
        }
    }

    /**
     * Scales so the longer side equals maxSize and the ratio is kept. For 3000x2000, the ratio is
     * 1.5, so the width is 1024 and the height is 1024/1.5 = 682 after truncation. For 2000x3000,
     * the height is 1024 and the width is 682. A square falls to the else branch as 1024x1024.
     * Images smaller than maxSize are enlarged.
     */
    fun getResizedBitmap(image: Bitmap, maxSize: Int): Bitmap? {
        val aspectRatio: Float = image.width.toFloat() / image.height
        val width: Int
        val height: Int
        if (aspectRatio > 1) {
            // Imagen horizontal
            width = maxSize
            height = (width / aspectRatio).toInt()
        } else {
            // Imagen vertical
            height = maxSize
            width = (height * aspectRatio).toInt()
        }

        return Bitmap.createScaledBitmap(image, width, height, true)
    }


    /**
     * Compresses at JPEG quality 100 and encodes with Base64.DEFAULT, which breaks the output into
     * lines. This string is what is sent as uIMAGEN.
     */
    fun getStringImage(bmp: Bitmap): String {
        val baos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val imageBytes = baos.toByteArray()
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

    /**
     * Copies every field into a local val before building the request, so getParams, which Volley
     * calls later, sends the values shown at click time. The progress dialog cannot be cancelled
     * and is dismissed only in the response and error listeners.
     */
    private fun EditarR() {
        val context: Context = this
        val loading = ProgressDialog.show(
            this,
            "Cargando...",
            "Favor de Esperar...", false, false
        )
        var HOJA = "VENDIDOS"
        // Kotlin turns a null key into the text "null" here.
        var uINVENTARIOACTUAL = inventario.toString()
        // Trimming at or below a space removes leading and trailing spaces and control characters,
        // the same rule as Java's trim.
        val uINVENTARIO = INVENTARIO!!.text.toString().trim { it <= ' ' }
        val uTITULO = TITULO!!.text.toString().trim { it <= ' ' }
        val uAUTOR = AUTOR!!.text.toString().trim { it <= ' ' }
        val uLUGAR = LUGAR!!.text.toString().trim { it <= ' ' }
        val uCANTIDAD = CANTIDAD!!.text.toString().trim { it <= ' ' }
        val uEDITORIAL = EDITORIAL!!.text.toString().trim { it <= ' ' }
        val uDESCRIPCION = DESCRIPCION!!.text.toString().trim { it <= ' ' }
        val uEDICION = EDICION!!.text.toString().trim { it <= ' ' }
        // Ignores the FECHA field and sends today's date as dd/MM/yyyy, prefixed with an
        // apostrophe.
        val uFECHA = "'" + SimpleDateFormat("dd/MM/yyyy").format(Date())
        val uPRECIODEVENTA = PRECIODEVENTA!!.text.toString().trim { it <= ' ' }
        val uPRECIODECOMPRA = PRECIODECOMPRA!!.text.toString().trim { it <= ' ' }
        val uDESCUENTO = DESCUENTO!!.text.toString().trim { it <= ' ' }
        val uPROVEEDOR = PROVEEDOR!!.text.toString().trim { it <= ' ' }
        val uURL = URL!!.text.toString().trim { it <= ' ' }
        val uNOMBRE = NOMBRE!!.text.toString().trim { it <= ' ' }
        val uFECHADEVENTA = FECHADEVENTA!!.text.toString().trim { it <= ' ' }
        // With a new picked or captured image, the request also carries uIMAGEN. Otherwise it is
        // left out.
        if (userImage != null) {
            Log.e("null", "values$userImage")
            prefs = getSharedPreferences("Preferences",
                MODE_PRIVATE
            )
            // Read on each call, so a URL stored elsewhere after this screen opened is still used.
            val url = prefs?.getString("url", null)
            // POST whose form body comes from getParams below.
            val stringRequest = object : StringRequest(
                Method.POST, url,
                Response.Listener { response ->
                    loading.dismiss()
                    Toast.makeText(
                        this@EditarVendidos,
                        "Se Edito el Registro con Titulo $uTITULO", Toast.LENGTH_LONG
                    ).show()
                    // Success opens ActualizarVendidos. The finish that follows triggers
                    // onDestroy, which also starts Vendidos.
                    startActivity(
                        Intent(
                            applicationContext,
                            ActualizarVendidos::class.java
                        )
                    )
                    finish()
                },
                Response.ErrorListener { error ->
                    loading.dismiss()
                    // On failure, the dialog closes and the screen stays open with its fields
                    // intact, so the user can press edit again.
                    Toast.makeText(
                        this@EditarVendidos,
                        error.toString(), Toast.LENGTH_LONG
                    ).show()
                }) {
                override fun getParams(): Map<String, String> {
                    val parametros = HashMap<String, String>()
                    parametros["action"] = "edit_vendidos"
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
                    // Only this branch sends uIMAGEN, and userImage is known non-null here because
                    // of the enclosing check.
                    parametros["uIMAGEN"] = userImage!!
                    parametros["uIMAGENACTUAL"] = imagenactual!!.toString()
                    parametros["uNOMBRE"] = uNOMBRE
                    parametros["uFECHADEVENTA"] = uFECHADEVENTA
                    return parametros
                }
            }
            // Each attempt waits up to 40 seconds, with Volley's default retry count and backoff.
            stringRequest.setRetryPolicy(
                DefaultRetryPolicy(
                    40000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            // A new queue is made for each request and stopped once that request finishes, so its
            // worker threads do not outlive the edit.
            val requestQueue = Volley.newRequestQueue(context)
            requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
            requestQueue.add(stringRequest)
        } else {
            prefs = getSharedPreferences("Preferences",
                MODE_PRIVATE
            )
            val url = prefs?.getString("url", null)
            // Same request as above, with uIMAGEN left out and the server URL, listeners and retry
            // policy unchanged.
            val stringRequest = object : StringRequest(
                Method.POST, url,
                Response.Listener { response ->
                    loading.dismiss()
                    Toast.makeText(
                        this@EditarVendidos,
                        "Se Edito el Registro con Titulo $uTITULO", Toast.LENGTH_LONG
                    ).show()
                    startActivity(
                        Intent(
                            applicationContext,
                            ActualizarVendidos::class.java
                        )
                    )
                    finish()
                },
                Response.ErrorListener { error ->
                    loading.dismiss()
                    Toast.makeText(
                        this@EditarVendidos,
                        error.toString(), Toast.LENGTH_LONG
                    ).show()
                }) {
                override fun getParams(): Map<String, String> {
                    val parametros = HashMap<String, String>()
                    parametros["action"] = "edit_vendidos"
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
                    parametros["uFECHADEVENTA"] = uFECHADEVENTA.toString()
                    return parametros
                }
            }
            stringRequest.setRetryPolicy(
                DefaultRetryPolicy(
                    40000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            val requestQueue = Volley.newRequestQueue(context)
            requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
            requestQueue.add(stringRequest)
        }
    }

    /**
     * Opens a system chooser for any image type. The pick returns to onActivityResult under
     * PICK_IMAGE_REQUEST.
     */
    private fun showFileChooser() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
            Intent.createChooser(intent, "Seleccionar Imagen"),
            PICK_IMAGE_REQUEST
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is parsed for every request, but it is used only when the scan flag is set.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        // With the flag clear, the result belongs to the gallery or the camera, matched by request
        // code.
        if (this.sepresionoelbotonescanear == false) {
            if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data
                    .data != null
            ) {
                val filePath = data.data

                try {
                    // Loads the full image into memory before resizing it to at most 1024 on the
                    // longer side.
                    var bitmap = MediaStore.Images.Media.getBitmap(contentResolver, filePath)
                    bitmap =
                        getResizedBitmap(bitmap, 1024) // 1024 es el tamaño máximo deseado en píxeles
                    rbitmap = bitmap
                    userImage = getStringImage(bitmap!!)
                    IMAGEN!!.setImageBitmap(bitmap)
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
            // Without an output URI, the camera returns only a small bitmap in the "data" extra,
            // so resizing to 1024 enlarges it.
            if (requestCode == PICTURE_FROM_CAMERA) {
                if (resultCode == RESULT_OK) {
                    val extras = data!!.extras
                    var imageBitmap = extras!!["data"] as Bitmap?
                    imageBitmap = getResizedBitmap(imageBitmap!!, 1024) // 1024 es el tamaño máximo deseado en píxeles
                    rbitmap = imageBitmap
                    userImage = getStringImage(imageBitmap!!)
                    IMAGEN!!.setImageBitmap(imageBitmap)
                }
            }
        }

        // A scan result with null contents means the user cancelled. Otherwise the code replaces
        // the INVENTARIO text, which changes uINVENTARIO while uINVENTARIOACTUAL keeps the
        // original key.
        if (this.sepresionoelbotonescanear == true) {
            if (result != null) {
                if (result.contents == null) {
                    Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "El valor escaneado es: " + result.contents, Toast.LENGTH_LONG)
                        .show()
                    INVENTARIO?.setText(result.contents.toString())
                }
            }
            this.sepresionoelbotonescanear = false
        }
        // Cleared after every result, so a later image result is never taken for a scan.
        this.sepresionoelbotonescanear = false
    }

    /**
     * Compares references, not IDs, so each button must be the same object stored in onCreate.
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

    /**
     * Accepts every barcode format, with the torch and beep on. The flag is set after
     * initiateScan, which is early enough because the result is only delivered later on the main
     * thread.
     */
    private fun initScanner() {
        val scanner = IntentIntegrator(this)
        scanner.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
        scanner.setPrompt("Escaneando")
        scanner.setTorchEnabled(true)
        scanner.setBeepEnabled(true)
        scanner.initiateScan()
        this.sepresionoelbotonescanear = true
    }
    /**
     * If no app can handle image capture, nothing happens and no message is shown.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(takePictureIntent, PICTURE_FROM_CAMERA)
        }
    }

    override fun onDestroy() {
        // Runs on every destroy but a configuration change, not only after a successful edit. It
        // passes the current INVENTARIO text, which may differ from the key the screen opened with.
        val atras = Intent(applicationContext, Vendidos::class.java)
        // Vendidos receives the key under the same extra name this screen reads in onCreate.
        atras.putExtra("inventario", INVENTARIO?.text.toString())
        if (!isChangingConfigurations) startActivity(atras)
        super.onDestroy()
    }
}
