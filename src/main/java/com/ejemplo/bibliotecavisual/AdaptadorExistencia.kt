package com.ejemplo.bibliotecavisual

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class AdaptadorExistencia: BaseAdapter {

    var items:ArrayList<TablaExistencia>? = null
    var context: Context

    constructor(context: Context, items: ArrayList<TablaExistencia>) : super() {
        this.items = items
        this.context = context
    }

    override fun getCount(): Int {
        // The constructor always sets items, so this throws only if items is later set to null.
        return this.items?.size!!
        //cantidad de datos que voy a cargar en el gridview
    }

    override fun getItem(position: Int): Any {
        // A position outside the list throws from ArrayList.get before the !! is reached.
        return this.items?.get(position)!!
        //retornar el articulo(clase) que va a llegar
    }

    override fun getItemId(position: Int): Long {
        // The id is the position itself, so it shifts when earlier rows are added or removed.
        return position.toLong()
        //retornamos la posicion (X) es el parámetro position
    }

    //template, cuando aparece gridview, tratando de construir ese articulo
    //vamos a utilizar una clase como parte del Adaptador, de esa forma podremos reutilizar las vistas, aprovechando la memoria y el espacio.
    //reciclar visualizacion
    private class ViewHolder(vista: View){
        /**
         * These lookups run once per inflated view. An id missing from the template gives null,
         * and getView then skips that field.
         */
        var inventario: TextView? = vista.findViewById(R.id.INVENTARIO)
        var titulo: TextView ? = vista.findViewById(R.id.TITULO)
        var autor: TextView ? = vista.findViewById(R.id.AUTOR)
        var lugar: TextView ? = vista.findViewById(R.id.LUGAR)
        var cantidad: TextView ? = vista.findViewById(R.id.CANTIDAD)
        var editorial: TextView? = vista.findViewById(R.id.EDITORIAL)
        var descripcion: TextView ? = vista.findViewById(R.id.DESCRIPCION)
        var edicion: TextView ? = vista.findViewById(R.id.EDICION)
        var fecha: TextView ? = vista.findViewById(R.id.FECHA)
        var preciodeventa: TextView ? = vista.findViewById(R.id.PRECIO_DE_VENTA)
        var preciodecompra: TextView ? = vista.findViewById(R.id.PRECIO_DE_COMPRA)
        var descuento: TextView ? = vista.findViewById(R.id.DESCUENTO)
        var proveedor: TextView ? = vista.findViewById(R.id.PROVEEDOR)
        var url: TextView? = vista.findViewById(R.id.URL)
        var imagen: TextView ? = vista.findViewById(R.id.IMAGEN)
    }

    //para pasar los datos que necesitaremos a cada template
    override fun getView(position:Int, convertView: View?, parent: ViewGroup?): View {
        var vista = convertView
        //carga inflado con el layout
        var holder: ViewHolder? = null
        if(vista==null){
            //vamos a construir el template
            val autor = LayoutInflater.from(this.context)
            // With a null parent, the layout_ attributes on the template's root are not applied.
            vista = autor.inflate(R.layout.templategridexistencia,null)//nombre del archivo template
            //una vez que esta construido, he guardado en la vista, le colocamos la info
            holder = ViewHolder(vista)
            // The holder is stored on the view, so a recycled view skips every findViewById.
            vista.tag = holder
        }else{
            // If the tag is not a ViewHolder, holder is null and no text below is set.
            holder = vista?.tag as? ViewHolder//el objecto que me llega es de esa clase, conversion de objeto
        }
        //aqui le vamos a pasar los datos del elemento en esa posicion
        val existencia = this.items?.get(position)
        // Every field is rewritten because a recycled view still shows the previous row's text. A
        // null value clears the text.
        holder?.inventario?.text = existencia?.inventario
        holder?.titulo?.text = existencia?.titulo
        holder?.autor?.text = existencia?.autor
        holder?.lugar?.text = existencia?.lugar
        holder?.cantidad?.text = existencia?.cantidad
        holder?.editorial?.text = existencia?.editorial
        holder?.descripcion?.text = existencia?.descripcion
        holder?.edicion?.text = existencia?.edicion
        holder?.fecha?.text = existencia?.fecha
        holder?.preciodeventa?.text = existencia?.preciodeventa
        holder?.preciodecompra?.text = existencia?.preciodecompra
        holder?.descuento?.text = existencia?.descuento
        holder?.proveedor?.text = existencia?.proveedor
        holder?.url?.text = existencia?.url
        holder?.imagen?.text = existencia?.imagen
        return vista!!
    }

}
