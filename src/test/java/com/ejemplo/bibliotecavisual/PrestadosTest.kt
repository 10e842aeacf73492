package com.ejemplo.bibliotecavisual

import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Loans: Prestar, Prestados and EditarPrestados. */
@RunWith(RobolectricTestRunner::class)
class PrestadosTest : EntregasTest(
    "PRESTADOS", "FECHA PRESTAMO", ActualizarPrestados::class.java,
    R.id.btn_prestados, Prestados::class.java, "Base de datos Prestados Actualizada, 2 Registros",
    R.id.menuAgregaraPrestados, Prestar::class.java, "Se Resto la Cantidad Prestada del Registro de la Hoja Existencia",
    EditarPrestados::class.java, "Se Agrego la Cantidad Eliminada de la Hoja Prestamos al Registro de la Hoja Existencia",
    "ELIMINADO DE PRESTADOS", R.id.pcompartir,
    mapOf(R.id.menuVendidos to Vendidos::class.java, R.id.menuactualizarprestados to ActualizarPrestados::class.java),
)
