/*
 * Creates and versions an SQLite database that holds a single users table. The database file name
 * and schema version both come from TablaContractUsuarios. SQLiteOpenHelper calls onCreate the
 * first time the file is made, and onUpgrade when the stored version is lower than VERSION.
 */
package com.ejemplo.bibliotecavisual

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ejemplo.bibliotecavisual.TablaContractUsuarios.Companion.Entrada

class DataBaseHelperUsuarios(context : Context) :  SQLiteOpenHelper(context,TablaContractUsuarios.Companion.Entrada.NOMBRE_TABLA,null,TablaContractUsuarios.VERSION){

    companion object {
        /**
         * Every column is TEXT. The name column is the primary key, so inserting a second row with
         * an existing name violates the uniqueness constraint.
         */
        val CREATE_TABLA = "CREATE TABLE " + Entrada.NOMBRE_TABLA + " (" +
                Entrada.COLUMNA_NOMBRE + " TEXT PRIMARY KEY, " +
                Entrada.COLUMNA_CREDENCIAL + " TEXT ," +
                Entrada.COLUMNA_TELEFONO + " TEXT ," +
                Entrada.COLUMNA_CORREO + " TEXT ," +
                Entrada.COLUMNA_PAIS+ " TEXT ," +
                Entrada.COLUMNA_ESTADO + " TEXT , " +
                Entrada.COLUMNA_CIUDAD + " TEXT ," +
                Entrada.COLUMNA_DIRECCION + " TEXT ," +
                Entrada.COLUMNA_FECHA + " TEXT ," +
                Entrada.COLUMNA_IMAGEN + " TEXT )"

        val REMOVE_TABLA = "DROP TABLE IF EXISTS " + Entrada.NOMBRE_TABLA
    }

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(CREATE_TABLA)
    }

    /**
     * Drops and rebuilds the table instead of migrating it, so every stored user row is lost on
     * any version increase.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL(REMOVE_TABLA)
        onCreate(db)
    }
}
