/*
 * Shows, full screen, the image whose URL arrives in the "imagenurl" extra, with the bv drawable
 * shown first and kept if the load fails. Tapping the image closes the screen.
 */
package com.ejemplo.bibliotecavisual

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.squareup.picasso.Picasso

class VerImagenGrande : AppCompatActivity() {
    var urlimagen: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ver_imagen_grande)

        urlimagen = intent.getStringExtra("imagenurl")
        val imagengrande =
            findViewById<View>(R.id.imagenGrande) as ImageView
        imagengrande.setImageDrawable(resources.getDrawable(R.drawable.bv))
        if (urlimagen.toString() != "") {
            // Picasso loads in the background, so the bv drawable set above stays visible until
            // the download finishes.
            Picasso.with(this).load(urlimagen).error(R.drawable.bv).into(imagengrande)
        }
        imagengrande.setOnClickListener {
            finish()
        }


    }

}
