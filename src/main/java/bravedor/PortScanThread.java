/*
 * Tries one TCP connect with a timeout on its own thread. Callers start it and join it, then read
 * isPortOpen, which stays false unless connect returned.
 */
package bravedor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tries one TCP connect to host:port; isPortOpen() is true once it succeeded within the timeout.
 */
public class PortScanThread extends Thread {

    private String host;
    private int port;
    private int timeoutMillis;
    /**
     * volatile so the value written in run is seen by the thread that reads it.
     */
    private volatile boolean portOpen = false;

    public PortScanThread(String host, int port, int timeoutMillis) {
        this.host = host;
        this.port = port;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void run() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            portOpen = true;
        } catch (IOException | IllegalArgumentException ex) {
            portOpen = false;
        }
    }

    public boolean isPortOpen() {
        return portOpen;
    }
}
