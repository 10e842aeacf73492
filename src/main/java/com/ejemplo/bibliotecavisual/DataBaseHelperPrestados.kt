/*
 * Creates and rebuilds the SQLite table whose names come from TablaContractPrestados. It has
 * seventeen TEXT columns: the fifteen item columns plus nombre and fechaprestamo. The database
 * file takes the table's name and is versioned with TablaContractPrestados.VERSION.
 * SQLiteOpenHelper calls onCreate on the first open and onUpgrade when that version rises.
 */
package com.ejemplo.bibliotecavisual

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DataBaseHelperPrestados(context: Context): SQLiteOpenHelper(context,TablaContractPrestados.Entrada.NOMBRE_TABLA, null, TablaContractPrestados.VERSION) {
    companion object {
        /**
         * The table has no primary key, so repeated inventario values are allowed. Because every
         * column is TEXT, dates and prices compare as strings; for example, "10" sorts before "9".
         */
        val CREATE_TABLA = "CREATE TABLE " + TablaContractPrestados.Entrada.NOMBRE_TABLA + " (" +
                    TablaContractPrestados.Entrada.COLUMNA_INVENTARIO + " TEXT ," +
                TablaContractPrestados.Entrada.COLUMNA_TITULO + " TEXT ," +
                TablaContractPrestados.Entrada.COLUMNA_AUTOR + " TEXT ," +
                TablaContractPrestados.Entrada.COLUMNA_LUGAR + " TEXT ," +
                TablaContractPrestados.Entrada.COLUMNA_CANTIDAD + " TEXT ," +
                TablaContractPrestados.Entrada.COLUMNA_EDITORIAL + " TEXT , " +
                TablaContractPrestados.Entrada.COLUMNA_DESCRIPCION + " TEXT ," +
                TablaContractPrestados.Entrada.COLUMNA_EDICION + " TEXT ," +
                TablaContractPrestados.Entrada.COLUMNA_FECHA + " TEXT ," +
                TablaContractPrestados.Entrada.COLUMNA_PRECIO_DE_VENTA + " TEXT ," +
                TablaContractPrestados.Entrada.COLUMNA_PRECIO_DE_COMPRA + " TEXT ," +
                TablaContractPrestados.Entrada.COLUMNA_DESCUENTO + " TEXT ," +
                TablaContractPrestados.Entrada.COLUMNA_PROVEEDOR + " TEXT ," +
                TablaContractPrestados.Entrada.COLUMNA_URL + " TEXT ," +
                TablaContractPrestados.Entrada.COLUMNA_IMAGEN + " TEXT ," +
                TablaContractPrestados.Entrada.COLUMNA_NOMBRE + " TEXT ," +
                TablaContractPrestados.Entrada.COLUMNA_FECHAPRESTAMO + " TEXT )"



    val REMOVE_TABLA = "DROP TABLE IF EXISTS " + TablaContractPrestados.Entrada.NOMBRE_TABLA


}
    override fun onCreate(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL(Companion.CREATE_TABLA)
        }
    }

    /**
     * The table is dropped and then recreated through onCreate, so raising VERSION empties it.
     * onCreate does nothing if db is null.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (db != null) {
            db.execSQL(Companion.REMOVE_TABLA)
        }
        onCreate(db)
    }

}
