/*
 * Key names for the additional-params map of a read-card response. The live adapter stores reply
 * fields under these keys in reply order, and the dummy controller reuses some of them for its
 * fixed result.
 */
package com.norvimex.pinpadConnector.adapter.cardnet;

public class OperaPinpadConstants {
    public static final String HOST = "Host";
    public static final String TIPO_TARJETA = "TipoTarjeta";
    public static final String MODO_TRX = "ModoTrx";
    public static final String TARJETA = "Tarjeta";
    public static final String LOTE_ABIERTO = "LoteAbierto";
    public static final String FECHA = "Fecha";
    public static final String HORA = "Hora";
    public static final String NOMBRE_TH = "NombreTH";
    public static final String APROBACION = "Aprobacion";
    public static final String NUM_TERM_POS = "NumTermPos";
    public static final String NUM_REF = "NumRef";
    public static final String RRN = "RRN";
    /**
     * Filled only from folio-authorization replies.
     */
    public static final String ID_COMERCIO = "IdComercio";
    public static final String DIFERIDO_QPS = "DiferidoQPS";
    public static final String TID_MARCA = "TIDMarca";
    public static final String AID = "AID";
    public static final String INDICADOR_VENTA = "IndicadorVenta";
    /**
     * The live adapter fills this key and the four that follow only for direct sales, and only
     * when enough fields remain.
     */
    public static final String DCC_ACEPTADO = "DCCAceptado";
    public static final String PERCEN_MARGEN = "PercenMargen";
    public static final String DCC_TRX_AMOUNT = "DCCTrxAmount";
    public static final String DISPLAY_RATE = "DisplayRate";
    public static final String SIMBOLO_MONEDA = "SimboloMoneda";
    public static final String RESERVADO = "Reservado";
    public static final String ARCHIVO_FIRMA = "ArchivoFirma";
}
