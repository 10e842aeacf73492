package com.ejemplo.bibliotecavisual

import android.provider.BaseColumns

/**
 * These strings are the SQL names of the EXISTENCIA table and its columns. Queries built from them
 * only work while they match the table as it was created.
 */
class TablaContractExistencia {

    companion object {
        // Versión de la base de datos
        val VERSION = 1
    }

        // Clase interna definiendo la estructura de una tabla
        class Entrada : BaseColumns {
            companion object {
                // Nombre de la tabla
                val NOMBRE_TABLA = "EXISTENCIA"

                // Nombres de las columnas
                val COLUMNA_INVENTARIO = "inventario"
                val COLUMNA_TITULO = "titulo"
                val COLUMNA_AUTOR = "autor"
                val COLUMNA_LUGAR = "lugar"
                val COLUMNA_CANTIDAD = "cantidad"
                val COLUMNA_EDITORIAL = "editorial"
                val COLUMNA_DESCRIPCION = "descripcion"
                val COLUMNA_EDICION = "edicion"
                val COLUMNA_FECHA = "fecha"
                /**
                 * Stored names have no separators, so the column is preciodeventa, not
                 * precio_de_venta.
                 */
                val COLUMNA_PRECIO_DE_VENTA = "preciodeventa"
                val COLUMNA_PRECIO_DE_COMPRA = "preciodecompra"
                val COLUMNA_DESCUENTO = "descuento"
                val COLUMNA_PROVEEDOR = "proveedor"
                val COLUMNA_URL = "url"

                // Columna para almacenar la imagen
                val COLUMNA_IMAGEN = "imagen"
            }
        }
}
