/*
 * Collects a new user's details from a form, plus an optional photo from the gallery or camera and
 * an optional credential value read from a barcode scan, then posts them all to a server. Every
 * button goes through onClick. The photo paths end in onActivityResult, which shrinks the bitmap
 * to at most 1024 px on its longer side, shows it, and keeps it as Base64 text in userImage for
 * addUser. The scanner and the photo pickers share onActivityResult, so a boolean flag set by
 * initScanner decides which branch handles the result. The server address is read from the "url"
 * entry of the "Preferences" shared preferences.
 */
package com.ejemplo.bibliotecavisual

import android.Manifest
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
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.zxing.integration.android.IntentIntegrator

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class UsuarioNuevo : AppCompatActivity(), View.OnClickListener {

    private var NOMBRE: EditText? = null
    private var CREDENCIAL: EditText? = null
    private var TELEFONO: EditText? = null
    private var CORREO: EditText? = null
    private var PAIS: EditText? = null
    private var ESTADO: EditText? = null
    private var CIUDAD: EditText? = null
    private var DIRECCION: EditText? = null
    private var IMAGEN: ImageView? = null
    /**
     * Base64 JPEG of the chosen photo. It stays null until a gallery or camera result arrives, and
     * addUser sends it as uIMAGEN.
     */
    var userImage: String? = null
    var rbitmap: Bitmap? = null

    private var buttonAddIDC: ImageButton? = null
    private var buttonAddUser: Button? = null
    private var buttonAddImage: ImageButton? = null
    private var buttoncode: Button? = null
    private val PICK_IMAGE_REQUEST = 1
    /**
     * This request code serves both the permission request in solicitudpermisos and the camera
     * activity in dispatchTakePictureIntent.
     */
    private val PICTURE_FROM_CAMERA = 2
    var prefs: SharedPreferences? = null
    var permisoCamara = Manifest.permission.CAMERA
    var permisoWriteStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE
    var permisoReadStorage = Manifest.permission.READ_EXTERNAL_STORAGE
    /**
     * True only between initiateScan and the next onActivityResult, where it sends the result to
     * the scan branch instead of the image branches.
     */
    private var sepresionoelbotonescanear: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.usuario_nuevo)
        buttoncode = findViewById(R.id.btnauScanner)
        prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setIcon(R.drawable.bv)
        supportActionBar!!.title = "Agregar Usuario"
        NOMBRE = findViewById(R.id.et_uNOMBRE)
        CREDENCIAL = findViewById(R.id.et_uCREDENCIAL)
        TELEFONO = findViewById(R.id.et_uTELEFONO)
        CORREO = findViewById(R.id.et_uCORREO)
        PAIS = findViewById(R.id.et_uPAIS)
        ESTADO = findViewById(R.id.et_uESTADO)
        CIUDAD = findViewById(R.id.et_uCIUDAD)
        DIRECCION = findViewById(R.id.et_uDIRECCION)
        IMAGEN = findViewById(R.id.iv_auphoto)

        buttonAddUser = findViewById(R.id.btn_auadd_user)
        buttonAddImage = findViewById(R.id.btn_uimage)
        buttonAddIDC = findViewById(R.id.btn_ucamara)
        buttoncode?.setOnClickListener(this)
        buttonAddImage?.setOnClickListener(this)
        buttonAddUser?.setOnClickListener(this)
        buttonAddIDC?.setOnClickListener(this)
    }


    /**
     * Both branches of the rationale check call solicitudpermisos, so the outcome is the same
     * whether or not the user refused before.
     */
    fun pedirpermisos() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permisoCamara)) {
            //el usuario ya nos habia rechazado antes
            solicitudpermisos()
        } else {

            solicitudpermisos()
        }
    }

    fun solicitudpermisos() {
        // Requests the camera and both storage permissions in a single dialog. The answer arrives
        // in onRequestPermissionsResult under PICTURE_FROM_CAMERA.
        requestPermissions(
            arrayOf(
                permisoCamara,
                permisoWriteStorage,
                permisoReadStorage
            ), PICTURE_FROM_CAMERA
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PICTURE_FROM_CAMERA) {
            // Only the first result decides whether the camera opens, and that is the camera
            // permission because of its order in the request array. The storage results are not
            // checked.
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
     * Sets the longer side to maxSize and keeps the aspect ratio. For example, 2000x1000 has ratio
     * 2.0 and becomes 1024x512, while 1000x2000 has ratio 0.5 and becomes 512x1024. A square has
     * ratio 1, takes the else branch and becomes 1024x1024. Smaller images are enlarged the same
     * way.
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
     * Compresses to JPEG at quality 100, then applies Base64 with DEFAULT flags, which breaks the
     * output into lines.
     */
    fun getStringImage(bmp: Bitmap): String {
        val baos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val imageBytes = baos.toByteArray()
        val encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT)
        return encodedImage
    }

    private fun addUser() {

        // The dialog cannot be cancelled by the user, so it stays up until one of the two Volley
        // listeners dismisses it.
        val loading = ProgressDialog.show(this, "Cargando...", "Favor de Esperar...", false, false)

        // The trim predicate removes leading and trailing characters whose code is at most a
        // space, so control characters go as well as blanks.
        var nombre = NOMBRE!!.text.toString().trim { it <= ' ' }

        var credencial = CREDENCIAL!!.text.toString().trim { it <= ' ' }

        var telefono = TELEFONO!!.text.toString().trim { it <= ' ' }

        var correo = CORREO!!.text.toString().trim { it <= ' ' }

        var pais = PAIS!!.text.toString().trim { it <= ' ' }

        var estado = ESTADO!!.text.toString().trim { it <= ' ' }

        var ciudad = CIUDAD!!.text.toString().trim { it <= ' ' }

        var direccion = DIRECCION!!.text.toString().trim { it <= ' ' }
        // Today's date formatted as day/month/year, with a single-quote character in front.
        var fecha = "'" + SimpleDateFormat("dd/MM/yyyy").format(Date())

        Log.e("null", "values" + userImage)

        prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        // Stays null if no "url" preference was ever saved.
        val serverUrl = prefs?.getString("url", null)
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, serverUrl,
            Response.Listener<String> { response ->
                loading.dismiss()
                Toast.makeText(
                    this@UsuarioNuevo,
                    "Se agrego un nuevo Registro con Nombre $nombre",
                    Toast.LENGTH_LONG
                ).show()

                // Closes this form before opening the user list, so Back does not return to the
                // submitted form.
                finish()
                val i = Intent(getApplicationContext(), ActualizarUsuarios::class.java)
                startActivity(i)

            },
            Response.ErrorListener { error ->
                loading.dismiss()
                Toast.makeText(this@UsuarioNuevo, error.toString(), Toast.LENGTH_LONG).show()

            }) {
            // Volley calls this when it builds the body. The values are the locals captured when
            // addUser ran, so edits made to the fields after the tap are not sent.
            override fun getParams(): MutableMap<String?, String?> {
                val params: MutableMap<String?, String?> = HashMap()
                params["action"] = "insert_usuario"
                params["HOJA"] = "USUARIOS"
                params["uNOMBRE"] = nombre
                params["uCREDENCIAL"] = credencial
                params["uTELEFONO"] = telefono
                params["uCORREO"] = correo
                params["uPAIS"] = pais
                params["uESTADO"] = estado
                params["uCIUDAD"] = ciudad
                params["uDIRECCION"] = direccion
                params["uFECHA"] = fecha
                params["uIMAGEN"] = userImage!!

                return params
            }
        }
        // Uses a 40-second timeout and one retry. The backoff multiplier of 1 keeps the same
        // timeout on the retry.
        stringRequest.retryPolicy = DefaultRetryPolicy(40000, 1, 1f)

        // A new queue is created for each submission. The finished listener stops it once the
        // request completes, whether it succeeded or failed.
        val rQueue = Volley.newRequestQueue(this)
        rQueue.addRequestFinishedListener<String> { rQueue.stop() }
        rQueue.add(stringRequest)
    }


    private fun showFileChooser() {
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

        // Parsed before the flag is checked. parseActivityResult returns null for request codes
        // that do not belong to the scanner.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)


        // Image results are handled only when no scan is pending.
        if (sepresionoelbotonescanear == false) {
            if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.data != null) {
                val filePath = data.data
                var bitmap: Bitmap?
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(contentResolver, filePath)
                    // Resizes first, so both the preview and the uploaded text use the reduced
                    // bitmap.
                    rbitmap = getResizedBitmap(bitmap, 1024)
                    userImage = getStringImage(rbitmap!!)
                    IMAGEN!!.setImageBitmap(rbitmap)
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                }
            }

            if (requestCode == PICTURE_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
                // The camera app returns a small bitmap in the "data" extra because no output file
                // was given with the capture intent.
                val extras = data!!.extras
                val imageBitmap = extras!!["data"] as Bitmap?
                rbitmap = getResizedBitmap(imageBitmap!!, 1024)
                userImage = getStringImage(rbitmap!!)
                IMAGEN!!.setImageBitmap(rbitmap)
            }
        }

        if (sepresionoelbotonescanear == true) {
            if (result != null) {
                if (result.contents == null) {
                    Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "El valor escaneado es: " + result.contents, Toast.LENGTH_LONG).show()
                    // The scanned text replaces whatever the credential field held, and the user
                    // can still edit it before submitting.
                    CREDENCIAL?.setText(result.contents.toString())
                }
            }

            sepresionoelbotonescanear = false
        }//close if
        // Also reset outside the scan branch, so the flag is false after every result.
        sepresionoelbotonescanear = false
    }

    override fun onClick(v: View?) {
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
        val intentIntegrator = IntentIntegrator(this)
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
        intentIntegrator.setPrompt("Escaneando")
        intentIntegrator.setTorchEnabled(true)
        intentIntegrator.setBeepEnabled(true)
        intentIntegrator.initiateScan()
        // Set once initiateScan has launched the scanner. The scan result arrives later in
        // onActivityResult, which reads this flag.
        sepresionoelbotonescanear = true
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no installed app handles image capture, nothing happens and no message is shown.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(takePictureIntent, PICTURE_FROM_CAMERA)
        }
    }
}
