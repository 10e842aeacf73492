/*
 * Stores and reads loan records for the loans table through a SQLite helper, and maps each row to
 * and from the row type with seventeen columns. Every method gets a database from the helper, does
 * a single insert, query, update or delete, and closes that database before it returns. So no
 * connection stays open between calls, and they can be made in any order. Rows are matched by the
 * inventario column: lookups, updates and deletes all use it as the key in their where clause.
 */
package com.ejemplo.bibliotecavisual

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context

/**
 * Takes a Context only to build the helper, which opens the database lazily the first time one of
 * the methods below asks for it.
 */
class TABLACRUDPrestados(context: Context) {
    /**
     * It is declared nullable but is set in init, so after construction every ?. call on it goes
     * ahead rather than being skipped.
     */
    private var helper: DataBaseHelperPrestados? = null

    init {
        helper = DataBaseHelperPrestados(context)
    }
    /**
     * Writes the item's seventeen fields into a new row; two items with the same inventario
     * produce two rows unless the table itself forbids it.
     */
    fun newRegistro(item: TablaPrestados) {
        val db = helper?.writableDatabase

        // The keys must be the same column names that the read paths below fetch with
        // getColumnIndexOrThrow. A field put under another name would be stored but make those
        // reads throw.
        val values = ContentValues()
        values.put(TablaContractPrestados.Entrada.COLUMNA_INVENTARIO, item.inventario)
        values.put(TablaContractPrestados.Entrada.COLUMNA_TITULO, item.titulo)
        values.put(TablaContractPrestados.Entrada.COLUMNA_AUTOR, item.autor)
        values.put(TablaContractPrestados.Entrada.COLUMNA_LUGAR, item.lugar)
        values.put(TablaContractPrestados.Entrada.COLUMNA_CANTIDAD, item.cantidad)
        values.put(TablaContractPrestados.Entrada.COLUMNA_EDITORIAL, item.editorial)
        values.put(TablaContractPrestados.Entrada.COLUMNA_DESCRIPCION, item.descripcion)
        values.put(TablaContractPrestados.Entrada.COLUMNA_EDICION, item.edicion)
        values.put(TablaContractPrestados.Entrada.COLUMNA_FECHA, item.fecha)
        values.put(TablaContractPrestados.Entrada.COLUMNA_PRECIO_DE_VENTA, item.preciodeventa)
        values.put(TablaContractPrestados.Entrada.COLUMNA_PRECIO_DE_COMPRA, item.preciodecompra)
        values.put(TablaContractPrestados.Entrada.COLUMNA_DESCUENTO, item.descuento)
        values.put(TablaContractPrestados.Entrada.COLUMNA_PROVEEDOR, item.proveedor)
        values.put(TablaContractPrestados.Entrada.COLUMNA_URL, item.url)
        values.put(TablaContractPrestados.Entrada.COLUMNA_IMAGEN, item.imagen)
        values.put(TablaContractPrestados.Entrada.COLUMNA_NOMBRE, item.nombre)
        values.put(TablaContractPrestados.Entrada.COLUMNA_FECHAPRESTAMO, item.fechaprestamo)
        // The null second argument means an insert with no values is not rewritten to insert an
        // explicit null column. SQLiteDatabase.insert reports a failed insert by returning -1
        // instead of throwing, and that value is not returned from this method.
        db?.insert(TablaContractPrestados.Entrada.NOMBRE_TABLA, null, values)
        // Closing here means the next call gets a freshly opened database from the helper.
        db!!.close()
    }

