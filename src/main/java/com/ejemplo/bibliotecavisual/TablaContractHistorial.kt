/*
 * Names the HISTORIAL table and its columns as string constants, so SQL and ContentValues code
 * need not repeat literals. Its columns are the book fields shared with the PRESTADOS and VENDIDOS
 * contracts plus nombre, fechaprestamo, fechaventa and devolucion.
 */
package com.ejemplo.bibliotecavisual

import android.provider.BaseColumns

class TablaContractHistorial {

    companion object {

        val VERSION = 1

        /**
         * Implementing BaseColumns gives Entrada the _ID and _COUNT column names as well.
         */
        class Entrada : BaseColumns {

            companion object{

                val NOMBRE_TABLA = "HISTORIAL"
                val COLUMNA_INVENTARIO = "inventario"
                val COLUMNA_TITULO = "titulo"
                val COLUMNA_AUTOR = "autor"
                val COLUMNA_LUGAR = "lugar"
                val COLUMNA_CANTIDAD = "cantidad"

                val COLUMNA_EDITORIAL = "editorial"
                val COLUMNA_DESCRIPCION = "descripcion"
                val COLUMNA_EDICION = "edicion"
                val COLUMNA_FECHA = "fecha"

                val COLUMNA_PRECIO_DE_VENTA = "preciodeventa"
                val COLUMNA_PRECIO_DE_COMPRA = "preciodecompra"
                val COLUMNA_DESCUENTO = "descuento"

                val COLUMNA_PROVEEDOR = "proveedor"
                val COLUMNA_URL = "url"
                val COLUMNA_IMAGEN = "imagen"

                /**
                 * These four columns set HISTORIAL apart from the other book tables; "fechaventa"
                 * is the same string the VENDIDOS contract names COLUMNA_FECHA_VENTA.
                 */
                val COLUMNA_NOMBRE = "nombre"
                val COLUMNA_FECHAPRESTAMO = "fechaprestamo"
                val COLUMNA_FECHAVENTA = "fechaventa"
                val COLUMNA_DEVOLUCION = "devolucion"
            }
        }
    }
}
