/*
 * Carries one record as nineteen mutable String properties, all passed to the constructor and
 * editable afterwards.
 */
package com.ejemplo.bibliotecavisual

/**
 * This is not a data class, so equals compares references and toString shows no field values.
 */
class TablaHistorial (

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
    var fechaprestamo:String,
    var fechaventa:String,
    var devolucion:String

)
