package com.ejemplo.bibliotecavisual

/**
 * One row of USUARIOS, every field a String, in the order of TablaContractUsuarios' columns.
 */
class TablaUsuarios( var nombre: String,
                     var credencial: String,
                     var telefono: String,
                     var correo: String,
                     var pais: String,
                     var estado: String,
                     var ciudad: String,
                     var direccion: String,
                     var fecha: String,
                     var imagen: String)
