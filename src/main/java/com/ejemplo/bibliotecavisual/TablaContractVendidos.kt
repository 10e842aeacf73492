/*
 * Names the VENDIDOS table and its columns as string constants: the shared book fields plus nombre
 * and fechaventa.
 */
package com.ejemplo.bibliotecavisual

import android.provider.BaseColumns

class TablaContractVendidos {

    companion object {

        val VERSION = 1

        /**
         * BaseColumns gives Entrada the _ID and _COUNT column names on top of those declared
         * below.
         */
        class Entrada : BaseColumns {

            companion object{

                val NOMBRE_TABLA = "VENDIDOS"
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
                /**
                 * Named COLUMNA_FECHA_VENTA here but COLUMNA_FECHAVENTA in the HISTORIAL contract;
                 * both hold "fechaventa".
                 */
                val COLUMNA_FECHA_VENTA = "fechaventa"
            }
        }
    }
}
