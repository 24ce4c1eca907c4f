/* Stand-in for the bank's SDK pinpad class (the SDK and its device are not here). TODO: simulated pinpad. */
package com.banorte.pinpad;

import com.banorte.BanorteException;

import java.util.Map;

public class Vx820Segura implements PinPadSegura {
	public void inicializarDispositivo(Map config) throws BanorteException {
	}
	public void iniciarTransaccion() throws BanorteException {
	}
	public void terminarTransaccion() throws BanorteException {
	}
	public void desplegarTexto(String text) throws BanorteException {
	}
	public void leerTarjeta(Map in, Map out) throws BanorteException {
	}
	public void notificarResultado(Map in, Map out) throws BanorteException {
	}
	public void obtenerInformacion(Map out) throws BanorteException {
	}
	public void obtenerSelector(Map out) throws BanorteException {
	}
	public void cargarLlaveMaestra(Map in) throws BanorteException {
	}
	public void cancelarCargaLlave(Map in) throws BanorteException {
	}
	public void cargarBinesExcepcion(Map in) throws BanorteException {
	}
}
