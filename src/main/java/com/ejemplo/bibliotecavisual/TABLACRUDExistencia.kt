/*
 * Keeps one SQLite table of stock records and offers insert, list, lookup, update and delete on
 * it, turning each TablaExistencia into fifteen columns named in TablaContractExistencia.Entrada
 * and back again. Every method gets a database from the shared helper, runs one operation and
 * closes that database before it returns, so no connection is held between calls. Lookup, update
 * and delete find rows by the inventario value in their where clause. All columns are read back
 * through Cursor.getString, so every field comes back as text.
 */
package com.ejemplo.bibliotecavisual

import android.content.ContentValues
import android.content.Context

class TABLACRUDExistencia(context: Context){

    /**
     * The helper is nullable but is set in init, and every method dereferences it with !!, so each
     * call relies on the constructor having run.
     */
    private var helper: DataBaseHelperExistencia? = null
    init {
        helper = DataBaseHelperExistencia(context)
    }

    fun newRegistro(item: TablaExistencia) {
        // Uses !! on the helper, which init has already set, so the insert always has a database
        // to work on.
        var db = helper?.writableDatabase!!
        val values = ContentValues().apply {
            put(TablaContractExistencia.Entrada.COLUMNA_INVENTARIO, item.inventario)
            put(TablaContractExistencia.Entrada.COLUMNA_TITULO, item.titulo)
            put(TablaContractExistencia.Entrada.COLUMNA_AUTOR, item.autor)
            put(TablaContractExistencia.Entrada.COLUMNA_LUGAR, item.lugar)
            put(TablaContractExistencia.Entrada.COLUMNA_CANTIDAD, item.cantidad)
            put(TablaContractExistencia.Entrada.COLUMNA_EDITORIAL, item.editorial)
            put(TablaContractExistencia.Entrada.COLUMNA_DESCRIPCION, item.descripcion)
            put(TablaContractExistencia.Entrada.COLUMNA_EDICION, item.edicion )
            put(TablaContractExistencia.Entrada.COLUMNA_FECHA, item.fecha)
            put(TablaContractExistencia.Entrada.COLUMNA_PRECIO_DE_VENTA, item.preciodeventa)
            put(TablaContractExistencia.Entrada.COLUMNA_PRECIO_DE_COMPRA, item.preciodecompra)
            put(TablaContractExistencia.Entrada.COLUMNA_DESCUENTO, item.descuento)
            put(TablaContractExistencia.Entrada.COLUMNA_PROVEEDOR, item.proveedor)
            put(TablaContractExistencia.Entrada.COLUMNA_URL, item.url)
            put(TablaContractExistencia.Entrada.COLUMNA_IMAGEN, item.imagen)
        }
        //almacenar en la base de datos
        db.insert(TablaContractExistencia.Entrada.NOMBRE_TABLA, null, values)
        // Closed straight after the single insert. The row id that insert returns is not kept, so
        // the caller gets nothing back.
        db.close()
    }

