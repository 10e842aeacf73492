/*
 * Reads and writes rows of the sold-items table through SQLite, mapping each TablaVendidos field
 * to one of the 17 columns named in TablaContractVendidos.Companion.Entrada. The helper built in
 * init supplies a database on each call. Every method opens one, runs a single insert, query,
 * update or delete, and closes it before returning, so no connection stays open between calls.
 * Rows are identified by the inventario column: getRegistro, updateRegistro and deleteRegistro all
 * filter on it, while registros reads the whole table. Data enters as ContentValues built from an
 * item's properties and leaves as new TablaVendidos objects built from cursor strings.
 */
package com.ejemplo.bibliotecavisual

import android.content.ContentValues
import android.content.Context

class TABLACRUDVendidos(context: Context){

    /**
     * Nullable only in its declaration, because init assigns it before any method can run. The ?.
     * calls below therefore never see null, and the !! after each database getter turns a null
     * database into a NullPointerException.
     */
    private var helper: DataBaseHelperVendidos? = null

    init {
        // Built from the caller's Context; each method then asks it for a readable or writable
        // database for that one call.
        helper = DataBaseHelperVendidos(context)
    }

    /**
     * Inserts one row that holds every column of item. The insert result is discarded, so a failed
     * insert, which SQLiteDatabase.insert reports by returning -1 instead of throwing, goes
     * unnoticed by the caller.
     */
    fun newRegistro(item: TablaVendidos) {
        val database = helper?.writableDatabase!!
        val values = ContentValues().apply {
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_INVENTARIO, item.inventario)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_TITULO, item.titulo)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_AUTOR, item.autor)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_LUGAR, item.lugar)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_CANTIDAD, item.cantidad)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_EDITORIAL, item.editorial)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_DESCRIPCION, item.descripcion)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_EDICION, item.edicion)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_FECHA, item.fecha)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_PRECIO_DE_VENTA, item.preciodeventa)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_PRECIO_DE_COMPRA, item.preciodecompra)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_DESCUENTO, item.descuento)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_PROVEEDOR, item.proveedor)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_URL, item.url)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_IMAGEN, item.imagen)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_NOMBRE, item.nombre)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_FECHA_VENTA, item.fechaventa)
        }
        // nullColumnHack can be null here because values always carries 17 entries and is never an
        // empty row.
        database?.insert(TablaContractVendidos.Companion.Entrada.NOMBRE_TABLA, null, values)
        database?.close()
    }

    /**
     * A computed property, so each read runs a fresh query over the whole table and returns a new
     * list. Later inserts don't change a list already returned, and an empty table yields an empty
     * list rather than null.
     */
    val registros: ArrayList<TablaVendidos> get() {
        val lista = ArrayList<TablaVendidos>()
        val database = helper?.readableDatabase!!
        // The projection must name every column read in the loop below, since
        // getColumnIndexOrThrow throws IllegalArgumentException for a column the cursor lacks.
        val columnas = arrayOf(
            TablaContractVendidos.Companion.Entrada.COLUMNA_INVENTARIO,
            TablaContractVendidos.Companion.Entrada.COLUMNA_TITULO,
            TablaContractVendidos.Companion.Entrada.COLUMNA_AUTOR,
            TablaContractVendidos.Companion.Entrada.COLUMNA_LUGAR,
            TablaContractVendidos.Companion.Entrada.COLUMNA_CANTIDAD,
            TablaContractVendidos.Companion.Entrada.COLUMNA_EDITORIAL,
            TablaContractVendidos.Companion.Entrada.COLUMNA_DESCRIPCION,
            TablaContractVendidos.Companion.Entrada.COLUMNA_EDICION,
            TablaContractVendidos.Companion.Entrada.COLUMNA_FECHA,
            TablaContractVendidos.Companion.Entrada.COLUMNA_PRECIO_DE_VENTA,
            TablaContractVendidos.Companion.Entrada.COLUMNA_PRECIO_DE_COMPRA,
            TablaContractVendidos.Companion.Entrada.COLUMNA_DESCUENTO,
            TablaContractVendidos.Companion.Entrada.COLUMNA_PROVEEDOR,
            TablaContractVendidos.Companion.Entrada.COLUMNA_URL,
            TablaContractVendidos.Companion.Entrada.COLUMNA_IMAGEN,
            TablaContractVendidos.Companion.Entrada.COLUMNA_NOMBRE,
            TablaContractVendidos.Companion.Entrada.COLUMNA_FECHA_VENTA

        )
        // No selection, grouping, having or ordering is given, so rows arrive in whatever order
        // SQLite returns them.
        val cursor = database?.query(
            TablaContractVendidos.Companion.Entrada.NOMBRE_TABLA,
            columnas,
            null, null, null, null, null
        )

        // cursor!! throws if the query returned null; with makes the cursor the receiver, so
        // moveToNext and getString below act on it.
        with(cursor!!){
            // The cursor starts before the first row, so this loop visits each row once and ends
            // at once on an empty result.
            while(moveToNext()){
                val inventario = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_INVENTARIO))
                val titulo = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_TITULO))
                val autor = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_AUTOR))
                val lugar = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_LUGAR))
                val cantidad = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_CANTIDAD))
                val editorial = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_EDITORIAL))
                val descripcion = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_DESCRIPCION))
                val edicion = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_EDICION))
                val fecha = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_FECHA))
                val preciodeventa= getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_PRECIO_DE_VENTA))
                val preciodecompra = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_PRECIO_DE_COMPRA))
                val descuento = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_DESCUENTO))
                val proveedor = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_PROVEEDOR))
                val url = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_URL))
                val imagen = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_IMAGEN))
                val nombre = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_NOMBRE))
                val fechaventa = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_FECHA_VENTA))

                // Arguments are positional, so their order must follow the TablaVendidos
                // constructor exactly. Swapping two fields of the same type would still compile
                // and would store values in the wrong properties.
                val item = TablaVendidos(inventario, titulo, autor, lugar, cantidad, editorial, descripcion, edicion, fecha, preciodeventa, preciodecompra, descuento, proveedor, url, imagen, nombre, fechaventa)
                lista.add(item)
            }
        }

        // The cursor is closed before its database, because it reads through that connection.
        cursor?.close()
        database?.close()
        return lista
    }

    /**
     * Returns the row whose inventario equals id. If several rows match, each one overwrites
     * item, so the last row read is returned. If none match, item stays null and the !!
     * below throws a NullPointerException.
     */
    fun getRegistro(id: String): TablaVendidos {
        var item: TablaVendidos? = null
        val database = helper?.readableDatabase!!
        val columnas = arrayOf(
            TablaContractVendidos.Companion.Entrada.COLUMNA_INVENTARIO,
            TablaContractVendidos.Companion.Entrada.COLUMNA_TITULO,
            TablaContractVendidos.Companion.Entrada.COLUMNA_AUTOR,
            TablaContractVendidos.Companion.Entrada.COLUMNA_LUGAR,
            TablaContractVendidos.Companion.Entrada.COLUMNA_CANTIDAD,
            TablaContractVendidos.Companion.Entrada.COLUMNA_EDITORIAL,
            TablaContractVendidos.Companion.Entrada.COLUMNA_DESCRIPCION,
            TablaContractVendidos.Companion.Entrada.COLUMNA_EDICION,
            TablaContractVendidos.Companion.Entrada.COLUMNA_FECHA,
            TablaContractVendidos.Companion.Entrada.COLUMNA_PRECIO_DE_VENTA,
            TablaContractVendidos.Companion.Entrada.COLUMNA_PRECIO_DE_COMPRA,
            TablaContractVendidos.Companion.Entrada.COLUMNA_DESCUENTO,
            TablaContractVendidos.Companion.Entrada.COLUMNA_PROVEEDOR,
            TablaContractVendidos.Companion.Entrada.COLUMNA_URL,
            TablaContractVendidos.Companion.Entrada.COLUMNA_IMAGEN,
            TablaContractVendidos.Companion.Entrada.COLUMNA_NOMBRE,
            TablaContractVendidos.Companion.Entrada.COLUMNA_FECHA_VENTA

        )
        // The column is written literally rather than through COLUMNA_INVENTARIO, so this text
        // must stay the same as that constant's column name. The ? is bound to id from whereArgs,
        // so id is passed as a value and never joined into the SQL text.
        val whereClause = " inventario = ?"

        val whereArgs = arrayOf(id)
        val cursor = database?.query(
            TablaContractVendidos.Companion.Entrada.NOMBRE_TABLA,
            columnas,
            whereClause,
            whereArgs, null, null, null
        )

        with(cursor!!){
            while(moveToNext()){
                val inventario = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_INVENTARIO))
                val titulo = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_TITULO))
                val autor = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_AUTOR))
                val lugar = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_LUGAR))
                val cantidad = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_CANTIDAD))
                val editorial = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_EDITORIAL))
                val descripcion = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_DESCRIPCION))
                val edicion = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_EDICION))
                val fecha = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_FECHA))
                val preciodeventa= getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_PRECIO_DE_VENTA))
                val preciodecompra = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_PRECIO_DE_COMPRA))
                val descuento = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_DESCUENTO))
                val proveedor = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_PROVEEDOR))
                val url = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_URL))
                val imagen = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_IMAGEN))
                val nombre = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_NOMBRE))
                val fechaventa = getString(getColumnIndexOrThrow(TablaContractVendidos.Companion.Entrada.COLUMNA_FECHA_VENTA))

                item = TablaVendidos(inventario, titulo, autor, lugar, cantidad, editorial, descripcion, edicion, fecha, preciodeventa, preciodecompra, descuento, proveedor, url, imagen, nombre, fechaventa)
            }
        }

        cursor?.close()
        database?.close()
        return item!!
    }

    /**
     * Overwrites every column of each row whose inventario equals item.inventario. The filter
     * value and the inventario written both come from the same item, so this can't change a row's
     * key: an item with inventario B2 only updates rows already keyed B2 and leaves an A1 row as
     * it was. If two rows share A1, both receive the same values. The count of changed rows is
     * discarded, so zero matches go unnoticed.
     */
    fun updateRegistro(item: TablaVendidos) {
        val database = helper?.writableDatabase!!
        val values = ContentValues().apply {
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_INVENTARIO, item.inventario)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_TITULO, item.titulo)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_AUTOR, item.autor)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_LUGAR, item.lugar)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_CANTIDAD, item.cantidad)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_EDITORIAL, item.editorial)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_DESCRIPCION, item.descripcion)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_EDICION, item.edicion)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_FECHA, item.fecha)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_PRECIO_DE_VENTA, item.preciodeventa)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_PRECIO_DE_COMPRA, item.preciodecompra)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_DESCUENTO, item.descuento)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_PROVEEDOR, item.proveedor)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_URL, item.url)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_IMAGEN, item.imagen)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_NOMBRE, item.nombre)
            put(TablaContractVendidos.Companion.Entrada.COLUMNA_FECHA_VENTA, item.fechaventa)
        }
        // Uses the same literal column name as getRegistro, so it must also stay in step with
        // COLUMNA_INVENTARIO.
        val whereClause = "inventario = ?"

        val whereArgs = arrayOf(item.inventario)
        database?.update(TablaContractVendidos.Companion.Entrada.NOMBRE_TABLA, values, whereClause, whereArgs)
        database?.close()
    }

    /**
     * Only item.inventario is used and the other fields are ignored, so a partly filled item with
     * the right key deletes the same rows. Every row sharing that inventario is removed; with two
     * rows under A1, both are deleted. The returned count is discarded.
     */
    fun deleteRegistro(item: TablaVendidos) {
        val database = helper?.writableDatabase!!

        val whereClause = "inventario = ?"

        val whereArgs = arrayOf(item.inventario)
        database.delete(TablaContractVendidos.Companion.Entrada.NOMBRE_TABLA, whereClause, whereArgs)
        database?.close()
    }

}
