/*
 * Names the USUARIOS table and its contact and location columns as string constants, with no book
 * columns; BaseColumns on Entrada adds _ID and _COUNT.
 */
package com.ejemplo.bibliotecavisual

import android.provider.BaseColumns

class TablaContractUsuarios {

    companion object {

        val VERSION = 1

        class Entrada : BaseColumns {

            companion object{

                val NOMBRE_TABLA = "USUARIOS"
                val COLUMNA_NOMBRE = "nombre"
                val COLUMNA_CREDENCIAL = "credencial"
                val COLUMNA_TELEFONO = "telefono"
                val COLUMNA_CORREO = "correo"
                val COLUMNA_PAIS = "pais"
                val COLUMNA_ESTADO = "estado"
                val COLUMNA_CIUDAD = "ciudad"
                val COLUMNA_DIRECCION = "direccion"

                /**
                 * fecha and imagen reuse the strings used in the book tables.
                 */
                val COLUMNA_FECHA = "fecha"
                val COLUMNA_IMAGEN = "imagen"
            }
        }
    }
}
