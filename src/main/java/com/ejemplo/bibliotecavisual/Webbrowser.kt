/*
 * Hosts a WebView on the Google Books advanced search so that a book's details can be pulled from
 * the page into a new inventory record. The button listeners are only attached once a page
 * finishes loading, so neither button does anything before the first load completes. Scanning a
 * barcode stores the code in INVENTARIO. busqueda then checks it against existing records and
 * opens EditarExistencia on a match; otherwise the browser searches Google Books for that ISBN.
 * Pressing the data button runs JavaScript on the current page to read the cover image and the
 * metadata table. Those values are then sent as extras to AgregarRegistro.
 */
package com.ejemplo.bibliotecavisual

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import org.json.JSONObject

class Webbrowser : AppCompatActivity() {

    /**
     * Every page load and every data extraction goes through this WebView; the back button also
     * navigates its history before leaving the activity.
     */
    private var browser: WebView? = null
    private var botonobtenerdatos: Button? = null
    private var botoncode: Button? = null
    /**
     * Holds the last scanned code; busqueda matches records against it and onActivityResult uses
     * it in the search URL.
     */
    var INVENTARIO: String? = null
    var TITULO: String? = null
    var LUGAR: String? = null
    var AUTOR: String? = null
    var PROVEEDOR: String? = null
    var EDITORIAL: String? = null
    var EDICION: String? = null
    /**
     * Set from the cover image's src when the data button is pressed, then sent as the "imagen"
     * extra.
     */
    var IMAGEN: String? = null
    var CANTIDAD: String? = null
    var PRECIODEVENTA: String? = null
    var PRECIODECOMPRA: String? = null
    var DESCUENTO: String? = null
    var DESCRIPCION: String? = null
    /**
     * Captures the page address at the moment the data button is pressed and is sent as the "url"
     * extra.
     */
    var URL: String? = null
    var FECHA: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.webbrowser)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.title = "Agregar Desde Internet"

        supportActionBar!!.setDisplayShowHomeEnabled(true)
        botonobtenerdatos = findViewById<View>(R.id.botonobtenerdatos) as Button
        botoncode = findViewById<View>(R.id.botoncode) as Button
        browser = findViewById<View>(R.id.wb1) as WebView

        browser!!.settings.javaScriptEnabled = true

        browser!!.settings.allowFileAccess = true
        browser!!.settings.databaseEnabled = true
        browser!!.settings.loadWithOverviewMode = true
        browser!!.settings.domStorageEnabled = true
        browser!!.settings.allowFileAccess = true
        browser!!.settings.javaScriptCanOpenWindowsAutomatically = true
        browser!!.clearCache(false)
        browser!!.settings.builtInZoomControls = true
        browser!!.setWebViewClient(object : WebViewClient() {

            // Runs after every page load, so it re-attaches both button listeners each time; each
            // assignment replaces the previous listener rather than adding another.
            override fun onPageFinished(view: WebView, url: String) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // evaluateJavascript, used throughout this class, needs API 19 (KITKAT), which
                    // is why the scanner button is wired inside this version check.
                    botoncode?.setOnClickListener { v -> initScanner() }

                    // On a book detail page, the link with id sidebar-atb-link is followed
                    // automatically, which triggers another onPageFinished for the new page.
                    if (url != "null" && url.contains("https://books.google.com.mx/books?id=")) {
                        browser!!.evaluateJavascript("javascript:document.getElementById('sidebar-atb-link').href;") { value ->

                            var variable = value.replace("\"", "")

                            // evaluateJavascript delivers a missing element's result as JSON null;
                            // once the quotes are stripped, that is the text "null", so no
                            // navigation happens when the link is absent.
                            if (variable != "null") {

                                browser!!.loadUrl(variable)
                            }
                        }
                    }
                }
                botonobtenerdatos?.setOnClickListener { v ->


                    if (browser!!.url == "null") {

                    } else {
                        // Extras are added to this intent by the metadata callback below, and that
                        // callback is also the one that starts the activity.
                        val TOExistencia = Intent(applicationContext, AgregarRegistro::class.java)
                        // The result comes back as a JSON string literal; stripping the double
                        // quotes leaves the bare image URL.
                        browser!!.evaluateJavascript("document.getElementById('summary-frontcover').src;") { value ->

                            var variable = value.replace("\"", "")

                            IMAGEN = variable

                        }
                        URL = "${browser!!.url}"
                        browser!!.evaluateJavascript("document.getElementById('metadata_content_table').innerText;") { value ->

                            var variable = value.replace("\"", "")
                            // evaluateJavascript returns innerText as a JSON string, so each line
                            // break arrives as a backslash followed by 'n'. Splitting on the
                            // backslash leaves every fragment after the first starting with 'n'.
                            // For example, Título\nEl libro\nAutor\nAna becomes [Título, nEl
                            // libro, nAutor, nAna].
                            // Cada etiqueta va seguida de su valor en el siguiente fragmento
                            val Cadena = variable.split("\\")
                            // i tracks the position of Palabra so that Cadena[i + 1] is the value
                            // fragment right after the label.
                            var i = 0
                            for (Palabra in Cadena) {
                                // "Título" is compared without the 'n' prefix because it is the
                                // first line of the table. Tracing the existing example, when i=0
                                // Cadena[1] is "nEl libro", and substring(1) drops the leading 'n'
                                // to give "El libro".
                                if (Palabra == "Título") {

                                    val NTitulo = Cadena[i + 1].substring(1)

                                    TOExistencia.putExtra("titulo", NTitulo)

                                }
                                // The later labels keep the 'n' left over from the split; for
                                // example, when i=2 and Palabra is "nAutor", Cadena[3] "nAna"
                                // becomes "Ana".
                                if (Palabra == "nAutor") {

                                    val NAutor = Cadena[i + 1].substring(1)
                                    TOExistencia.putExtra("autor", NAutor)

                                }
                                if (Palabra == "nEdición") {

                                    val NEdicion = Cadena[i + 1].substring(1)
                                    TOExistencia.putExtra("edicion", NEdicion)

                                }
                                if (Palabra == "nEditor") {

                                    val NEditorial = Cadena[i + 1].substring(1)
                                    TOExistencia.putExtra("editorial", NEditorial)


                                }
                                // The ISBN is sent under the key "inventario", the same field that
                                // busqueda matches scanned codes against.
                                if (Palabra == "nISBN") {

                                    val NIsbn = Cadena[i + 1].substring(1)
                                    TOExistencia.putExtra("inventario", NIsbn)


                                }
                                if (Palabra == "nN.º de páginas") {

                                    val NDescripcion = Cadena[i + 1].substring(1)
                                    TOExistencia.putExtra("descripcion", NDescripcion)

                                }

                                // Increments on every fragment, matched or not, so that i stays
                                // equal to Palabra's index.
                                i++
                            }

                            // Runs inside the metadata callback, after every label has been
                            // examined; labels missing from the table simply add no extra.
                            TOExistencia.putExtra("url", "${URL}")
                            TOExistencia.putExtra("imagen", "${IMAGEN}")

                            startActivity(TOExistencia)
                            // Closing this activity means that pressing back in AgregarRegistro
                            // does not return to the browser.
                            finish()

                        }

                    }
                }
            }

            // Returning true after loading the URL here keeps every link inside this WebView
            // instead of handing it to an external browser.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }
        })
        // This is the starting page each time the activity is created.
        browser!!.loadUrl("https://books.google.es/advanced_book_search")
    }

    /**
     * Launches the ZXing scanner for all barcode formats, with the torch and a beep; the result
     * arrives in onActivityResult.
     */
    private fun initScanner() {
        val intentIntegrator = IntentIntegrator(this)
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
        intentIntegrator.setPrompt("Escaneando")
        intentIntegrator.setTorchEnabled(true)
        intentIntegrator.setBeepEnabled(true)
        intentIntegrator.initiateScan()


    }

    /**
     * parseActivityResult yields null for requests that are not scan results, so those are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //Obtenemos el resultado proveniente de la actividad del escaneo
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode,data)
        if (result != null) {
            //obtenemos el valor decodificado del código

            if (result.contents == null){
                // A result whose contents are null means the user left the scanner without reading
                // a code.
                Toast.makeText(this,"Cancelado",Toast.LENGTH_LONG).show()
            }else{
                Toast.makeText(this,"El valor escaneado es: " + result.contents,Toast.LENGTH_LONG).show()
                INVENTARIO= result.contents.toString()
                // Must run after INVENTARIO is set, because busqueda reads it to look for an
                // existing record.
                busqueda()
                // JSONObject.quote turns the scanned text into an escaped JavaScript string
                // literal, so quotes or backslashes in the code cannot break the script that fills
                // the as_isbn field.
                browser!!.evaluateJavascript("document.getElementById('as_isbn').value=${JSONObject.quote(INVENTARIO)};", null)
                // tbm=bks limits the results to books, and q=isbn: searches by the scanned code.
                var url="https://www.google.es/search?hl=es&tbo=p&tbm=bks&q=isbn:${INVENTARIO}&num=10"
                browser!!.loadUrl(url)
            }


        }
    }

    /**
     * Compares the scanned code with every stored record and, on the first hit, switches to
     * editing that record.
     */
    private fun busqueda() {
        val existencias = TABLACRUDExistencia(this).registros

        if (existencias != null) {
            // Sorting by title decides which record is found first when more than one contains the
            // code, and only that first one is opened.
            if (existencias.size > 1) existencias.sortBy { it.titulo }
        }

        for (l in existencias!!) {

            // The match is a substring test on records whose inventario is longer than five
            // characters. For example, INVENTARIO "9788" matches "9788401352836" (13 characters),
            // while a stored value like "123" never matches.
            if ((l.inventario != null)&&(l.inventario!!.contains("${INVENTARIO}"))&&(l.inventario!!.length>5)){
                Toast.makeText(
                    this,
                    "Ya existe un registro con inventario: " + "${l.inventario}" + " Se pasara a Edicion",
                    Toast.LENGTH_LONG
                ).show()


                // Only the inventario is passed, so EditarExistencia is given just the key of the
                // matched record.
                val ETOExistencia = Intent(applicationContext, EditarExistencia::class.java)
                ETOExistencia.putExtra("inventario", "${l.inventario}")
                startActivity(ETOExistencia)
                finish()
                break


            }

        }


    }

    private fun fLUGAR() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Agregue El Lugar")

        val input = EditText(this)
        input.hint = "Agregue El Lugar"
        input.inputType = InputType.TYPE_CLASS_TEXT
        builder.setView(input)

        builder.setPositiveButton("OK",
            DialogInterface.OnClickListener { _, _ ->
                LUGAR = input.text.toString()


            })
        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
        builder.show()
    }

    private fun fCANTIDAD() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Agregue La Cantidad")

        val input = EditText(this)
        input.hint = "Agregue La Cantidad"
        input.inputType = InputType.TYPE_CLASS_NUMBER
        builder.setView(input)

        builder.setPositiveButton("OK",
            DialogInterface.OnClickListener { _, _ ->
                CANTIDAD = input.text.toString()


            })
        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
        builder.show()
    }

    private fun fPRECIODEVENTA() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Agregue El Precio de Venta")

        val input = EditText(this)
        input.hint = "Agregue El Precio de Venta"
        input.inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL
        builder.setView(input)

        builder.setPositiveButton("OK",
            DialogInterface.OnClickListener { _, _ ->
                PRECIODEVENTA = input.text.toString()


            })
        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
        builder.show()
    }

    private fun fPRECIODECOMPRA() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Agregue El Precio de Compra")

        val input = EditText(this)
        input.hint = "Agregue El Precio de Compra"
        input.inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL
        builder.setView(input)

        builder.setPositiveButton("OK",
            DialogInterface.OnClickListener { _, _ ->
                PRECIODECOMPRA = input.text.toString()


            })
        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
        builder.show()
    }

    private fun fDESCUENTO() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Agregue El Descuento")

        val input = EditText(this)
        input.hint = "Agregue El Dexcuento"
        input.inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL
        builder.setView(input)

        builder.setPositiveButton("OK",
            DialogInterface.OnClickListener { _, _ ->
                DESCUENTO = input.text.toString()


            })
        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
        builder.show()
    }

    private fun fPROVEEDOR() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Agregue El Proveedor")

        val input = EditText(this)
        input.hint = "Agregue El Proveedor"
        input.inputType = InputType.TYPE_CLASS_TEXT
        builder.setView(input)

        builder.setPositiveButton("OK",
            DialogInterface.OnClickListener { _, _ ->
                PROVEEDOR = input.text.toString()


            })
        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
        builder.show()
    }

    /**
     * Walks back through the WebView's page history first; the activity itself is only left once
     * there is no earlier page.
     */
    override fun onBackPressed() {
        if (browser!!.canGoBack()) {
            browser!!.goBack()
        } else {

            super.onBackPressed()
        }
    }

}
