package vn.caldaza.websocket;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Notification socket over Java-WebSocket: the extra headers go with the handshake, and the
 * socket's events reach the Listener on the socket's own thread. disconnect() reports the
 * disconnect at once, and the socket's own close event that follows is not passed on, so a
 * socket closed here can't report its close after a newer socket has connected.
 */
public class WebSocketClient {

    public interface Listener {
        public void onConnect();

        public void onMessage(String message);

        public void onMessage(byte[] data);

        public void onDisconnect(int code, String reason);

        public void onError(Exception error);
    }

    private final org.java_websocket.client.WebSocketClient client;
    private final Listener listener;
    /**
     * Volatile because it is set on the caller's thread and read in onClose on the socket's
     * thread.
     */
    private volatile boolean disconnected;

    public WebSocketClient(URI uri, final Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.listener = listener;
        Map<String, String> headers = new HashMap<String, String>();
        for (BasicNameValuePair header : extraHeaders) {
            // A null header value is sent as an empty string.
            headers.put(header.getName(), header.getValue() == null ? "" : header.getValue());
        }
        client = new org.java_websocket.client.WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Copies the bytes from the buffer's position to its limit and advances the
                // position.
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (!disconnected) {
                    listener.onDisconnect(code, reason);
                }
            }

            @Override
            public void onError(Exception ex) {
                listener.onError(ex);
            }
        };
    }

    public void connect() {
        // Returns at once; the handshake runs on the socket's own thread and ends in onOpen or
        // onError. An instance connects only once, so reconnecting needs a new WebSocketClient.
        client.connect();
    }

    public void send(String text) {
        // Throws WebsocketNotConnectedException unless the socket is open.
        client.send(text);
    }

    public void disconnect() {
        // Set before close, so the close event is already suppressed when the socket thread
        // delivers it.
        disconnected = true;
        client.close();
        // Reported on the caller's thread, unlike the other events, with code 1000 (normal
        // closure) and an empty reason.
        listener.onDisconnect(CloseFrame.NORMAL, "");
    }
}
