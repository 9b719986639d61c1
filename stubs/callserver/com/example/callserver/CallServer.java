// Stand-in for the call server, which can't be had: a socket.io server on 127.0.0.1 that passes a
// page's call on to the phone. A page emits "call" with {to: <phone's socket id>}; that phone gets
// "incoming_call" with {pageSocketId: <the page's socket id>}. Tests start it on a free port; its
// main serves port 3000.
package com.example.callserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class CallServer {

    public static SocketIOServer start(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        SocketIOServer server = new SocketIOServer(config);
        server.addEventListener("call", Map.class, (page, data, ackRequest) -> {
            SocketIOClient phone = server.getClient(UUID.fromString(String.valueOf(data.get("to"))));
            if (phone != null) {
                phone.sendEvent("incoming_call",
                        Collections.singletonMap("pageSocketId", page.getSessionId().toString()));
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) {
        start(3000);
        System.out.println("Call server stand-in listening on http://127.0.0.1:3000");
    }
}
