/*
 * Holds one book row in memory, with one mutable field for each shared book column from inventario
 * to imagen.
 */
package com.ejemplo.bibliotecavisual

/**
 * Every field is a String, cantidad and the prices included, so any arithmetic on them needs
 * parsing first.
 */
class TablaExistencia( var inventario: String,
                       var titulo: String,
                       var autor: String,
                       var lugar: String,
                       var cantidad: String,

                       var editorial: String,
                       var descripcion: String,
                       var edicion: String,
                       var fecha: String,

                       var preciodeventa: String,
                       var preciodecompra: String,
                       var descuento: String,

                       var proveedor: String,
                       var url: String,
                       var imagen: String)
