/*
 * Stores, lists, looks up, updates and deletes user rows in the table named by
 * TablaContractUsuarios, mapping the same ten columns to and from TablaUsuarios. Each method takes
 * a database from the helper, runs one query or statement, and closes that database before
 * returning, so no connection is kept between calls. Lookup, update and delete all match rows by
 * the nombre column, so nombre acts as the key that every caller must supply.
 */
package com.ejemplo.bibliotecavisual

import android.content.ContentValues
import android.content.Context

/**
 * Needs a Context only to build the helper; creating an instance does not open the database.
 */
class TABLACRUDUsuarios (context: Context) {
    /**
     * Nullable, but init always assigns it, so the helper?.…!! chains below only throw if this
     * field is later set to null.
     */
    private var helper: DataBaseHelperUsuarios? = null

    init {
        helper = DataBaseHelperUsuarios(context)
    }

    fun newRegistro(item: TablaUsuarios) {
        // Opens or creates the database for writing; it is closed again at the end of this method.
        val db = helper?.writableDatabase!!
        val values = ContentValues().apply {
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_NOMBRE, item.nombre)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_CREDENCIAL, item.credencial)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_TELEFONO, item.telefono)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_CORREO, item.correo)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_PAIS, item.pais)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_ESTADO, item.estado)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_CIUDAD, item.ciudad)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_DIRECCION, item.direccion)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_FECHA, item.fecha)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_IMAGEN, item.imagen) // Insertar la imagen
        }
        // The nullColumnHack is null, so ContentValues must hold at least one column, which the
        // ten puts above guarantee. The row id that insert returns is not passed back to the
        // caller.
        db.insert(TablaContractUsuarios.Companion.Entrada.NOMBRE_TABLA, null, values)
        // Each call opens and closes its own database, so the next method call reopens it.
        db.close() // Cerramos la base de datos
    }

    /**
     * A computed property: every read runs a fresh full-table query and builds a new list. Reading
     * registros twice issues two queries and returns two separate lists.
     */
    val registros: ArrayList<TablaUsuarios> get() {
        var lista = arrayListOf<TablaUsuarios>()
        val db = helper?.readableDatabase!!
        val projection = arrayOf(
            TablaContractUsuarios.Companion.Entrada.COLUMNA_NOMBRE,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_CREDENCIAL,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_TELEFONO,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_CORREO,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_PAIS,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_ESTADO,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_CIUDAD,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_DIRECCION,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_FECHA,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_IMAGEN
        )
        // Selection, arguments, groupBy, having and orderBy are all null, so every row is returned
        // in the order SQLite yields them.
        val cursor = db.query(
            TablaContractUsuarios.Companion.Entrada.NOMBRE_TABLA,
            projection,
            null,
            null,
            null,
            null,
            null
        )

        with(cursor) {
            // moveToNext returns false once it passes the last row. On an empty table the loop
            // never runs and an empty list is returned.
            while (this?.moveToNext()!!) {
                // getColumnIndexOrThrow throws IllegalArgumentException if a name is missing from
                // the projection, so projection and reads must stay in step.
                val name =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_NOMBRE))
                val credencial =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_CREDENCIAL))
                val telefono =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_TELEFONO))
                val correo =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_CORREO))
                val pais =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_PAIS))
                val estado =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_ESTADO))
                val ciudad =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_CIUDAD))
                val direccion =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_DIRECCION))
                val fecha =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_FECHA))
                // The image column is read with getString, so it is handled as text here, as it is
                // in newRegistro.
                val imagen =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_IMAGEN)) // Obtener la imagen
                lista.add(
                    TablaUsuarios(
                        name,
                        credencial,
                        telefono,
                        correo,
                        pais,
                        estado,
                        ciudad,
                        direccion,
                        fecha,
                        imagen
                    )
                )
            }
        }
        // The cursor is closed before its database.
        cursor.close()
        db.close()
        return lista
    }

    /**
     * The id argument is compared with the nombre column, not with any row id column.
     */
    fun getRegistro(id: String): TablaUsuarios {
        // Stays null if no row matches. If several rows share the nombre, each pass of the loop
        // overwrites it, so the last row read is returned.
        var item: TablaUsuarios? = null
        val db = helper?.readableDatabase!!
        val projection = arrayOf(
            TablaContractUsuarios.Companion.Entrada.COLUMNA_NOMBRE,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_CREDENCIAL,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_TELEFONO,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_CORREO,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_PAIS,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_ESTADO,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_CIUDAD,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_DIRECCION,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_FECHA,
            TablaContractUsuarios.Companion.Entrada.COLUMNA_IMAGEN
        )
        // Filter results WHERE nombre = id
        val selection =
            " nombre = ?"
        // Passed as a bound argument, so the id text is never spliced into the SQL string.
        val selectionArgs = arrayOf(id)
        val cursor = db.query(
            TablaContractUsuarios.Companion.Entrada.NOMBRE_TABLA, projection, selection, selectionArgs,
            null, null, null
        )
        with(cursor) {
            while (this?.moveToNext()!!) {
                val name =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_NOMBRE))
                val credencial =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_CREDENCIAL))
                val telefono =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_TELEFONO))
                val correo =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_CORREO))
                val pais =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_PAIS))
                val estado =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_ESTADO))
                val ciudad =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_CIUDAD))
                val direccion =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_DIRECCION))
                val fecha =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_FECHA))
                val imagen =
                    getString(getColumnIndexOrThrow(TablaContractUsuarios.Companion.Entrada.COLUMNA_IMAGEN)) // Obtener la imagen
                item = TablaUsuarios(
                    name,
                    credencial,
                    telefono,
                    correo,
                    pais,
                    estado,
                    ciudad,
                    direccion,
                    fecha,
                    imagen
                )
            }
        }
        cursor.close()
        db.close()
        // With no match, for example getRegistro("x") when no row has nombre "x", item is still
        // null and this throws NullPointerException instead of returning.
        return item!!
    }

    /**
     * Overwrites all ten columns of every row whose nombre equals item.nombre.
     */
    fun updateRegistro(item: TablaUsuarios) {
        val db = helper?.writableDatabase!!
        // New values for all columns
        val values = ContentValues().apply {
            // Writing nombre back with the same value it is matched on means this method cannot
            // rename a user. A changed nombre just matches no row.
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_NOMBRE, item.nombre)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_CREDENCIAL, item.credencial)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_TELEFONO, item.telefono)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_CORREO, item.correo)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_PAIS, item.pais)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_ESTADO, item.estado)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_CIUDAD, item.ciudad)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_DIRECCION, item.direccion)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_FECHA, item.fecha)
            put(TablaContractUsuarios.Companion.Entrada.COLUMNA_IMAGEN, item.imagen) // Actualizar la imagen
        }
        // Which row to update, based on the nombre
        val selection =
            "nombre = ?"
        // If no row has this nombre, update changes nothing and raises no error. The affected-row
        // count it returns is discarded.
        val selectionArgs = arrayOf(item.nombre)
        db.update(
            TablaContractUsuarios.Companion.Entrada.NOMBRE_TABLA,
            values,
            selection,
            selectionArgs
        )
        // Closed after the update, like the other methods, so no handle outlives the call.
        db.close()
    }

    /**
     * Only item.nombre is used. The other fields of item play no part in choosing which rows are
     * deleted.
     */
    fun deleteRegistro(item: TablaUsuarios) {
        // Seleccionamos la base de datos
        val db = helper?.writableDatabase!!

        // Definimos la condición para eliminar
        val selection = "nombre = ?"
        // Every row sharing this nombre is removed, not just one. If nothing matches, delete
        // removes nothing and this method still returns normally.
        val selectionArgs = arrayOf(item.nombre)

        // Eliminamos el registro que coincida con la selección y argumentos
        db.delete(
            TablaContractUsuarios.Companion.Entrada.NOMBRE_TABLA,
            selection,
            selectionArgs
        )

        // Cerramos la base de datos
        db.close()
    }
}
