/* Stand-in for com.banorte.pinpad.PinPadSegura, the pinpad type of the bank's SDK (not here): the calls the connector makes; results are written into the map passed in. */
package com.banorte.pinpad;

import com.banorte.BanorteException;

import java.util.Map;

public interface PinPadSegura {
	void inicializarDispositivo(Map config) throws BanorteException;
	void iniciarTransaccion() throws BanorteException;
	void terminarTransaccion() throws BanorteException;
	void desplegarTexto(String text) throws BanorteException;
	void leerTarjeta(Map in, Map out) throws BanorteException;
	void notificarResultado(Map in, Map out) throws BanorteException;
	void obtenerInformacion(Map out) throws BanorteException;
	void obtenerSelector(Map out) throws BanorteException;
	void cargarLlaveMaestra(Map in) throws BanorteException;
	void cancelarCargaLlave(Map in) throws BanorteException;
	void cargarBinesExcepcion(Map in) throws BanorteException;
}
