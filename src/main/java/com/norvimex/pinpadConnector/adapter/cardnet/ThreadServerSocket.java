/*
 * Runs a background accept loop that takes one incoming connection at a time, and only while a
 * caller has armed it. wakeup waits for any previous cycle to end and sets the working flag. run
 * then accepts under ACCEPT_SEMAPHORE, stores the socket, clears the flag and notifies. getSocket
 * waits for that socket and takes it, and sleep clears the flag. The flag and the stored socket
 * are shared between the accept thread and callers.
 */
package com.norvimex.pinpadConnector.adapter.cardnet;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.apache.log4j.Logger;

public class ThreadServerSocket implements Runnable {
    /**
     * Static, so every instance shares one lock; an accept holds it, so getSocket cannot enter
     * until that accept returns or times out.
     */
    private static final Object ACCEPT_SEMAPHORE = new Object();
    private static Logger logger = Logger.getLogger(ThreadServerSocket.class);
    private int serverPort;
    private volatile boolean working;
    /**
     * Must be set before run starts to affect the server socket. It also bounds each accept, the
     * reads on each accepted socket and the wait in getSocket.
     */
    private int soTimeOut = 30000;
    private Socket socket = null;

    public ThreadServerSocket(Map config) {
        String port = (String) config.get("pinpad.tcpip.server.port");
        // Without a port, serverPort stays 0 and ServerSocket binds a port chosen by the system.
        if (port == null) {
            logger.error("Error en configuracion SERVER PORT no configurado");
        } else {
            this.serverPort = new Integer(port).intValue();
        }
    }

    @Override
    public void run() {
        ServerSocket serverSocket;
        try {
            serverSocket = new ServerSocket(this.serverPort);
            serverSocket.setSoTimeout(this.soTimeOut);
        } catch (IOException e) {
            logger.error("Error on serverSocket port[" + this.serverPort + "] - e:" + e, e);
            return;
        }
        // An accept timeout is an IOException; it is logged, and the loop accepts again while
        // still armed.
        while (true) {
            try {
                waitWorking(false);
                synchronized (ACCEPT_SEMAPHORE) {
                    this.socket = serverSocket.accept();
                    this.socket.setSoTimeout(this.soTimeOut);
                    // The thread disarms itself after each connection, so one wakeup yields at
                    // most one socket.
                    sleep();
                    ACCEPT_SEMAPHORE.notifyAll();
                }
            } catch (IOException e) {
                logger.error("Error on serverSocket accept - e:" + e, e);
            }
        }
    }

    public Socket getSocket() {
        Socket socket;
        synchronized (ACCEPT_SEMAPHORE) {
            // Waits only if nothing is stored yet, and returns null when the wait ends without a
            // socket; the field is cleared so the same socket is never returned twice.
            if (this.socket == null) {
                try {
                    ACCEPT_SEMAPHORE.wait(this.soTimeOut);
                } catch (InterruptedException e) {
                }
            }
            socket = this.socket;
            this.socket = null;
        }
        return socket;
    }

    /**
     * Polls every 10 ms until the flag differs from the argument: false waits for arming, and true
     * waits for the previous cycle to finish.
     */
    public void waitWorking(boolean working) {
        while (this.working == working) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Synchronized so two callers cannot both see the flag cleared and arm it together.
     */
    public synchronized void wakeup() {
        waitWorking(true);
        this.working = true;
    }

    public void sleep() {
        this.working = false;
    }

    public int getSoTimeOut() {
        return this.soTimeOut;
    }

    public void setSoTimeOut(int soTimeOut) {
        this.soTimeOut = soTimeOut;
    }
}
