/*
 * Builds a form for adding an inventory record and sends it to the URL stored in shared
 * preferences. The form is pre-filled from intent extras, and the user can attach an image from
 * the gallery or the camera, or scan a barcode into the inventory field. Saving first POSTs a
 * lookup of the inventory number. Only when the response differs from that number is the insert
 * POSTed. The image picker stores the image as Base64 in userImage, which addUser2 reads. The
 * sepresionoelbotonescanear flag tells onActivityResult whether a result comes from a scan or from
 * the image picker.
 */
package com.ejemplo.bibliotecavisual

import android.content.Intent
import android.app.ProgressDialog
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
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.zxing.integration.android.IntentIntegrator
import com.squareup.picasso.Picasso
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

/**
 * Acts as the click listener for all four buttons itself, so onClick tells them apart by
 * reference.
 */
class AgregarRegistro : AppCompatActivity(), View.OnClickListener {
    private var INVENTARIO: EditText? = null
    private var TITULO: EditText? = null
    private var AUTOR: EditText? = null
    private var CANTIDAD: EditText? = null
    private var DESCRIPCION: EditText? = null
    private var EDITORIAL: EditText? = null
    private var LUGAR: EditText? = null
    private var EDICION: EditText? = null
    private var PDV: EditText? = null
    private var PDC: EditText? = null
    private var DESCUENTO: EditText? = null
    private var PROVEEDOR: EditText? = null
    private var URL: EditText? = null
    private var IMAGEN: ImageView? = null
    /**
     * Holds the last scaled bitmap shown in IMAGEN; it is set in onActivityResult and not read
     * elsewhere.
     */
    var rbitmap: Bitmap? = null
    private var buttonAddUser: Button? = null
    private var buttonAddImage: ImageButton? = null
    private var buttonAddIDC: ImageButton? = null
    private var buttoncode: Button? = null
    /**
     * Stays null until an image is picked or taken. In that case addUser2 falls back to the
     * "imagen" intent extra before sending.
     */
    var userImage: String? = null
    private val PICK_IMAGE_REQUEST = 1
    /**
     * This code serves both as the permission request code and as the camera activity request
     * code, so both callbacks filter on the same value.
     */
    private val PICTURE_FROM_CAMERA = 2
    var permisoCamara = android.Manifest.permission.CAMERA
    var permisoWriteStorage = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    var permisoReadStorage = android.Manifest.permission.READ_EXTERNAL_STORAGE

