/*
 * Keeps records of type TablaHistorial in one SQLite table reached through a
 * DataBaseHelperHistorial, with insert, list-all, fetch-by-inventario, update and delete
 * operations. Every operation follows the same path: it takes a database from the shared helper,
 * runs one statement or query, then closes the database before returning. Writes turn a
 * TablaHistorial into ContentValues column by column, and reads turn each cursor row back into a
 * TablaHistorial with the same 19 columns in the same order. The inventario column is the only key
 * the code uses to pick rows, so any number of rows sharing one inventario value are read, updated
 * or deleted together. No call order is required between operations, since each one opens and
 * closes its own database handle.
 */
package com.ejemplo.bibliotecavisual

import android.content.ContentValues
import android.content.Context

/**
 * The context is handed to the helper once; the class keeps no other state, so one instance can
 * serve every operation for as long as the helper stays usable.
 */
class TABLACRUDHistorial(context: Context) {

    /**
     * Nullable only in type: init assigns it before any method can run. That is why the `?.`
     * followed by `!!` in each method never takes the null branch in practice, though it would
     * throw NullPointerException if helper were ever set to null.
     */
    private var helper: DataBaseHelperHistorial? = null

    init {
        helper = DataBaseHelperHistorial(context)
    }

    /**
     * Inserts one row built from every field of item; the row id or -1 returned by insert is
     * dropped, so callers get no sign of whether the row was stored.
     */
    fun newRegistro( item: TablaHistorial) {
        // The writable database is opened for this call only and closed at its end, so each insert
        // pays the cost of opening the database again.
        val db = helper?.writableDatabase!!

        // Create a new map of values, where column names are the keys
        val values = ContentValues().apply {
            // Column order here does not matter to ContentValues, but all 19 columns must stay in
            // step with the projection in registros and getRegistro, or the new field is written
            // and never read back.
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_INVENTARIO, item.inventario)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_TITULO, item.titulo)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_AUTOR, item.autor)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_LUGAR, item.lugar)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_CANTIDAD, item.cantidad)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_EDITORIAL, item.editorial)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_DESCRIPCION, item.descripcion)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_EDICION, item.edicion)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_FECHA, item.fecha)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_PRECIO_DE_VENTA, item.preciodeventa)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_PRECIO_DE_COMPRA, item.preciodecompra)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_DESCUENTO, item.descuento)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_PROVEEDOR, item.proveedor)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_URL, item.url)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_IMAGEN, item.imagen)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_NOMBRE, item.nombre)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_FECHAPRESTAMO, item.fechaprestamo)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_FECHAVENTA, item.fechaventa)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_DEVOLUCION, item.devolucion)

        }

        // Insert the new row
        db.insert(TablaContractHistorial.Companion.Entrada.NOMBRE_TABLA, null, values)
                // Closing right after the insert means the next call on this class gets the
                // database again from the helper rather than reusing this handle.
                db.close()
    }

    /**
     * A computed property: every read of registros runs a fresh query over the whole table and
     * builds a new list, so reading it twice costs two full scans and gives two separate lists.
     */
    val registros: ArrayList<TablaHistorial> get() {
        // Starts empty, so a table with no rows yields an empty list rather than null.
        var items = ArrayList<TablaHistorial>()
        val db = helper?.readableDatabase!!

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        val projection = arrayOf(TablaContractHistorial.Companion.Entrada.COLUMNA_INVENTARIO, TablaContractHistorial.Companion.Entrada.COLUMNA_TITULO, TablaContractHistorial.Companion.Entrada.COLUMNA_AUTOR, TablaContractHistorial.Companion.Entrada.COLUMNA_LUGAR, TablaContractHistorial.Companion.Entrada.COLUMNA_CANTIDAD, TablaContractHistorial.Companion.Entrada.COLUMNA_EDITORIAL, TablaContractHistorial.Companion.Entrada.COLUMNA_DESCRIPCION, TablaContractHistorial.Companion.Entrada.COLUMNA_EDICION, TablaContractHistorial.Companion.Entrada.COLUMNA_FECHA, TablaContractHistorial.Companion.Entrada.COLUMNA_PRECIO_DE_VENTA, TablaContractHistorial.Companion.Entrada.COLUMNA_PRECIO_DE_COMPRA, TablaContractHistorial.Companion.Entrada.COLUMNA_DESCUENTO, TablaContractHistorial.Companion.Entrada.COLUMNA_PROVEEDOR, TablaContractHistorial.Companion.Entrada.COLUMNA_URL, TablaContractHistorial.Companion.Entrada.COLUMNA_IMAGEN, TablaContractHistorial.Companion.Entrada.COLUMNA_NOMBRE, TablaContractHistorial.Companion.Entrada.COLUMNA_FECHAPRESTAMO, TablaContractHistorial.Companion.Entrada.COLUMNA_FECHAVENTA, TablaContractHistorial.Companion.Entrada.COLUMNA_DEVOLUCION)

        // No filter: all rows are returned
        val selection = null
        // With both null, the query has no WHERE clause; with no sort order either, rows come back
        // in whatever order SQLite returns them, not necessarily insertion order.
        val selectionArgs = null

        // How you want the results sorted in the resulting Cursor
        val sortOrder = null

        // The projection names the columns explicitly, so getColumnIndexOrThrow below finds each
        // of them; dropping one from the projection would make the matching lookup throw
        // IllegalArgumentException.
        val cursor = db.query(
            TablaContractHistorial.Companion.Entrada.NOMBRE_TABLA,   // The table to query
            projection,             // The array of columns to return (pass null to get all)
            selection,              // The columns for the WHERE clause
            selectionArgs,          // The values for the WHERE clause
            null,           // don't group the rows
            null,            // don't filter by row groups
            sortOrder               // The sort order
        )

        with(cursor) {
            // moveToNext starts before the first row, so the loop visits each row exactly once and
            // does not run at all on an empty result; three rows in the table give three items.
            while (cursor.moveToNext()) {
                // Every column is read with getString regardless of how it was stored, so numeric
                // values such as cantidad or the prices come back as their text form.
                val inventario = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_INVENTARIO))
                val titulo = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_TITULO))
                val autor = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_AUTOR))
                val lugar = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_LUGAR))
                val cantidad = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_CANTIDAD))
                val editorial = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_EDITORIAL))
                val descripcion = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_DESCRIPCION))
                val edicion = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_EDICION))
                val fecha = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_FECHA))
                val preciodeventa = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_PRECIO_DE_VENTA))
                val preciodecompra = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_PRECIO_DE_COMPRA))
                val descuento = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_DESCUENTO))
                val proveedor = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_PROVEEDOR))
                val url = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_URL))
                val imagen = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_IMAGEN))
                val nombre = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_NOMBRE))
                val fechaprestamo = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_FECHAPRESTAMO))
                val fechaventa = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_FECHAVENTA))
                val devolucion = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_DEVOLUCION))
                // Arguments are positional and must match the TablaHistorial constructor order
                // exactly; swapping two string columns here would compile yet silently put values
                // into the wrong fields.
                val item = TablaHistorial(inventario, titulo, autor, lugar, cantidad, editorial, descripcion, edicion, fecha, preciodeventa, preciodecompra, descuento, proveedor, url, imagen, nombre, fechaprestamo, fechaventa, devolucion)
                items.add(item)
            }
        }
        // The cursor is read in full before it and the database are closed.
        cursor.close()
        db.close()
        // The list is fully built from cursor data before this point, so it stays valid after
        // cursor and database are closed.
        return items
    }

    /**
     * Looks up a record by its inventario value. With no match it throws instead of returning
     * null, and with several matches it returns the last row the cursor reads.
     */
    fun getRegistro(id: String): TablaHistorial{
        // Stays null unless at least one row matches; that null is what the final `!!` checks.
        var item: TablaHistorial? = null
        val db = helper?.readableDatabase!!

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        val projection = arrayOf(TablaContractHistorial.Companion.Entrada.COLUMNA_INVENTARIO, TablaContractHistorial.Companion.Entrada.COLUMNA_TITULO, TablaContractHistorial.Companion.Entrada.COLUMNA_AUTOR, TablaContractHistorial.Companion.Entrada.COLUMNA_LUGAR, TablaContractHistorial.Companion.Entrada.COLUMNA_CANTIDAD, TablaContractHistorial.Companion.Entrada.COLUMNA_EDITORIAL, TablaContractHistorial.Companion.Entrada.COLUMNA_DESCRIPCION, TablaContractHistorial.Companion.Entrada.COLUMNA_EDICION, TablaContractHistorial.Companion.Entrada.COLUMNA_FECHA, TablaContractHistorial.Companion.Entrada.COLUMNA_PRECIO_DE_VENTA, TablaContractHistorial.Companion.Entrada.COLUMNA_PRECIO_DE_COMPRA, TablaContractHistorial.Companion.Entrada.COLUMNA_DESCUENTO, TablaContractHistorial.Companion.Entrada.COLUMNA_PROVEEDOR, TablaContractHistorial.Companion.Entrada.COLUMNA_URL, TablaContractHistorial.Companion.Entrada.COLUMNA_IMAGEN, TablaContractHistorial.Companion.Entrada.COLUMNA_NOMBRE, TablaContractHistorial.Companion.Entrada.COLUMNA_FECHAPRESTAMO, TablaContractHistorial.Companion.Entrada.COLUMNA_FECHAVENTA, TablaContractHistorial.Companion.Entrada.COLUMNA_DEVOLUCION)

        // Filter results by inventario
        val selection = " inventario = ?"
        // The id is bound to the `?` placeholder rather than spliced into the SQL text, so quotes
        // or other characters in id are matched literally as part of the value.
        val selectionArgs = arrayOf(id)
        val cursor = db.query(
            TablaContractHistorial.Companion.Entrada.NOMBRE_TABLA,   // The table to query
            projection,             // The array of columns to return (pass null to get all)
            selection,              // The columns for the WHERE clause
            selectionArgs,          // The values for the WHERE clause
            null,           // don't group the rows
            null,            // don't filter by row groups
            null               // The sort order
        )

        with(cursor) {
            // Each matching row overwrites item, so if rows "A1" and "A1" both exist, the one
            // visited second is returned and the first is discarded.
            while (cursor.moveToNext()) {
                val inventario = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_INVENTARIO))
                val titulo = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_TITULO))
                val autor = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_AUTOR))
                val lugar = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_LUGAR))
                val cantidad = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_CANTIDAD))
                val editorial = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_EDITORIAL))
                val descripcion = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_DESCRIPCION))
                val edicion = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_EDICION))
                val fecha = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_FECHA))
                val preciodeventa = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_PRECIO_DE_VENTA))
                val preciodecompra = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_PRECIO_DE_COMPRA))
                val descuento = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_DESCUENTO))
                val proveedor = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_PROVEEDOR))
                val url = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_URL))
                val imagen = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_IMAGEN))
                val nombre = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_NOMBRE))
                val fechaprestamo = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_FECHAPRESTAMO))
                val fechaventa = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_FECHAVENTA))
                val devolucion = cursor.getString(cursor.getColumnIndexOrThrow(TablaContractHistorial.Companion.Entrada.COLUMNA_DEVOLUCION))
                item = TablaHistorial(inventario, titulo, autor, lugar, cantidad, editorial, descripcion, edicion, fecha, preciodeventa, preciodecompra, descuento, proveedor, url, imagen, nombre, fechaprestamo, fechaventa, devolucion)
            }
        }
        cursor.close()
        db.close()
        // When no row has this inventario, item is still null here and `!!` throws
        // NullPointerException; cursor and database are already closed by then, so nothing is left
        // open.
        return item!!
    }

    /**
     * Rewrites every column of each row whose inventario equals item.inventario; if no row
     * matches, nothing changes and no error is raised.
     */
    fun updateRegistro(item: TablaHistorial) {
        val db = helper?.writableDatabase!!

        // New values for all columns
        val values = ContentValues().apply {
            // inventario is written back with the same value it is matched on, so the key column
            // never changes through this method; moving a record to a new inventario needs a
            // delete and an insert instead.
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_INVENTARIO, item.inventario)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_TITULO, item.titulo)
        put(TablaContractHistorial.Companion.Entrada.COLUMNA_AUTOR, item.autor)
        put(TablaContractHistorial.Companion.Entrada.COLUMNA_LUGAR, item.lugar)
        put(TablaContractHistorial.Companion.Entrada.COLUMNA_CANTIDAD, item.cantidad)
        put(TablaContractHistorial.Companion.Entrada.COLUMNA_EDITORIAL, item.editorial)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_DESCRIPCION, item.descripcion)
        put(TablaContractHistorial.Companion.Entrada.COLUMNA_EDICION, item.edicion)
        put(TablaContractHistorial.Companion.Entrada.COLUMNA_FECHA, item.fecha)
        put(TablaContractHistorial.Companion.Entrada.COLUMNA_PRECIO_DE_VENTA, item.preciodeventa)
        put(TablaContractHistorial.Companion.Entrada.COLUMNA_PRECIO_DE_COMPRA, item.preciodecompra)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_DESCUENTO, item.descuento)
        put(TablaContractHistorial.Companion.Entrada.COLUMNA_PROVEEDOR, item.proveedor)
        put(TablaContractHistorial.Companion.Entrada.COLUMNA_URL, item.url)
        put(TablaContractHistorial.Companion.Entrada.COLUMNA_IMAGEN, item.imagen)
            put(TablaContractHistorial.Companion.Entrada.COLUMNA_NOMBRE, item.nombre)
        put(TablaContractHistorial.Companion.Entrada.COLUMNA_FECHAPRESTAMO, item.fechaprestamo)
        put(TablaContractHistorial.Companion.Entrada.COLUMNA_FECHAVENTA, item.fechaventa)
        put(TablaContractHistorial.Companion.Entrada.COLUMNA_DEVOLUCION, item.devolucion)
    }

        // Which row to update, based on the inventario
        val selection =  "inventario = ?"
        // Matching uses the item's own inventario, so every row sharing that value receives the
        // same new values; two rows "A1" both end up identical after one call.
        val selectionArgs = arrayOf(item.inventario)

        // The count of changed rows returned by update is discarded, so callers cannot tell an
        // update from a no-op.
        db.update(
            TablaContractHistorial.Companion.Entrada.NOMBRE_TABLA,
            values,
            selection,
            selectionArgs)

        db.close()
    }

    /**
     * Only item.inventario is used; every other field of item is ignored, and every row with that
     * inventario is removed, not just one.
     */
    fun deleteRegistro(item: TablaHistorial){
        val db = helper?.writableDatabase!!

        // Define 'where' part of query.
        val selection =  "inventario = ?"
        // Specify arguments in placeholder order.
        val selectionArgs = arrayOf(item.inventario)
        // Issue SQL statement.
        db.delete(TablaContractHistorial.Companion.Entrada.NOMBRE_TABLA, selection, selectionArgs)

        // As with the other writes, the delete count is dropped and the database is closed, so the
        // next operation opens it again through the helper.
        db.close()
    }


}
