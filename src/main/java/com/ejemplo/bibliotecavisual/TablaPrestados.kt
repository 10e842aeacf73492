/*
 * Carries one record as seventeen mutable String properties; prices, cantidad and fechaprestamo
 * stay text, so callers must parse them.
 */
package com.ejemplo.bibliotecavisual

/**
 * Fields match TablaHistorial up to nombre, followed only by fechaprestamo.
 */
class TablaPrestados(

    var inventario:String,
    var titulo:String,
    var autor:String,
    var lugar:String,
    var cantidad:String ,
    var editorial:String,
    var descripcion:String,
    var edicion:String,
    var fecha:String,
    var preciodeventa:String,
    var preciodecompra:String,
    var descuento:String,
    var proveedor:String,
    var url:String,
    var imagen:String,
    var nombre:String,
    var fechaprestamo:String
)
