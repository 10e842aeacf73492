/*
 * Creates and versions an SQLite database that holds a single table of book records. Each record
 * carries inventory, pricing, supplier and image fields, plus a name column and a second date
 * column. The file name and version come from TablaContractVendidos. SQLiteOpenHelper runs
 * onCreate when the file first appears and onUpgrade when VERSION exceeds the stored version.
 */
package com.ejemplo.bibliotecavisual

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ejemplo.bibliotecavisual.TablaContractVendidos.Companion.Entrada

class DataBaseHelperVendidos (context : Context) :  SQLiteOpenHelper(context,TablaContractVendidos.Companion.Entrada.NOMBRE_TABLA,null,TablaContractVendidos.VERSION){

    companion object {
        /**
         * No primary key is declared, so identical rows, such as the same inventory entry recorded
         * twice, are all kept. Prices, quantity and discount are stored as TEXT like every other
         * column.
         */
        val CREATE_TABLA = "CREATE TABLE " + Entrada.NOMBRE_TABLA + " (" +
                Entrada.COLUMNA_INVENTARIO + " TEXT ," +
                Entrada.COLUMNA_TITULO + " TEXT ," +
                Entrada.COLUMNA_AUTOR + " TEXT ," +
                Entrada.COLUMNA_LUGAR + " TEXT ," +
                Entrada.COLUMNA_CANTIDAD + " TEXT ," +
                Entrada.COLUMNA_EDITORIAL + " TEXT , " +
                Entrada.COLUMNA_DESCRIPCION + " TEXT ," +
                Entrada.COLUMNA_EDICION + " TEXT ," +
                Entrada.COLUMNA_FECHA + " TEXT ," +
                Entrada.COLUMNA_PRECIO_DE_VENTA + " TEXT ," +
                Entrada.COLUMNA_PRECIO_DE_COMPRA + " TEXT ," +
                Entrada.COLUMNA_DESCUENTO + " TEXT ," +
                Entrada.COLUMNA_PROVEEDOR + " TEXT ," +
                Entrada.COLUMNA_URL + " TEXT ," +
                Entrada.COLUMNA_IMAGEN + " TEXT ," +
                Entrada.COLUMNA_NOMBRE + " TEXT ," +
                Entrada.COLUMNA_FECHA_VENTA + " TEXT )"


        val REMOVE_TABLA = "DROP TABLE IF EXISTS " + Entrada.NOMBRE_TABLA
    }

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(CREATE_TABLA)
    }

    /**
     * Drops and recreates the table, so raising TablaContractVendidos.VERSION erases every stored
     * record. If db is null, the safe call skips both statements.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL(REMOVE_TABLA)
        onCreate(db)
    }
}
