/*
 * Shows a list of TablaPrestados records in an AdapterView, one row per record. getView inflates
 * the row layout only when no recycled view is passed in, caches that row's TextView lookups in a
 * ViewHolder kept as the view tag, and then copies each record field into its TextView. Edits to
 * items change what later calls return.
 */
package com.ejemplo.bibliotecavisual

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class AdaptadorPrestados(
    var context: Context,
    items: ArrayList<TablaPrestados>
) : BaseAdapter() {

    /**
     * getCount and getItem assert this is non-null, so setting it to null makes them throw
     * NullPointerException.
     */
    var items: ArrayList<TablaPrestados>? = items

    override fun getCount(): Int = items?.size!!
    /**
     * Returns the TablaPrestados itself, typed as Any; an out-of-range position throws from
     * ArrayList.get.
     */
    override fun getItem(position: Int): Any = items?.get(position)!!
    /**
     * The id is the position, so getItemId(3) is 3 whatever record sits there.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder?
        val vista = if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            val inflado = inflater.inflate(R.layout.templategridprestados, null)
            holder = ViewHolder(inflado)
            // The tag lets a later call that gets this row back as convertView reuse the cached
            // lookups.
            inflado.tag = holder
            inflado
        } else {
            val guardado = convertView.tag
            // If the tag is not a ViewHolder, holder stays null, every safe-call below is skipped
            // and the row keeps its old text.
            holder = if (guardado is ViewHolder) guardado else null
            convertView
        }

        val prestado = items?.get(position)

        holder?.inventario?.text = prestado?.inventario
        holder?.titulo?.text = prestado?.titulo
        holder?.autor?.text = prestado?.autor
        holder?.lugar?.text = prestado?.lugar
        holder?.cantidad?.text = prestado?.cantidad
        holder?.editorial?.text = prestado?.editorial
        holder?.descripcion?.text = prestado?.descripcion
        holder?.edicion?.text = prestado?.edicion
        holder?.fecha?.text = prestado?.fecha
        holder?.preciodeventa?.text = prestado?.preciodeventa
        holder?.preciodecompra?.text = prestado?.preciodecompra
        holder?.descuento?.text = prestado?.descuento
        holder?.proveedor?.text = prestado?.proveedor
        holder?.url?.text = prestado?.url
        holder?.imagen?.text = prestado?.imagen

        holder?.nombre?.text = prestado?.nombre
        holder?.fechaprestamo?.text = prestado?.fechaprestamo

        return vista!!
    }

    /**
     * Lookups run once per inflated row; a field is null when the layout lacks that id, and
     * getView then skips it.
     */
    private class ViewHolder(vista: View) {
        var inventario: TextView? = vista.findViewById(R.id.INVENTARIO)
        var titulo: TextView? = vista.findViewById(R.id.TITULO)
        var autor: TextView? = vista.findViewById(R.id.AUTOR)
        var lugar: TextView?  = vista.findViewById(R.id.LUGAR)
        var cantidad: TextView?  = vista.findViewById(R.id.CANTIDAD)
        var editorial: TextView? = vista.findViewById(R.id.EDITORIAL)
        var descripcion: TextView? = vista.findViewById(R.id.DESCRIPCION)
        var edicion: TextView? = vista.findViewById(R.id.EDICION)
        var fecha: TextView? = vista.findViewById(R.id.FECHA)
        var preciodeventa: TextView? = vista.findViewById(R.id.PRECIO_DE_VENTA)
        var preciodecompra: TextView? = vista.findViewById(R.id.PRECIO_DE_COMPRA)
        var descuento: TextView? = vista.findViewById(R.id.DESCUENTO)
        var proveedor: TextView? = vista.findViewById(R.id.PROVEEDOR)
        var url: TextView? = vista.findViewById(R.id.URL)
        var imagen: TextView? = vista.findViewById(R.id.IMAGEN)

        var nombre: TextView? = vista.findViewById(R.id.NOMBRE)
        var fechaprestamo: TextView? = vista.findViewById(R.id.FECHAPRESTAMO)
    }
}
