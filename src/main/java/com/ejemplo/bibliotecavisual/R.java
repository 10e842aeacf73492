package com.ejemplo.bibliotecavisual;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int black=0x7f050021;
    public static final int purple_200=0x7f050243;
    public static final int purple_500=0x7f050244;
    public static final int purple_700=0x7f050245;
    public static final int teal_200=0x7f050253;
    public static final int teal_700=0x7f050254;
    public static final int white=0x7f05025a;
  }

  public static final class drawable {
    private drawable() {}

    public static final int biblioteca=0x7f070058;
    public static final int bv=0x7f070061;
    public static final int cielo1=0x7f070062;
    public static final int cielo2=0x7f070063;
    public static final int cielo3=0x7f070064;
    public static final int cielo4=0x7f070065;
    public static final int cielo5=0x7f070066;
    public static final int ic_baseline_create_new_folder_24=0x7f07006c;
    public static final int ic_baseline_share_white24=0x7f07006d;
    public static final int ic_baseline_white_24=0x7f07006e;
    public static final int ic_launcher_background=0x7f070071;
    public static final int ic_launcher_foreground=0x7f070072;
    public static final int imagencode=0x7f07007a;
    public static final int imageneditar=0x7f07007b;
    public static final int imagenlink=0x7f07007c;
    public static final int novoz=0x7f0700a6;
    public static final int nuevo=0x7f0700a7;
    public static final int vertodo=0x7f0700ac;
    public static final int voz=0x7f0700ad;
  }

  public static final class id {
    private id() {}

    public static final int AUTOR=0x7f080001;
    public static final int AUTOR1=0x7f080002;
    public static final int CANTIDAD=0x7f080005;
    public static final int CANTIDAD1=0x7f080006;
    public static final int CIUDAD=0x7f080007;
    public static final int CIUDAD1=0x7f080008;
    public static final int CORREO=0x7f080009;
    public static final int CORREO1=0x7f08000a;
    public static final int CREDENCIAL=0x7f08000b;
    public static final int CREDENCIAL1=0x7f08000c;
    public static final int DESCRIPCION=0x7f08000e;
    public static final int DESCRIPCION1=0x7f08000f;
    public static final int DESCUENTO=0x7f080010;
    public static final int DESCUENTO1=0x7f080011;
    public static final int DEVOLUCION=0x7f080012;
    public static final int DEVOLUCION1=0x7f080013;
    public static final int DIRECCION=0x7f080014;
    public static final int DIRECCION1=0x7f080015;
    public static final int EDICION=0x7f080016;
    public static final int EDICION1=0x7f080017;
    public static final int EDITORIAL=0x7f080018;
    public static final int EDITORIAL1=0x7f080019;
    public static final int ESTADO=0x7f08001a;
    public static final int ESTADO1=0x7f08001b;
    public static final int Eboton_camara=0x7f08001c;
    public static final int EbtnScanner=0x7f08001d;
    public static final int Ebtn_EditarRegistro=0x7f08001e;
    public static final int Ebtn_image=0x7f08001f;
    public static final int FECHA=0x7f080020;
    public static final int FECHA1=0x7f080021;
    public static final int FECHAPRESTAMO=0x7f080022;
    public static final int FECHAPRESTAMO1=0x7f080023;
    public static final int FECHAVENTA=0x7f080024;
    public static final int FECHAVENTA1=0x7f080025;
    public static final int IMAGEN=0x7f080027;
    public static final int IMAGEN1=0x7f080028;
    public static final int INVENTARIO=0x7f080029;
    public static final int INVENTARIO1=0x7f08002a;
    public static final int LUGAR=0x7f08002b;
    public static final int LUGAR1=0x7f08002c;
    public static final int NOMBRE=0x7f08002e;
    public static final int NOMBRE1=0x7f08002f;
    public static final int PAIS=0x7f080031;
    public static final int PAIS1=0x7f080032;
    public static final int PRECIO_DE_COMPRA=0x7f080033;
    public static final int PRECIO_DE_COMPRA1=0x7f080034;
    public static final int PRECIO_DE_VENTA=0x7f080035;
    public static final int PRECIO_DE_VENTA1=0x7f080036;
    public static final int PROVEEDOR=0x7f080037;
    public static final int PROVEEDOR1=0x7f080038;
    public static final int TELEFONO=0x7f08003e;
    public static final int TELEFONO1=0x7f08003f;
    public static final int TITULO=0x7f080040;
    public static final int TITULO1=0x7f080041;
    public static final int URL=0x7f080044;
    public static final int URL1=0x7f080045;
    public static final int Uboton_camara=0x7f080046;
    public static final int Ubtn_image=0x7f080047;
    public static final int Viewitems=0x7f080048;
    public static final int action_bar_title=0x7f080075;
    public static final int botoncode=0x7f080099;
    public static final int botonobtenerdatos=0x7f08009a;
    public static final int btnExit=0x7f0800a0;
    public static final int btnScanner=0x7f0800a1;
    public static final int btnUScanner=0x7f0800a2;
    public static final int btn_UEditarRegistro=0x7f0800a3;
    public static final int btn_add_user=0x7f0800a4;
    public static final int btn_auadd_user=0x7f0800a5;
    public static final int btn_camara=0x7f0800a6;
    public static final int btn_existencia=0x7f0800a7;
    public static final int btn_historial=0x7f0800a8;
    public static final int btn_image=0x7f0800a9;
    public static final int btn_prestados=0x7f0800aa;
    public static final int btn_ucamara=0x7f0800ab;
    public static final int btn_uimage=0x7f0800ac;
    public static final int btn_usuarios=0x7f0800ad;
    public static final int btn_vendidos=0x7f0800ae;
    public static final int btnauScanner=0x7f0800af;
    public static final int btneditar=0x7f0800b0;
    public static final int btnlink=0x7f0800b1;
    public static final int btnnovoz=0x7f0800b2;
    public static final int btnvertodo=0x7f0800b3;
    public static final int btnvoz=0x7f0800b4;
    public static final int constraintLayout=0x7f0800d5;
    public static final int editTextDialogUserInput=0x7f080105;
    public static final int et_ENombre=0x7f08010f;
    public static final int et_Eautor=0x7f080110;
    public static final int et_Ecantidad=0x7f080111;
    public static final int et_Edescripcion=0x7f080112;
    public static final int et_Edescuento=0x7f080113;
    public static final int et_Edevolucion=0x7f080114;
    public static final int et_Eedicion=0x7f080115;
    public static final int et_Eeditorial=0x7f080116;
    public static final int et_Efecha=0x7f080117;
    public static final int et_Efechap=0x7f080118;
    public static final int et_Efechav=0x7f080119;
    public static final int et_Einventario=0x7f08011a;
    public static final int et_Elugar=0x7f08011b;
    public static final int et_Epdc=0x7f08011c;
    public static final int et_Epdv=0x7f08011d;
    public static final int et_Eproveedor=0x7f08011e;
    public static final int et_Etitulo=0x7f08011f;
    public static final int et_Eurl=0x7f080120;
    public static final int et_UCIUDAD=0x7f080121;
    public static final int et_UCORREO=0x7f080122;
    public static final int et_UCREDENCIAL=0x7f080123;
    public static final int et_UDIRECCION=0x7f080124;
    public static final int et_UESTADO=0x7f080125;
    public static final int et_UFECHA=0x7f080126;
    public static final int et_UNOMBRE=0x7f080127;
    public static final int et_UPAIS=0x7f080128;
    public static final int et_UTELEFONO=0x7f080129;
    public static final int et_autor=0x7f08012a;
    public static final int et_cantidad=0x7f08012b;
    public static final int et_descripcion=0x7f08012c;
    public static final int et_descuento=0x7f08012d;
    public static final int et_edicion=0x7f08012e;
    public static final int et_editorial=0x7f08012f;
    public static final int et_fecha=0x7f080130;
    public static final int et_inventario=0x7f080131;
    public static final int et_lugar=0x7f080132;
    public static final int et_pdc=0x7f080133;
    public static final int et_pdv=0x7f080134;
    public static final int et_proveedor=0x7f080135;
    public static final int et_titulo=0x7f080136;
    public static final int et_uCIUDAD=0x7f080137;
    public static final int et_uCORREO=0x7f080138;
    public static final int et_uCREDENCIAL=0x7f080139;
    public static final int et_uDIRECCION=0x7f08013a;
    public static final int et_uESTADO=0x7f08013b;
    public static final int et_uNOMBRE=0x7f08013c;
    public static final int et_uPAIS=0x7f08013d;
    public static final int et_uTELEFONO=0x7f08013e;
    public static final int et_url=0x7f08013f;
    public static final int etbuscar=0x7f080140;
    public static final int hcompartir=0x7f08015e;
    public static final int imageView1=0x7f08016b;
    public static final int imageView2=0x7f08016c;
    public static final int imagenGrande=0x7f08016d;
    public static final int iv_Editarphoto=0x7f080179;
    public static final int iv_EditarphotoU=0x7f08017a;
    public static final int iv_Ueditarphoto=0x7f08017b;
    public static final int iv_auphoto=0x7f08017c;
    public static final int iv_uphoto=0x7f08017d;
    public static final int layout_root=0x7f080182;
    public static final int linearLayout=0x7f080189;
    public static final int linearLayout0=0x7f08018a;
    public static final int linearLayout1=0x7f08018b;
    public static final int linearLayout2=0x7f08018c;
    public static final int linearLayout3=0x7f08018d;
    public static final int ll1=0x7f080190;
    public static final int ll2=0x7f080191;
    public static final int menuAgregarRegistro=0x7f0801aa;
    public static final int menuAgregarRegistro2=0x7f0801ab;
    public static final int menuAgregaraPrestados=0x7f0801ac;
    public static final int menuAgregaraVendidos=0x7f0801ad;
    public static final int menuEliminarRegistro=0x7f0801ae;
    public static final int menuExistencia=0x7f0801af;
    public static final int menuHistorial=0x7f0801b0;
    public static final int menuPrestados=0x7f0801b1;
    public static final int menuUsuarios=0x7f0801b2;
    public static final int menuVendidos=0x7f0801b3;
    public static final int menuactualizarexistencia=0x7f0801b4;
    public static final int menuactualizarhistorial=0x7f0801b5;
    public static final int menuactualizarprestados=0x7f0801b6;
    public static final int menuactualizartodo=0x7f0801b7;
    public static final int menuactualizarusuarios=0x7f0801b8;
    public static final int menuactualizarvendidos=0x7f0801b9;
    public static final int menucompartir=0x7f0801ba;
    public static final int menusalir=0x7f0801bb;
    public static final int menuurldata=0x7f0801bc;
    public static final int menuusuarionuevo=0x7f0801bd;
    public static final int mt=0x7f0801c8;
    public static final int pcompartir=0x7f080202;
    public static final int plinearLayout2=0x7f080206;
    public static final int plinearLayout3=0x7f080207;
    public static final int regresar=0x7f08020f;
    public static final int spinner1=0x7f08023f;
    public static final int spinnernombre=0x7f080240;
    public static final int textView1=0x7f080270;
    public static final int vcompartir=0x7f08028f;
    public static final int verimagen=0x7f080290;
    public static final int wb1=0x7f080299;
  }

  public static final class layout {
    private layout() {}

    public static final int actionbarexistencia=0x7f0b001c;
    public static final int actionbarhistorial=0x7f0b001d;
    public static final int actionbarmainactivity=0x7f0b001e;
    public static final int actionbarprestados=0x7f0b001f;
    public static final int actionbarusuarios=0x7f0b0020;
    public static final int actionbarvendidos=0x7f0b0021;
    public static final int activity_main=0x7f0b0022;
    public static final int actualizarexistencia=0x7f0b0023;
    public static final int actualizarhistorial=0x7f0b0024;
    public static final int actualizarprestados=0x7f0b0025;
    public static final int actualizarusuarios=0x7f0b0026;
    public static final int actualizarvendidos=0x7f0b0027;
    public static final int agregarregistro=0x7f0b0028;
    public static final int editar_existencia=0x7f0b0039;
    public static final int editar_historial=0x7f0b003a;
    public static final int editar_prestados=0x7f0b003b;
    public static final int editar_usuario=0x7f0b003c;
    public static final int editar_vendidos=0x7f0b003d;
    public static final int existencia=0x7f0b003e;
    public static final int historial=0x7f0b003f;
    public static final int prestados=0x7f0b007f;
    public static final int prestar=0x7f0b0080;
    public static final int templategridexistencia=0x7f0b0085;
    public static final int templategridhistorial=0x7f0b0086;
    public static final int templategridprestados=0x7f0b0087;
    public static final int templategridusuarios=0x7f0b0088;
    public static final int templategridvendidos=0x7f0b0089;
    public static final int urldedatos=0x7f0b009a;
    public static final int usuario_nuevo=0x7f0b009b;
    public static final int usuarios=0x7f0b009c;
    public static final int vender=0x7f0b009d;
    public static final int vendidos=0x7f0b009e;
    public static final int ver_imagen_grande=0x7f0b009f;
    public static final int webbrowser=0x7f0b00a0;
  }

  public static final class menu {
    private menu() {}

    public static final int menu_main=0x7f0c0002;
    public static final int menuexistencia=0x7f0c0003;
    public static final int menuhistorial=0x7f0c0004;
    public static final int menuprestados=0x7f0c0005;
    public static final int menuusuarios=0x7f0c0006;
    public static final int menuvendidos=0x7f0c0007;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher=0x7f0d0000;
    public static final int ic_launcher_foreground=0x7f0d0001;
    public static final int ic_launcher_round=0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static final int ActualizarExistencia=0x7f100000;
    public static final int ActualizarHistorial=0x7f100001;
    public static final int ActualizarPrestados=0x7f100002;
    public static final int ActualizarTodo=0x7f100003;
    public static final int ActualizarUsuarios=0x7f100004;
    public static final int ActualizarVendidos=0x7f100005;
    public static final int Agregar=0x7f100006;
    public static final int AgregarDI=0x7f100007;
    public static final int AgregarPrestado=0x7f100008;
    public static final int AgregarRegistro=0x7f100009;
    public static final int AgregarUsuario=0x7f10000a;
    public static final int AgregarVenta=0x7f10000b;
    public static final int Buscar=0x7f10000c;
    public static final int Configurar=0x7f10000d;
    public static final int Credencial=0x7f10000e;
    public static final int Eliminar=0x7f10000f;
    public static final int Eliminar2=0x7f100010;
    public static final int Eliminar3=0x7f100011;
    public static final int EliminarRegistro=0x7f100012;
    public static final int Existencia=0x7f100013;
    public static final int Guardar=0x7f100014;
    public static final int Historial=0x7f100015;
    public static final int Imagen=0x7f100016;
    public static final int Libro=0x7f100017;
    public static final int Libros=0x7f100018;
    public static final int Link=0x7f100019;
    public static final int MenuPrincipal=0x7f10001a;
    public static final int MostrarTodos=0x7f10001b;
    public static final int Nuevo=0x7f10001c;
    public static final int Prestados=0x7f10001d;
    public static final int Prestar=0x7f10001e;
    public static final int Regresar=0x7f10001f;
    public static final int Salir=0x7f100020;
    public static final int Usuario2=0x7f100021;
    public static final int Usuario3=0x7f100022;
    public static final int Usuarios=0x7f100023;
    public static final int Vender=0x7f100024;
    public static final int Vendidos=0x7f100025;
    public static final int Vertodo=0x7f100026;
    public static final int Voz=0x7f100027;
    public static final int app_name=0x7f100044;
  }

  public static final class style {
    private style() {}

    public static final int Theme_BIBLIOTECAVISUAL=0x7f110213;
  }

  public static final class xml {
    private xml() {}

    public static final int backup_rules=0x7f130000;
    public static final int data_extraction_rules=0x7f130001;
  }
}
