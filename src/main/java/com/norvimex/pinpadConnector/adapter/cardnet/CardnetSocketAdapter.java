/*
 * Socket reader for the pinpad callback connection: it stops a read after exactly two bytes when
 * they begin with 99 or 97, and every other case falls back to the base SocketAdapter rule.
 */
package com.norvimex.pinpadConnector.adapter.cardnet;

import com.norvimex.pinpadConnector.adapter.SocketAdapter;

import java.net.Socket;

public class CardnetSocketAdapter extends SocketAdapter {
    public CardnetSocketAdapter(Socket socket) {
        super(socket);
    }

    @Override
    protected boolean waitMoreBytes(byte[] aiByte, int iRead, int[] iLengths, byte[] endTag) {
        String resp = new String(aiByte);
        if (iRead == 2 && (resp.startsWith("99") || resp.startsWith("97"))) {
            return false;
        }
        return super.waitMoreBytes(aiByte, iRead, iLengths, endTag);
    }
}