    /**
     * A computed property, not a cached one: every read runs a new query over the whole table and
     * builds a new list. Two reads in a row do twice the work and may return different contents if
     * rows changed in between.
     */
    @get:SuppressLint("Range")
    val registros: ArrayList<TablaPrestados> get() {

        val item = ArrayList<TablaPrestados>()

        val db = helper?.readableDatabase

        // This projection is the set of columns the loop may ask for. Removing one here while
        // still reading it below makes getColumnIndexOrThrow throw IllegalArgumentException.
        val columnas = arrayOf(
            TablaContractPrestados.Entrada.COLUMNA_INVENTARIO,
            TablaContractPrestados.Entrada.COLUMNA_TITULO,
            TablaContractPrestados.Entrada.COLUMNA_AUTOR,
            TablaContractPrestados.Entrada.COLUMNA_LUGAR,
            TablaContractPrestados.Entrada.COLUMNA_CANTIDAD,
            TablaContractPrestados.Entrada.COLUMNA_EDITORIAL,
            TablaContractPrestados.Entrada.COLUMNA_DESCRIPCION,
            TablaContractPrestados.Entrada.COLUMNA_EDICION,
            TablaContractPrestados.Entrada.COLUMNA_FECHA,
            TablaContractPrestados.Entrada.COLUMNA_PRECIO_DE_VENTA,
            TablaContractPrestados.Entrada.COLUMNA_PRECIO_DE_COMPRA,
            TablaContractPrestados.Entrada.COLUMNA_DESCUENTO,
            TablaContractPrestados.Entrada.COLUMNA_PROVEEDOR,
            TablaContractPrestados.Entrada.COLUMNA_URL,
            TablaContractPrestados.Entrada.COLUMNA_IMAGEN,
            TablaContractPrestados.Entrada.COLUMNA_NOMBRE,
            TablaContractPrestados.Entrada.COLUMNA_FECHAPRESTAMO
        )

        // A null selection and null orderBy return every row in whatever order SQLite yields. An
        // empty table gives a cursor with no rows, so the method returns an empty list.
        val cursor = db?.query(
            TablaContractPrestados.Entrada.NOMBRE_TABLA,
            columnas,
            null,
            null,
            null,
            null,
            null
        )

        // moveToNext starts before the first row, so this loop visits each row once and ends when
        // it runs past the last one.
        while (cursor!!.moveToNext()) {
            // Every column is read with getString, including quantity, prices and discount, so
            // numbers come back as their text form. A SQL NULL in any column comes back as a
            // Kotlin null.
            val inventario =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_INVENTARIO))
            val titulo =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_TITULO))
            val autor =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_AUTOR))
            val lugar =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_LUGAR))
            val cantidad =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_CANTIDAD))
            val editorial =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_EDITORIAL))
            val descripcion =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_DESCRIPCION))
            val edicion =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_EDICION))
            val fecha =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_FECHA))
            val preciodeventa =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_PRECIO_DE_VENTA))
            val preciodecompra =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_PRECIO_DE_COMPRA))
            val descuento =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_DESCUENTO))
            val proveedor =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_PROVEEDOR))
            val url =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_URL))
            val imagen =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_IMAGEN))
            val nombre =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_NOMBRE))
            val fechaprestamo =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_FECHAPRESTAMO))
            // The constructor arguments are positional, so their order must match the parameter
            // order of the row type, not just the count of seventeen.
            item.add(
                TablaPrestados(
                    inventario,
                    titulo,
                    autor,
                    lugar,
                    cantidad,
                    editorial,
                    descripcion,
                    edicion,
                    fecha,
                    preciodeventa,
                    preciodecompra,
                    descuento,
                    proveedor,
                    url,
                    imagen,
                    nombre,
                    fechaprestamo
                )
            )
        }
        // The cursor is closed before the database that produced it.
        cursor.close()
        db!!.close()

        return item
    }

    /**
     * Fetches the single row whose inventario equals id. The caller must pass an id that exists,
     * as the end of the method shows.
     */
    @SuppressLint("Range")
    fun getRegistro(id: String): TablaPrestados {

        val db = helper?.readableDatabase
        // Stays null until the loop finds a matching row; it is what decides the outcome at the
        // return.
        var item: TablaPrestados? = null

        val columnas = arrayOf(
            TablaContractPrestados.Entrada.COLUMNA_INVENTARIO,
            TablaContractPrestados.Entrada.COLUMNA_TITULO,
            TablaContractPrestados.Entrada.COLUMNA_AUTOR,
            TablaContractPrestados.Entrada.COLUMNA_LUGAR,
            TablaContractPrestados.Entrada.COLUMNA_CANTIDAD,
            TablaContractPrestados.Entrada.COLUMNA_EDITORIAL,
            TablaContractPrestados.Entrada.COLUMNA_DESCRIPCION,
            TablaContractPrestados.Entrada.COLUMNA_EDICION,
            TablaContractPrestados.Entrada.COLUMNA_FECHA,
            TablaContractPrestados.Entrada.COLUMNA_PRECIO_DE_VENTA,
            TablaContractPrestados.Entrada.COLUMNA_PRECIO_DE_COMPRA,
            TablaContractPrestados.Entrada.COLUMNA_DESCUENTO,
            TablaContractPrestados.Entrada.COLUMNA_PROVEEDOR,
            TablaContractPrestados.Entrada.COLUMNA_URL,
            TablaContractPrestados.Entrada.COLUMNA_IMAGEN,
            TablaContractPrestados.Entrada.COLUMNA_NOMBRE,
            TablaContractPrestados.Entrada.COLUMNA_FECHAPRESTAMO
        )

        // The id is bound through the ? placeholder rather than pasted into the SQL text. The
        // literal column name in this clause must stay the same as the name held in the inventario
        // column constant.
        val cursor = db?.query(
            TablaContractPrestados.Entrada.NOMBRE_TABLA,
            columnas,
            " inventario = ?",
            arrayOf(id),
            null,
            null,
            null
        )

        // If several rows share the id, each pass overwrites item, so the last row read wins. For
        // example, with two rows for "A12", item ends as the second row the cursor returns.
        while (cursor!!.moveToNext()) {
            val inventario =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_INVENTARIO))
            val titulo =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_TITULO))
            val autor =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_AUTOR))
            val lugar =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_LUGAR))
            val cantidad =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_CANTIDAD))
            val editorial =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_EDITORIAL))
            val descripcion =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_DESCRIPCION))
            val edicion =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_EDICION))
            val fecha =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_FECHA))
            val preciodeventa =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_PRECIO_DE_VENTA))
            val preciodecompra =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_PRECIO_DE_COMPRA))
            val descuento =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_DESCUENTO))
            val proveedor =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_PROVEEDOR))
            val url =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_URL))
            val imagen =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_IMAGEN))
            val nombre =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_NOMBRE))
            val fechaprestamo =
                cursor.getString(cursor.getColumnIndexOrThrow(TablaContractPrestados.Entrada.COLUMNA_FECHAPRESTAMO))
            // Built with the same positional order as in the list getter; the two must be changed
            // together.
            item = TablaPrestados(
                inventario,
                titulo,
                autor,
                lugar,
                cantidad,
                editorial,
                descripcion,
                edicion,
                fecha,
                preciodeventa,
                preciodecompra,
                descuento,
                proveedor,
                url,
                imagen,
                nombre,
                fechaprestamo
            )
        }
        // Cursor and database are closed before the null check below, so a missing row does not
        // leave them open.
        cursor.close()
        db!!.close()

        // With no matching row the loop never runs, item is still null, and this !! throws
        // NullPointerException. Callers that are unsure the id exists need to catch that or check
        // with registros first.
        return item!!
    }

    /**
     * Overwrites all seventeen columns of the rows whose inventario equals item.inventario. The
     * key in the where clause is taken from the same item, so this method cannot change a row's
     * inventario.
     */
    fun updateRegistro(item: TablaPrestados) {
        val db = helper?.writableDatabase

        val values = ContentValues()
        values.put(TablaContractPrestados.Entrada.COLUMNA_INVENTARIO, item.inventario)
        values.put(TablaContractPrestados.Entrada.COLUMNA_TITULO, item.titulo)
        values.put(TablaContractPrestados.Entrada.COLUMNA_AUTOR, item.autor)
        values.put(TablaContractPrestados.Entrada.COLUMNA_LUGAR, item.lugar)
        values.put(TablaContractPrestados.Entrada.COLUMNA_CANTIDAD, item.cantidad)
        values.put(TablaContractPrestados.Entrada.COLUMNA_EDITORIAL, item.editorial)
        values.put(TablaContractPrestados.Entrada.COLUMNA_DESCRIPCION, item.descripcion)
        values.put(TablaContractPrestados.Entrada.COLUMNA_EDICION, item.edicion)
        values.put(TablaContractPrestados.Entrada.COLUMNA_FECHA, item.fecha)
        values.put(TablaContractPrestados.Entrada.COLUMNA_PRECIO_DE_VENTA, item.preciodeventa)
        values.put(TablaContractPrestados.Entrada.COLUMNA_PRECIO_DE_COMPRA, item.preciodecompra)
        values.put(TablaContractPrestados.Entrada.COLUMNA_DESCUENTO, item.descuento)
        values.put(TablaContractPrestados.Entrada.COLUMNA_PROVEEDOR, item.proveedor)
        values.put(TablaContractPrestados.Entrada.COLUMNA_URL, item.url)
        values.put(TablaContractPrestados.Entrada.COLUMNA_IMAGEN, item.imagen)
        values.put(TablaContractPrestados.Entrada.COLUMNA_NOMBRE, item.nombre)
        values.put(TablaContractPrestados.Entrada.COLUMNA_FECHAPRESTAMO, item.fechaprestamo)

        // If no row has that inventario, update changes nothing and does not throw. If several do,
        // all of them get the same values.
        db?.update(TablaContractPrestados.Entrada.NOMBRE_TABLA,
            values,
            "inventario = ?", arrayOf(item.inventario))

        db!!.close()
    }

    /**
     * Only item.inventario is used, so any item carrying that key works, whatever its other fields
     * hold.
     */
    fun deleteRegistro(item: TablaPrestados) {
        val db = helper?.writableDatabase

        // Removes every row with that inventario, not just one. An id with no rows deletes nothing
        // and raises no error.
        db?.delete(
            TablaContractPrestados.Entrada.NOMBRE_TABLA,
            "inventario = ?", arrayOf(item.inventario)
        )

        db!!.close()
    }
}
