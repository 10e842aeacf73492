/*
 * Names the PRESTADOS table and its columns as string constants: the same book fields as the other
 * contracts plus nombre and fechaprestamo, with no sale or devolucion column.
 */
package com.ejemplo.bibliotecavisual

import android.provider.BaseColumns

class TablaContractPrestados {

    companion object {

        val VERSION = 1
    }

        /**
         * Entrada sits directly in TablaContractPrestados rather than inside its companion object,
         * so it is reached as TablaContractPrestados.Entrada; BaseColumns adds the _ID and _COUNT
         * names.
         */
        class Entrada : BaseColumns {

            companion object{

                val NOMBRE_TABLA = "PRESTADOS"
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

                val COLUMNA_NOMBRE = "nombre"
                val COLUMNA_FECHAPRESTAMO = "fechaprestamo"
            }
        }
}
