/*
 * Shows a list of TablaUsuarios records in an AdapterView, one row per record. Rows are inflated
 * only when no recycled view is passed in, and each row's TextView lookups are cached in a
 * ViewHolder stored as its tag. getView then copies ten record fields into those views.
 */
package com.ejemplo.bibliotecavisual

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class AdaptadorUsuarios(
    var context: Context,
    items: ArrayList<TablaUsuarios>
) : BaseAdapter() {

    /**
     * getCount and getItem assert this is non-null, so setting it to null makes them throw
     * NullPointerException.
     */
    var items: ArrayList<TablaUsuarios>? = items

    override fun getCount(): Int = items?.size!!
    override fun getItem(position: Int): Any = items?.get(position)!!
    /**
     * Ids follow position, not record identity.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder?
        val vista = if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            val inflado = inflater.inflate(R.layout.templategridusuarios, null)
            holder = ViewHolder(inflado)
            inflado.tag = holder
            inflado
        } else {
            val guardado = convertView.tag
            // A recycled view without a ViewHolder tag leaves holder null, so no text is set and
            // the row shows its previous content.
            holder = if (guardado is ViewHolder) guardado else null
            convertView
        }

        val codigo = items?.get(position)

        holder?.nombre?.text = codigo?.nombre
        holder?.credencial?.text = codigo?.credencial
        holder?.telefono?.text = codigo?.telefono
        holder?.correo?.text = codigo?.correo
        holder?.pais?.text = codigo?.pais
        holder?.estado?.text = codigo?.estado
        holder?.ciudad?.text = codigo?.ciudad
        holder?.direccion?.text = codigo?.direccion
        holder?.fecha?.text = codigo?.fecha
        holder?.imagen?.text = codigo?.imagen

        return vista!!
    }

    /**
     * A field stays null when its id is missing from the layout, and the safe-calls in getView
     * then skip it.
     */
    private class ViewHolder(vista: View) {
        var nombre: TextView? = vista.findViewById(R.id.NOMBRE)
        var credencial: TextView? = vista.findViewById(R.id.CREDENCIAL)
        var telefono: TextView? = vista.findViewById(R.id.TELEFONO)
        var correo: TextView?  = vista.findViewById(R.id.CORREO)
        var pais: TextView?  = vista.findViewById(R.id.PAIS)
        var estado: TextView? = vista.findViewById(R.id.ESTADO)
        var ciudad: TextView? = vista.findViewById(R.id.CIUDAD)
        var direccion: TextView? = vista.findViewById(R.id.DIRECCION)
        var fecha: TextView? = vista.findViewById(R.id.FECHA)
        var imagen: TextView? = vista.findViewById(R.id.IMAGEN)
    }
}