    var prefs: SharedPreferences? = null
    /**
     * Set true by initScanner and reset to false at the end of every onActivityResult call.
     */
    private var sepresionoelbotonescanear: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.agregarregistro)

        buttoncode = findViewById(R.id.btnScanner)

        prefs = getSharedPreferences("Preferences", MODE_PRIVATE)

        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setIcon(R.drawable.bv)
        supportActionBar!!.setTitle("Agregar Registro")

        INVENTARIO = findViewById(R.id.et_inventario)
        TITULO = findViewById(R.id.et_titulo)
        AUTOR = findViewById(R.id.et_autor)
        LUGAR = findViewById(R.id.et_lugar)
        CANTIDAD = findViewById(R.id.et_cantidad)
        EDITORIAL = findViewById(R.id.et_editorial)
        DESCRIPCION = findViewById(R.id.et_descripcion)
        EDICION = findViewById(R.id.et_edicion)
        PDV = findViewById(R.id.et_pdv)
        PDC = findViewById(R.id.et_pdc)
        DESCUENTO = findViewById(R.id.et_descuento)
        PROVEEDOR = findViewById(R.id.et_proveedor)
        URL = findViewById(R.id.et_url)
        IMAGEN = findViewById(R.id.iv_uphoto)
        buttonAddUser = findViewById(R.id.btn_add_user)
        buttonAddImage = findViewById(R.id.btn_image)
        buttonAddIDC = findViewById(R.id.btn_camara)
        buttoncode?.setOnClickListener(this)
        buttonAddImage?.setOnClickListener(this)
        buttonAddUser?.setOnClickListener(this)
        buttonAddIDC?.setOnClickListener(this)

        // getStringExtra returns null for a missing extra, and null.toString() in Kotlin is the
        // text "null". This comparison therefore blanks missing extras, and would also blank an
        // extra whose real value is "null".
        if (intent.getStringExtra("inventario").toString() != "null") {
            INVENTARIO?.setText(intent.getStringExtra("inventario").toString())
        }else{
            INVENTARIO?.setText("")
        }

        if (intent.getStringExtra("titulo").toString() != "null") {
            TITULO?.setText(intent.getStringExtra("titulo").toString())
        }else{
            TITULO?.setText("")
        }
        if (intent.getStringExtra("autor").toString() != "null") {
            AUTOR?.setText(intent.getStringExtra("autor").toString())
        }else{
            AUTOR?.setText("")
        }

        // Location and provider always start empty, and quantity defaults to "1", whatever the
        // intent carries.
        LUGAR?.setText("")

        CANTIDAD?.setText("1")

        if (intent.getStringExtra("editorial").toString() != "null") {
            EDITORIAL?.setText(intent.getStringExtra("editorial").toString())
        }else{
            EDITORIAL?.setText("")
        }
        if (intent.getStringExtra("descripcion").toString() != "null") {
            DESCRIPCION?.setText(intent.getStringExtra("descripcion").toString())
        }else{
            DESCRIPCION?.setText("")
        }
        if (intent.getStringExtra("edicion").toString() != "null") {
            EDICION?.setText(intent.getStringExtra("edicion").toString())
        }else{
            EDICION?.setText("")
        }

        if (intent.getStringExtra("url").toString() != "null") {
            URL?.setText(intent.getStringExtra("url").toString())
        }else{
            URL?.setText("")
        }

        // Sale price, purchase price and discount start at "0", so a record is sent with numeric
        // text even if untouched.
        PDV?.setText("0")
        PDC?.setText("0")
        DESCUENTO?.setText("0")
        PROVEEDOR?.setText("")
        // Loads the "imagen" extra into the preview. If the load fails, the bv drawable is shown
        // instead.
        Picasso
            .with(this@AgregarRegistro)
            .load(intent.getStringExtra("imagen").toString())
            .error(R.drawable.bv)
            .into(IMAGEN)

    }

    /**
     * Both branches call solicitudpermisos, so the rationale check does not change what happens.
     */
    fun pedirpermisos() {
        val permisoCamara =
            ActivityCompat.shouldShowRequestPermissionRationale(this, permisoCamara)
        if (permisoCamara) {
            solicitudpermisos()
        } else {
            solicitudpermisos()
        }
    }

    fun solicitudpermisos() {
        // Requests camera plus both storage permissions in one dialog; the answer arrives in
        // onRequestPermissionsResult under PICTURE_FROM_CAMERA.
        requestPermissions(
            arrayOf(
                permisoCamara, permisoWriteStorage, permisoReadStorage
            ), PICTURE_FROM_CAMERA
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PICTURE_FROM_CAMERA) {
            // Only the first result is checked, which is the camera permission because of the
            // array order. Denied storage permissions do not block the camera.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent()
            } else {
Toast.makeText(
    this,
    "No se ha dado permiso para acceder a la camara y almacenamiento", Toast.LENGTH_LONG
).show()
            }
        }
    }


    /**
     * Fits the longer side to maxSize and keeps the aspect ratio. For example, 4000x3000 with 1024
     * gives ratio 1.33, so the output is 1024x768, while 3000x4000 gives ratio 0.75 and an output
     * of 768x1024. A square image takes the else branch and becomes 1024x1024, and smaller images
     * are scaled up as well.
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
     * Compresses to JPEG at quality 100 and Base64-encodes with DEFAULT flags, which wrap the
     * output into lines; this string is what goes in uIMAGEN.
     */
    fun getStringImage(bmp: Bitmap): String {
        val baos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val imageBytes = baos.toByteArray()
        val encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT)
        return encodedImage
    }

    private fun addUser() {
     // Does not insert directly. It starts the duplicate lookup, and the insert happens only from
     // that request's response callback.
     Checasihayenexistencia(INVENTARIO!!.text.toString().trim { it <= ' ' })
    }

    private fun addUser2() {
        // The dialog is non-cancelable and is dismissed only by the success or error listener
        // below.
        val loading = ProgressDialog.show(this, "Cargando...", "Favor de Esperar...", false, false)
        val inventario = INVENTARIO!!.text.toString().trim { it <= ' ' }
        val titulo = TITULO!!.text.toString().trim { it <= ' ' }
        val autor = AUTOR!!.text.toString().trim { it <= ' ' }
        val lugar = LUGAR!!.text.toString().trim { it <= ' ' }
        val cantidad = CANTIDAD!!.text.toString().trim { it <= ' ' }
        val editorial = EDITORIAL!!.text.toString().trim { it <= ' ' }
        val descripcion = DESCRIPCION!!.text.toString().trim { it <= ' ' }
        val edicion = EDICION!!.text.toString().trim { it <= ' ' }
        var fecha = SimpleDateFormat("dd/MM/yyyy").format(Date())
        // The date is formatted as day/month/year and then prefixed with an apostrophe before
        // sending.
        fecha = "'$fecha"
        var pdv = PDV!!.text.toString().trim { it <= ' ' }
        var pdc = PDC!!.text.toString().trim { it <= ' ' }
        var descuento = DESCUENTO!!.text.toString().trim { it <= ' ' }
        val proveedor = PROVEEDOR!!.text.toString().trim { it <= ' ' }
        var url = URL!!.text.toString().trim { it <= ' ' }
        if (userImage != null) {
            Log.e("null", "values$userImage")
        } else {
            // When no new image was chosen, the incoming extra is reused. If that extra is
            // missing, the text "null" is sent.
            userImage = intent.getStringExtra("imagen").toString()
        }

        prefs = getSharedPreferences("Preferences", MODE_PRIVATE)
        // Reads the endpoint again from preferences; it is null if no "url" was ever saved.
        val url2 = prefs?.getString("url", null)
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, url2,
            Response.Listener { response ->
                //Dismissing the progress dialog
                loading.dismiss()
Toast.makeText(this, "Se agrego un nuevo Registro con Titulo $titulo", Toast.LENGTH_LONG)
    .show()
// After a successful insert, the screen moves to ActualizarExistencia without extras and closes
// itself.
val intent = Intent(applicationContext, ActualizarExistencia::class.java)

startActivity(intent)
finish() }, Response.ErrorListener { volleyError ->
                //Dismissing the progress dialog
                loading.dismiss()
                //Showing toast
                Toast.makeText(this, volleyError.toString(), Toast.LENGTH_LONG).show()
            }) {
            // Volley calls this when it builds the POST body. The values were read from the fields
            // when the request was created, so edits made afterwards are not sent.
            override fun getParams(): Map<String, String> {
                //Creating parameters
                val params: MutableMap<String, String> = HashMap()
                //Adding parameters
                params["action"] = "insert"
                params["HOJA"] = "EXISTENCIA"
                params["uINVENTARIO"] = inventario
                params["uTITULO"] = titulo
                params["uAUTOR"] = autor
                params["uLUGAR"] = lugar
                params["uCANTIDAD"] = cantidad
                params["uEDITORIAL"] = editorial
                params["uDESCRIPCION"] = descripcion
                params["uEDICION"] = edicion
                params["uFECHA"] = fecha
                params["uPRECIODEVENTA"] = pdv
                params["uPRECIODECOMPRA"] = pdc
                params["uDESCUENTO"] = descuento
                params["uPROVEEDOR"] = proveedor
                params["uURL"] = url
                // Safe to unwrap here because the block above assigns userImage whenever it is
                // null.
                params["uIMAGEN"] = userImage!!
                //returning parameters
                return params
            }
        }
        // Uses a 40000 ms initial timeout with Volley's default retry count and backoff, against
        // 5000 ms for the lookup.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        //Creating a Request Queue
        val requestQueue = Volley.newRequestQueue(this)
        // A new queue is made per request and stopped once that request finishes, so no queue
        // outlives its single call.
        requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
        //Adding request to the queue
        requestQueue.add(stringRequest)
    }

    /**
     * Sends action getBuscarinventario for the given inventory and decides between redirecting to
     * the existing record and inserting.
     */
    private fun Checasihayenexistencia(inventario: String) {
        //Creando prefs
        val prefs: SharedPreferences? = getSharedPreferences("Preferences", MODE_PRIVATE)
        val URL = prefs?.getString("url", null)
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, URL,
            Response.Listener { response ->
                //Showing toast message of the response
                Toast.makeText(this, "Inventario $response", Toast.LENGTH_LONG).show()
                // Needs an exact string match between the whole response body and the trimmed
                // inventory. Any other body, including empty or error text, leads to addUser2 and
                // a new insert.
                if (response == inventario) {
Toast.makeText(this, "Ya Existe un Registro con Inventario = a: $response, Edite su cantidad en Editar Existencia", Toast.LENGTH_LONG)
    .show()

// Passes the inventory so ActualizarExistencia can open the duplicate, then closes this form.
val intent = Intent(applicationContext, ActualizarExistencia::class.java)
intent.putExtra("inventario", inventario)
startActivity(intent)
finish()
}else{
                addUser2()
}
            }, Response.ErrorListener { volleyError ->
                Toast.makeText(this, volleyError.toString(), Toast.LENGTH_LONG).show()
            }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["action"] = "getBuscarinventario"
                params["HOJA"] = "EXISTENCIA"
                params["uINVENTARIOACTUAL"] = inventario
                return params
            }
        }
        // A network or server failure only shows a toast and never calls addUser2, so nothing is
        // inserted.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        //Creating a Request Queue
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
        //Adding request to the queue
        requestQueue.add(stringRequest)
    }


    //method to show file chooser
    private fun showFileChooser() {
        // Opens a system chooser for any image type; the chosen URI comes back in onActivityResult
        // under PICK_IMAGE_REQUEST.
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
            Intent.createChooser(intent, "Seleccionar Imagen"),
            PICK_IMAGE_REQUEST
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is parsed on every call, but it is used only in the scan branch below.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (sepresionoelbotonescanear == false) {
            // Requires both a result Intent and a content URI. A cancelled pick leaves userImage
            // unchanged.
            if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.data != null) {
                val filePath = data.data
                try {
                    val bitmap =
                        MediaStore.Images.Media.getBitmap(contentResolver, filePath)
                    val scalledImage = getResizedBitmap(bitmap, 1024)
                    rbitmap = scalledImage
                    userImage = getStringImage(scalledImage)
                    //Setting image to ImageView
                    IMAGEN!!.setImageBitmap(rbitmap)
                } catch (e: IOException) {
                    // When the bitmap cannot be read, the error is shown, and the previous image
                    // and userImage stay as they were.
                    e.printStackTrace()
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
            // Without an output URI, the camera app returns a small bitmap under the "data" extra.
            // It is then scaled to a longest side of 1024, which usually enlarges it.
            if (requestCode == PICTURE_FROM_CAMERA && resultCode == RESULT_OK) {
                val extras = data!!.extras
                val imageBitmap = extras!!["data"] as Bitmap?
                val scalledImage = getResizedBitmap(imageBitmap!!, 1024)
                rbitmap = scalledImage
                userImage = getStringImage(scalledImage)
                //Setting image to ImageView
                IMAGEN!!.setImageBitmap(rbitmap)
            }
        }
        if (sepresionoelbotonescanear == true) {
            if (result != null) {
                // A null contents value means the scan screen was closed without reading a code.
                if (result.contents == null) {
                    Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(
                        this,
                        "El valor escaneado es: " + result.contents,
                        Toast.LENGTH_LONG
                    ).show()
                    // Writes the scanned text into the inventory field before busqueda, because
                    // busqueda matches records against that field's text.
                    INVENTARIO?.setText(result.contents.toString())
                    busqueda()
                }
            }
            sepresionoelbotonescanear = false
        }
        // This second reset makes the next result be treated as an image result unless initScanner
        // runs again.
        sepresionoelbotonescanear = false
    }

    /**
     * Each button is compared by identity with the stored views. The checks are independent ifs,
     * but one click can match only one view.
     */
    override fun onClick(v: View) {

        if (v === buttonAddUser) {
            addUser()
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
        val scanner = IntentIntegrator(this)
        // Accepts every barcode format and turns on the torch and the beep while scanning.
        scanner.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES) //escanear todos los formatos
        scanner.setPrompt("Escaneando")
        scanner.setTorchEnabled(true)
        scanner.setBeepEnabled(true)
        scanner.initiateScan()
        // The flag is set after the scan is launched, but its result arrives only later in
        // onActivityResult, so it is already true by then.
        sepresionoelbotonescanear = true
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app can handle image capture, nothing happens and the user gets no feedback.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(takePictureIntent, PICTURE_FROM_CAMERA)
        }
    }