    /**
     * Computed property: each read runs a new query over the whole table and builds a new list. An
     * empty table gives an empty list, not null.
     */
    val registros: ArrayList<TablaExistencia> get() {
        var listaRegistros = ArrayList<TablaExistencia>()

        var db = helper?.readableDatabase!!
        //definir las columnas que se quieren consultar
        val columnas = arrayOf(
            TablaContractExistencia.Entrada.COLUMNA_INVENTARIO,
            TablaContractExistencia.Entrada.COLUMNA_TITULO,
            TablaContractExistencia.Entrada.COLUMNA_AUTOR,
            TablaContractExistencia.Entrada.COLUMNA_LUGAR,
            TablaContractExistencia.Entrada.COLUMNA_CANTIDAD,
            TablaContractExistencia.Entrada.COLUMNA_EDITORIAL,
            TablaContractExistencia.Entrada.COLUMNA_DESCRIPCION,
            TablaContractExistencia.Entrada.COLUMNA_EDICION,
            TablaContractExistencia.Entrada.COLUMNA_FECHA,
            TablaContractExistencia.Entrada.COLUMNA_PRECIO_DE_VENTA,
            TablaContractExistencia.Entrada.COLUMNA_PRECIO_DE_COMPRA,
            TablaContractExistencia.Entrada.COLUMNA_DESCUENTO,
            TablaContractExistencia.Entrada.COLUMNA_PROVEEDOR,
            TablaContractExistencia.Entrada.COLUMNA_URL,
            TablaContractExistencia.Entrada.COLUMNA_IMAGEN,

            )
        // Passing null for selection, arguments, grouping, having and order returns every row, in
        // whatever order SQLite yields them.
        val cursor = db.query(
            TablaContractExistencia.Entrada.NOMBRE_TABLA,//tabla
            columnas,//columnas
            null,//columnas para la clausula where
            null,//valores a comparar
            null,//agrupar
            null,//filtrar
            null//orden
        )
        // Because with makes the cursor the receiver, moveToNext, getString and
        // getColumnIndexOrThrow below all act on this cursor.
        with(cursor) {//with en un metodo de kotlin, with recibe el cursor por lo que se convierte en el objeto cursor
            //recorrer el cursor
            while (moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the column is not in
                // the projection. The index is looked up again for each row.
                val inventario = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_INVENTARIO))
                val titulo = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_TITULO))
                val autor = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_AUTOR))
                val lugar = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_LUGAR))
                // cantidad and the price fields are read with getString. SQLite turns a stored
                // number into its text form, so 5 comes back as "5".
                val cantidad = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_CANTIDAD))
                val editorial = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_EDITORIAL))
                val descripcion = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_DESCRIPCION))
                val edicion = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_EDICION))
                val fecha = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_FECHA))
                val preciodeventa = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_PRECIO_DE_VENTA))
                val preciodecompra = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_PRECIO_DE_COMPRA))
                val descuento = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_DESCUENTO))
                val proveedor = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_PROVEEDOR))
                val url = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_URL))
                val imagen = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_IMAGEN))

                // The constructor arguments are positional, so this order must match the
                // TablaExistencia parameter list. Swapping two string fields would compile but
                // store them in the wrong properties.
                listaRegistros.add(TablaExistencia(inventario,titulo, autor, lugar, cantidad, editorial, descripcion,edicion,fecha,preciodeventa,preciodecompra,descuento,proveedor,url,imagen))
            }
        }
        // The cursor is closed before the database that produced it.
        cursor.close()
        db.close()
        return listaRegistros
    }

    /**
     * Returns the row whose inventario equals id. It throws rather than returning null when no row
     * matches, because of the !! at the end.
     */
    fun getRegistro(id:String): TablaExistencia {
        var db = helper?.readableDatabase!!
        val columnas = arrayOf(
            TablaContractExistencia.Entrada.COLUMNA_INVENTARIO,
            TablaContractExistencia.Entrada.COLUMNA_TITULO,
            TablaContractExistencia.Entrada.COLUMNA_AUTOR,
            TablaContractExistencia.Entrada.COLUMNA_LUGAR,
            TablaContractExistencia.Entrada.COLUMNA_CANTIDAD,
            TablaContractExistencia.Entrada.COLUMNA_EDITORIAL,
            TablaContractExistencia.Entrada.COLUMNA_DESCRIPCION,
            TablaContractExistencia.Entrada.COLUMNA_EDICION,
            TablaContractExistencia.Entrada.COLUMNA_FECHA,
            TablaContractExistencia.Entrada.COLUMNA_PRECIO_DE_VENTA,
            TablaContractExistencia.Entrada.COLUMNA_PRECIO_DE_COMPRA,
            TablaContractExistencia.Entrada.COLUMNA_DESCUENTO,
            TablaContractExistencia.Entrada.COLUMNA_PROVEEDOR,
            TablaContractExistencia.Entrada.COLUMNA_URL,
            TablaContractExistencia.Entrada.COLUMNA_IMAGEN,

            )
        // The ? placeholder is filled from arrayOf(id), so id is bound as a value and is never
        // pasted into the SQL text.
        val cursor = db.query(
            TablaContractExistencia.Entrada.NOMBRE_TABLA,//tabla
            columnas,//columnas
            " inventario = ?",//columnas para la clausula where
            arrayOf(id),//valores a comparar
            null,//agrupar
            null,//filtrar
            null//orden
        )

        //referencia vacía hasta encontrar el registro
        var tablaExistencia : TablaExistencia? = null
        with(cursor) {//with en un metodo de kotlin, with recibe el cursor por lo que se convierte en el objeto cursor
            //recorrer el cursor
            while (moveToNext()) {
                val inventario = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_INVENTARIO))
                val titulo = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_TITULO))
                val autor = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_AUTOR))
                val lugar = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_LUGAR))
                val cantidad = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_CANTIDAD))
                val editorial = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_EDITORIAL))
                val descripcion = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_DESCRIPCION))
                val edicion = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_EDICION))
                val fecha = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_FECHA))
                val preciodeventa = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_PRECIO_DE_VENTA))
                val preciodecompra = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_PRECIO_DE_COMPRA))
                val descuento = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_DESCUENTO))
                val proveedor = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_PROVEEDOR))
                val url = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_URL))
                val imagen = getString(getColumnIndexOrThrow(TablaContractExistencia.Entrada.COLUMNA_IMAGEN))


                // Each matching row replaces the last one. If two rows share inventario "A1", the
                // method returns whichever row the cursor yields last.
                tablaExistencia =
                    TablaExistencia(inventario, titulo, autor, lugar, cantidad, editorial, descripcion, edicion, fecha, preciodeventa, preciodecompra, descuento,proveedor,url,imagen)
            }
        }
        cursor.close()
        db.close()
        // If no row matched, tablaExistencia is still null and !! throws NullPointerException, so
        // callers must pass an inventario that exists.
        return tablaExistencia!!
    }

    /**
     * Rewrites all fifteen columns of the rows whose inventario equals item.inventario. The key in
     * the where clause is the same value being written, so this method cannot change a record's
     * inventario. For example, an item with inventario "B2" only updates rows already keyed "B2".
     */
    fun updateRegistro(item:TablaExistencia){
        var db = helper?.writableDatabase!!
        val values = ContentValues().apply {
            put(TablaContractExistencia.Entrada.COLUMNA_INVENTARIO, item.inventario)
            put(TablaContractExistencia.Entrada.COLUMNA_TITULO, item.titulo)
            put(TablaContractExistencia.Entrada.COLUMNA_AUTOR, item.autor)
            put(TablaContractExistencia.Entrada.COLUMNA_LUGAR, item.lugar)
            put(TablaContractExistencia.Entrada.COLUMNA_CANTIDAD, item.cantidad)
            put(TablaContractExistencia.Entrada.COLUMNA_EDITORIAL, item.editorial)
            put(TablaContractExistencia.Entrada.COLUMNA_DESCRIPCION, item.descripcion)
            put(TablaContractExistencia.Entrada.COLUMNA_EDICION, item.edicion )
            put(TablaContractExistencia.Entrada.COLUMNA_FECHA, item.fecha)
            put(TablaContractExistencia.Entrada.COLUMNA_PRECIO_DE_VENTA, item.preciodeventa)
            put(TablaContractExistencia.Entrada.COLUMNA_PRECIO_DE_COMPRA, item.preciodecompra)
            put(TablaContractExistencia.Entrada.COLUMNA_DESCUENTO, item.descuento)
            put(TablaContractExistencia.Entrada.COLUMNA_PROVEEDOR, item.proveedor)
            put(TablaContractExistencia.Entrada.COLUMNA_URL, item.url)
            put(TablaContractExistencia.Entrada.COLUMNA_IMAGEN, item.imagen)

        }
        //actualizar en la base de datos
        db.update(
            TablaContractExistencia.Entrada.NOMBRE_TABLA,
            values,
            "inventario = ?",//columnas para la clausula where
            arrayOf(item.inventario)//valores a comparar
        )
        // The count of updated rows is not kept. An item whose inventario matches nothing leaves
        // the table unchanged and reports nothing.
        db.close()
    }

    //borrar un registro
    fun deleteRegistro(item:TablaExistencia) {
        // Only item.inventario is used. The other fields of item play no part, and every row with
        // that inventario is removed.
        var db = helper?.writableDatabase!!
        //borrar en la base de datos
        db.delete(
            TablaContractExistencia.Entrada.NOMBRE_TABLA,
            "inventario = ?",//columnas para la clausula where
            arrayOf(item.inventario)//valores a comparar
        )
        // Closed after the delete, as in the other methods, so the next call opens a new database
        // from the helper.
        db.close()
    }
}
