package com.ejemplo.bibliotecavisual

import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sales: Vender, Vendidos and EditarVendidos. */
@RunWith(RobolectricTestRunner::class)
class VendidosTest : EntregasTest(
    "VENDIDOS", "FECHA VENTA", ActualizarVendidos::class.java,
    R.id.btn_vendidos, Vendidos::class.java, "Base de datos Vendidos Actualizada, 2 Registros",
    R.id.menuAgregaraVendidos, Vender::class.java, "Se Resto la Cantidad Vendida del Registro de la Hoja Existencia",
    EditarVendidos::class.java, "Se Agrego la Cantidad Eliminada de la Hoja Vendidos al Registro de la Hoja Existencia",
    "ELIMINADO DE VENDIDOS", R.id.vcompartir,
    mapOf(R.id.menuPrestados to Prestados::class.java, R.id.menuactualizarvendidos to ActualizarVendidos::class.java),
)
