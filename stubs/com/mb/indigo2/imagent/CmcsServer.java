/*
 * STAND-IN: the maker's management-agent server (com.mb.indigo2) is served by no registry and the
 * management console it talks to is not rebuilt here. This plain stand-in listens on its port while
 * started, so the standby adaptor is visibly present there, and holds each connection it accepts
 * until the peer closes it or the time-out passes (the peer closing first leaves no TIME_WAIT on
 * this port, which would stop the next start, since the caller turns address reuse off).
 */
package com.mb.indigo2.imagent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmcsServer {

    private static final Logger log = LoggerFactory.getLogger(CmcsServer.class);

    private int port;
    private int timeOut;
    private boolean reuseAddress;
    private String heartbeatMsgType;
    private volatile ServerSocket serverSocket;
    private volatile Socket current;

    public void setPort(int port) {
        this.port = port;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setReuseAddress(boolean reuseAddress) {
        this.reuseAddress = reuseAddress;
    }

    public void setHeartbeatMsgType(String heartbeatMsgType) {
        this.heartbeatMsgType = heartbeatMsgType;
    }

    public void start() throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(reuseAddress);
        server.bind(new InetSocketAddress(port));
        serverSocket = server;
        log.info("CmcsServer listening on {} (timeout {} ms, heartbeat {})", port, timeOut, heartbeatMsgType);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    current = socket;
                    socket.setSoTimeout(timeOut);
                    log.debug("CmcsServer connection from {}", socket.getRemoteSocketAddress());
                    while (socket.getInputStream().read() != -1) {
                        // heartbeats are not answered by this stand-in
                    }
                } catch (IOException e) {
                    // closed by stopServer
                }
            }
        }, "cmcs-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stopServer() {
        ServerSocket server = serverSocket;
        if (server == null) {
            return;
        }
        try {
            server.close();
            Socket socket = current;
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            log.warn("CmcsServer close: {}", e.getMessage());
        }
        serverSocket = null;
        log.info("CmcsServer stopped");
    }
}