/**
 * Looks through local records for an existing inventory that contains the field text and opens
 * EditarExistencia for the first match.
 */
private fun busqueda() {

    //Crear objeto de base de datos Sqlite
    val baseDatos = TABLACRUDExistencia(this).registros
    // Sorting by titulo decides which matching record is found first when several contain the
    // text.
    if (baseDatos!!.size > 1) {
        baseDatos.sortBy { it.titulo }
    }
    var i = 0
    while (i < baseDatos.size) {
        if (baseDatos[i].inventario != null) {  //consulto .inventario y que no sea nulo
            // Uses a substring match, not equality. For example, field text "123" matches a stored
            // "ABC12345", and an empty field matches every non-null inventory.
            if (baseDatos[i].inventario!!.contains(INVENTARIO?.text.toString()) == true) {
                // Only stored inventories longer than 5 characters trigger the redirect. A stored
                // "123" matches the text but is skipped.
                if (baseDatos[i].inventario!!.toString().length>5) {
                    Toast.makeText(
                        this,
                        "Ya existe un registro con inventario: ${baseDatos[i].inventario} Se pasara a Edicion",
                        Toast.LENGTH_LONG
                    ).show()
                    val intent = Intent(applicationContext, EditarExistencia::class.java)
                    intent.putExtra(
                        "inventario",
                        baseDatos[i].inventario.toString()
                    )
                    startActivity(intent)
                    finish()
                    // Stops after the first redirect so only one EditarExistencia screen is
                    // started.
                    break
                }
            }
        }
        i++
    }
}

}
