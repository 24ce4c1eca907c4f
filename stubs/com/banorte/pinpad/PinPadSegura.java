/* Stand-in for the bank's pinpad SDK interface (the SDK and its device are not here): the calls the connector makes. */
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
