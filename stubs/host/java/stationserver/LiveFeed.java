// Stands in for the station's live feed: the socket.io service of the station's web service.
// It speaks Engine.IO 3 / Socket.IO 2 (the protocol of the app's io.socket:socket.io-client
// 1.0.0). A client that emits "subscribe" with {channel} joins that channel and gets its current
// "live" item at once; every interval the station moves on to its next item and sends it to the
// channel, up to a bounded number of items, until the server stops.
package stationserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class LiveFeed {

    private final StationServer station;
    private final int port;
    private volatile SocketIOServer server;
    private ScheduledExecutorService ticker;

    LiveFeed(StationServer station, int port) throws IOException {
        this.station = station;
        this.port = port != 0 ? port : freePort();
    }

    String url() {
        return "http://127.0.0.1:" + port;
    }

    void start(long intervalMs, final int maxItems) {
        Configuration config = new Configuration();
        // Bound to the loopback address only, so only clients on the same machine, such as the
        // Robolectric app, can connect.
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setBossThreads(1);
        config.setWorkerThreads(2);
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        config.setSocketConfig(socketConfig);
        server = new SocketIOServer(config);
        server.addEventListener("subscribe", Map.class, (client, subscription, ack) -> {
            Object channel = subscription.get("channel");
            if (channel == null) {
                return;
            }
            client.joinRoom(channel.toString());
            Map<String, Object> current = station.currentItem(channel.toString());
            if (current != null) {
                client.sendEvent("live", current);
            }
        });
        server.start();

        final AtomicInteger sentItems = new AtomicInteger();
        ticker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "station-live-feed");
            thread.setDaemon(true);
            return thread;
        });
        ticker.scheduleAtFixedRate(() -> {
            // With max-items 3, for example, ticks 1 to 3 each move every radio on, and the fourth
            // shuts the ticker down.
            if (sentItems.incrementAndGet() > maxItems) {
                ticker.shutdown();
                return;
            }
            station.playNext();
        }, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    /** Sends each channel its item. */
    void send(Map<String, Map<String, Object>> items) {
        SocketIOServer current = server;
        if (current == null) {
            return;
        }
        for (Map.Entry<String, Map<String, Object>> item : items.entrySet()) {
            current.getRoomOperations(item.getKey()).sendEvent("live", item.getValue());
        }
    }

    /** Stops the items at once and drops the clients; netty's own shutdown (a few seconds) goes on in the background. */
    void stop() {
        if (ticker != null) {
            ticker.shutdownNow();
        }
        if (server != null) {
            final SocketIOServer stopping = server;
            server = null;
            for (SocketIOClient client : stopping.getAllClients()) {
                client.disconnect();
            }
            Thread thread = new Thread(stopping::stop, "station-live-feed-stop");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
