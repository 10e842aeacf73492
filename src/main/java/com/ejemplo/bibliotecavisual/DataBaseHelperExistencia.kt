/*
 * Creates and rebuilds the SQLite table whose names come from TablaContractExistencia: fifteen
 * TEXT columns, with the inventario column as primary key. The helper names its database file
 * after the table and versions it with TablaContractExistencia.VERSION. SQLiteOpenHelper calls
 * onCreate on the first open and onUpgrade when that version rises, and onUpgrade drops the table
 * and then rebuilds it through onCreate.
 */
package com.ejemplo.bibliotecavisual

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DataBaseHelperExistencia(context: Context): SQLiteOpenHelper(context, TablaContractExistencia.Entrada.NOMBRE_TABLA, null, TablaContractExistencia.VERSION) {
    companion object {
        /**
         * SQLite rejects a second row with the same inventario value because that column is the
         * primary key. Prices, quantities and dates are TEXT, so they compare and sort as strings;
         * for example, "10" sorts before "9".
         */
        val CREATE_TABLA = "CREATE TABLE " + TablaContractExistencia.Entrada.NOMBRE_TABLA + " (" +
                    TablaContractExistencia.Entrada.COLUMNA_INVENTARIO + " TEXT PRIMARY KEY, " +
                    TablaContractExistencia.Entrada.COLUMNA_TITULO + " TEXT ," +
                    TablaContractExistencia.Entrada.COLUMNA_AUTOR + " TEXT ," +
                    TablaContractExistencia.Entrada.COLUMNA_LUGAR + " TEXT ," +
                    TablaContractExistencia.Entrada.COLUMNA_CANTIDAD + " TEXT ," +
                    TablaContractExistencia.Entrada.COLUMNA_EDITORIAL + " TEXT , " +
                    TablaContractExistencia.Entrada.COLUMNA_DESCRIPCION + " TEXT ," +
                    TablaContractExistencia.Entrada.COLUMNA_EDICION + " TEXT ," +
                    TablaContractExistencia.Entrada.COLUMNA_FECHA + " TEXT ," +
                    TablaContractExistencia.Entrada.COLUMNA_PRECIO_DE_VENTA + " TEXT ," +
                    TablaContractExistencia.Entrada.COLUMNA_PRECIO_DE_COMPRA + " TEXT ," +
                    TablaContractExistencia.Entrada.COLUMNA_DESCUENTO + " TEXT ," +
                    TablaContractExistencia.Entrada.COLUMNA_PROVEEDOR + " TEXT ," +
                    TablaContractExistencia.Entrada.COLUMNA_URL + " TEXT ," +
                    TablaContractExistencia.Entrada.COLUMNA_IMAGEN + " TEXT )"


    val REMOVE_TABLA = "DROP TABLE IF EXISTS " + TablaContractExistencia.Entrada.NOMBRE_TABLA


}
    override fun onCreate(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL(Companion.CREATE_TABLA)
        }
    }

    /**
     * The table is dropped rather than migrated, so every stored row is lost whenever VERSION is
     * raised.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (db != null) {
            db.execSQL(Companion.REMOVE_TABLA)
        }
        onCreate(db)
    }

}
