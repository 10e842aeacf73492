/*
 * Feeds a list of TablaVendidos records to an Android AdapterView, one templategridvendidos row
 * per record. getCount and getItem read the shared items list. getView either inflates a new row
 * and caches its seventeen TextView lookups in a ViewHolder kept as the view's tag, or reuses a
 * recycled row together with the holder already in its tag. Each call then copies the record's
 * seventeen text fields into those views.
 */
package com.ejemplo.bibliotecavisual

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class AdaptadorVendidos (var context: Context, items:ArrayList<TablaVendidos>):
    BaseAdapter() {
    /**
     * The list is held by reference, so edits the caller makes to it are seen by later getCount
     * and getView calls; if it is set to null, getCount and getItem throw.
     */
    var items: ArrayList<TablaVendidos>? = items

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        //inflar la vista para nuestro diseño
        val vista: View
        val holder: ViewHolder?
        if (convertView == null) {
            // Inflating without a parent means the layout parameters declared on the template's
            // root element are not applied.
            vista = LayoutInflater.from(context).inflate(R.layout.templategridvendidos, null)
            holder = ViewHolder(vista)
            // With the holder in the tag, a recycled row skips the seventeen findViewById lookups
            // the next time it is used.
            vista.tag = holder
        } else {
            vista = convertView
            // Checked cast: if a recycled view's tag is not a ViewHolder, holder is null and the
            // null-safe assignments below leave that row's text unchanged.
            holder = vista.tag as? ViewHolder
        }
        var item = items?.get(position)

        // A null item or a null field sets the text to null, and the TextView then shows empty
        // text.
        holder?.inventario?.text = item?.inventario
        holder?.titulo?.text = item?.titulo
        holder?.autor?.text = item?.autor
        holder?.lugar?.text = item?.lugar
        holder?.cantidad?.text = item?.cantidad
        holder?.editorial?.text = item?.editorial
        holder?.descripcion?.text = item?.descripcion
        holder?.edicion?.text = item?.edicion
        holder?.fecha?.text = item?.fecha
        holder?.preciodeventa?.text = item?.preciodeventa
        holder?.preciodecompra?.text = item?.preciodecompra
        holder?.descuento?.text = item?.descuento
        holder?.proveedor?.text = item?.proveedor
        holder?.url?.text = item?.url
        holder?.imagen?.text = item?.imagen
        holder?.nombre?.text = item?.nombre
        holder?.fechaventa?.text = item?.fechaventa

        return vista
    }

    override fun getItem(position: Int): Any {
        // Throws NullPointerException when items is null; a position outside the list throws from
        // the list itself.
        return items?.get(position)!!
    }

    override fun getItemId(position: Int): Long {
        // The row position doubles as the ID, so IDs shift whenever records are inserted or
        // removed ahead of a row.
        return position.toLong()
    }

    override fun getCount(): Int {
        return items?.size!!
    }

    /**
     * Caches one row's child views. Any field stays null if the template has no view with that ID.
     */
    private class ViewHolder(vista: View) {
        var inventario: TextView? = null
        var titulo: TextView? = null
        var autor: TextView? = null
        var lugar: TextView? = null
        var cantidad: TextView? = null
        var editorial: TextView? = null
        var descripcion: TextView? = null
        var edicion: TextView? = null
        var fecha: TextView? = null
        var preciodeventa: TextView? = null
        var preciodecompra: TextView? = null
        var descuento: TextView? = null
        var proveedor: TextView? = null
        var url: TextView? = null
        var imagen: TextView? = null
        var nombre: TextView? = null
        var fechaventa: TextView? = null

        init {
            inventario = vista.findViewById(R.id.INVENTARIO)
            titulo = vista.findViewById(R.id.TITULO)
            autor = vista.findViewById(R.id.AUTOR)
            lugar = vista.findViewById(R.id.LUGAR)
            cantidad = vista.findViewById(R.id.CANTIDAD)
            editorial = vista.findViewById(R.id.EDITORIAL)
            descripcion = vista.findViewById(R.id.DESCRIPCION)
            edicion = vista.findViewById(R.id.EDICION)
            fecha = vista.findViewById(R.id.FECHA)
            preciodeventa = vista.findViewById(R.id.PRECIO_DE_VENTA)
            preciodecompra = vista.findViewById(R.id.PRECIO_DE_COMPRA)
            descuento = vista.findViewById(R.id.DESCUENTO)
            proveedor = vista.findViewById(R.id.PROVEEDOR)
            url = vista.findViewById(R.id.URL)
            imagen = vista.findViewById(R.id.IMAGEN)
            nombre = vista.findViewById(R.id.NOMBRE)
            fechaventa = vista.findViewById(R.id.FECHAVENTA)

        }
    }



}
