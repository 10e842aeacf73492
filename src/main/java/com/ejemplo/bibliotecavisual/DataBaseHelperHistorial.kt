/*
 * Creates and rebuilds the SQLite table whose names come from TablaContractHistorial. It has
 * nineteen TEXT columns: the fifteen item columns used by DataBaseHelperExistencia, plus nombre,
 * fechaprestamo, fechaventa and devolucion. The database file is named after the table and
 * versioned with TablaContractHistorial.VERSION. SQLiteOpenHelper runs onCreate on the first open
 * and onUpgrade when the version rises, and onUpgrade discards the table before calling onCreate.
 */
package com.ejemplo.bibliotecavisual

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DataBaseHelperHistorial(context: Context): SQLiteOpenHelper(context, TablaContractHistorial.Companion.Entrada.NOMBRE_TABLA, null, TablaContractHistorial.VERSION) {
    companion object {
        /**
         * No column is a primary key, so the same inventario value can appear in any number of
         * rows. All nineteen columns are TEXT, so values compare as strings; for example, "10"
         * sorts before "9".
         */
        val CREATE_TABLA = "CREATE TABLE " + TablaContractHistorial.Companion.Entrada.NOMBRE_TABLA + " (" +
                    TablaContractHistorial.Companion.Entrada.COLUMNA_INVENTARIO + " TEXT ," +
                TablaContractHistorial.Companion.Entrada.COLUMNA_TITULO + " TEXT ," +
                TablaContractHistorial.Companion.Entrada.COLUMNA_AUTOR + " TEXT ," +
                TablaContractHistorial.Companion.Entrada.COLUMNA_LUGAR + " TEXT ," +
                TablaContractHistorial.Companion.Entrada.COLUMNA_CANTIDAD + " TEXT ," +
                TablaContractHistorial.Companion.Entrada.COLUMNA_EDITORIAL + " TEXT , " +
                TablaContractHistorial.Companion.Entrada.COLUMNA_DESCRIPCION + " TEXT ," +
                TablaContractHistorial.Companion.Entrada.COLUMNA_EDICION + " TEXT ," +
                TablaContractHistorial.Companion.Entrada.COLUMNA_FECHA + " TEXT ," +
                TablaContractHistorial.Companion.Entrada.COLUMNA_PRECIO_DE_VENTA + " TEXT ," +
                TablaContractHistorial.Companion.Entrada.COLUMNA_PRECIO_DE_COMPRA + " TEXT ," +
                TablaContractHistorial.Companion.Entrada.COLUMNA_DESCUENTO + " TEXT ," +
                TablaContractHistorial.Companion.Entrada.COLUMNA_PROVEEDOR + " TEXT ," +
                TablaContractHistorial.Companion.Entrada.COLUMNA_URL + " TEXT ," +
                TablaContractHistorial.Companion.Entrada.COLUMNA_IMAGEN + " TEXT ," +
                TablaContractHistorial.Companion.Entrada.COLUMNA_NOMBRE + " TEXT ," +
                TablaContractHistorial.Companion.Entrada.COLUMNA_FECHAPRESTAMO + " TEXT ," +
                TablaContractHistorial.Companion.Entrada.COLUMNA_FECHAVENTA + " TEXT ," +
                TablaContractHistorial.Companion.Entrada.COLUMNA_DEVOLUCION + " TEXT )"



    val REMOVE_TABLA = "DROP TABLE IF EXISTS " + TablaContractHistorial.Companion.Entrada.NOMBRE_TABLA


}
    /**
     * Nothing is created when db is null. onUpgrade depends on this null check, since it calls
     * onCreate without checking db.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL(Companion.CREATE_TABLA)
        }
    }

    /**
     * Every row in the table is deleted whenever VERSION is raised, because the table is dropped
     * and recreated empty.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (db != null) {
            db.execSQL(Companion.REMOVE_TABLA)
        }
        onCreate(db)
    }

}
