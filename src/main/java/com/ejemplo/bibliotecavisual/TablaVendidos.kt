/*
 * Carries one record as seventeen mutable String properties, passed to the constructor by
 * position, so argument order must follow the declaration.
 */
package com.ejemplo.bibliotecavisual

/**
 * Shares the first sixteen fields of TablaPrestados but ends with fechaventa instead of
 * fechaprestamo.
 */
class TablaVendidos (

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
    var fechaventa:String
)
