package chatservice;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the event's chat server, on this machine only: a socket.io server (Engine.IO 3,
 * as the app's socket.io client speaks it) on localhost, which res/values/config.xml's chatURL
 * points the app's MessengerService at. It registers users (c_adduser, answered with the online
 * users and the messages waiting for them), joins their sockets to their conversation rooms
 * (c_joinRooms), keeps each message (c_message, acknowledged as taken), hands it to its target's
 * sockets (s_message) or at the target's next registration, passes the target's delivery and read
 * statuses back to the sender (c_deliverystatus, s_deliverystatus), relays typing to the
 * conversation's room (c_typing, s_typing) and tells the others who comes and goes
 * (s_onlinestatus, c_updateOnlineList). Its state lives in memory as long as the process.
 * <p>
 * Start: java -cp target/classes:netty-socketio.jar:[its netty, jackson and slf4j jars]
 * chatservice.ChatService [port] (default 18744).
 */
public final class ChatService {

    public static final int PORT = 18744;
    /** Message statuses as the app stores them: taken by the server, received (then 3, read). */
    private static final int SENT = 1, RECEIVED = 2;

    private final SocketIOServer server;
    /** Every message by chat id, in arrival order, with its status. */
    private final Map<String, Map<String, Object>> messages = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    private ChatService(int port) {
        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(port);
        // A port left with connections in TIME_WAIT by the last run is bound again at once.
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addEventListener("c_adduser", Map.class, (client, user, ack) -> addUser(client, user, ack));
        server.addEventListener("c_joinRooms", List.class, (client, rooms, ack) -> joinRooms(client, rooms));
        server.addEventListener("c_message", List.class, (client, list, ack) -> message(list, ack));
        server.addEventListener("c_deliverystatus", List.class, (client, list, ack) -> deliveryStatus(client, list));
        server.addEventListener("c_typing", Map.class, (client, typing, ack) ->
                server.getRoomOperations(String.valueOf(typing.get("room"))).sendEvent("s_typing", client, typing));
        server.addEventListener("c_updateOnlineList", Map.class, (client, source, ack) -> ack.sendAckData((Object) onlineUsers(null)));
        server.addDisconnectListener(this::disconnected);
        server.start();
    }

    public static ChatService start(int port) {
        return new ChatService(port);
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("chat service on http://localhost:" + (args.length > 0 ? args[0] : PORT) + "/");
    }

    /**
     * Registers the socket as its user, joins it to the user's rooms and answers with the online
     * users and the user's messages: a new user (a fresh install) gets all of them, others the ones
     * sent to them that have not reached them yet, which are received from now on.
     */
    @SuppressWarnings("unchecked")
    private synchronized void addUser(SocketIOClient client, Map<String, Object> user, AckRequest ack) {
        String userId = (String) user.get("userId");
        boolean newUser = Boolean.TRUE.equals(user.get("newUser"));
        boolean cameOnline = !onlineUsers(null).contains(userId);
        client.set("userId", userId);
        joinRooms(client, (List<Map<String, Object>>) user.get("rooms"));
        List<Map<String, Object>> waiting = new ArrayList<>();
        for (Map<String, Object> m : messages.values()) {
            if (userId.equals(m.get("target")) && (newUser || status(m) < RECEIVED)) {
                // Received once the user has it; its own c_deliverystatus tells the sender.
                Map<String, Object> received = new LinkedHashMap<>(m);
                received.put("status", Math.max(status(m), RECEIVED));
                waiting.add(received);
            } else if (newUser && userId.equals(m.get("source"))) {
                waiting.add(m);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("isAddedSuccessfully", true);
        answer.put("onlineUsers", onlineUsers(null));
        answer.put("messageList", waiting);
        ack.sendAckData(answer);
        if (cameOnline) {
            server.getBroadcastOperations().sendEvent("s_onlinestatus", client, onlineStatus(userId, 1));
        }
    }

    /** Each entry moves the socket from its old room, when it names one, to its new room. */
    private void joinRooms(SocketIOClient client, List<Map<String, Object>> rooms) {
        for (Map<String, Object> room : rooms) {
            if (room.get("oldRoom") != null && !"".equals(room.get("oldRoom"))) {
                client.leaveRoom((String) room.get("oldRoom"));
            }
            client.joinRoom((String) room.get("newRoom"));
        }
    }

    /**
     * Keeps the messages as taken by the server, acknowledges each with that status and the time it
     * was taken, and hands each to its target's sockets.
     */
    private synchronized void message(List<Map<String, Object>> list, AckRequest ack) {
        List<Map<String, Object>> taken = new ArrayList<>(), added = new ArrayList<>();
        for (Map<String, Object> m : list) {
            m.put("status", SENT);
            m.put("receivedDate", System.currentTimeMillis());
            // A message sent again (the app's outbox after a reconnect) is kept and handed on once.
            if (messages.putIfAbsent((String) m.get("chatId"), m) == null) {
                added.add(m);
            }
            taken.add(statusOf(messages.get(m.get("chatId"))));
        }
        ack.sendAckData((Object) taken);
        for (Map<String, Object> m : added) {
            for (SocketIOClient target : sockets((String) m.get("target"))) {
                target.sendEvent("s_message", (Object) single(m));
            }
        }
    }

    /**
     * A message's target tells that it received or read it: the status is kept, never lowered,
     * and passed on to the sender's sockets.
     */
    private synchronized void deliveryStatus(SocketIOClient client, List<Map<String, Object>> list) {
        for (Map<String, Object> d : list) {
            Map<String, Object> m = messages.get(d.get("chatId"));
            if (m != null && m.get("target").equals(client.get("userId")) && status(d) > status(m)) {
                m.put("status", status(d));
                for (SocketIOClient source : sockets((String) m.get("source"))) {
                    source.sendEvent("s_deliverystatus", (Object) single(statusOf(m)));
                }
            }
        }
    }

    /** The user went offline when this was its last socket. */
    private synchronized void disconnected(SocketIOClient client) {
        String userId = client.get("userId");
        if (userId != null && !onlineUsers(client).contains(userId)) {
            server.getBroadcastOperations().sendEvent("s_onlinestatus", client, onlineStatus(userId, 0));
        }
    }

    /** The registered users with a socket, leaving out one socket when given. */
    private List<String> onlineUsers(SocketIOClient except) {
        Set<String> users = new LinkedHashSet<>();
        for (SocketIOClient c : server.getAllClients()) {
            if (c != except && c.isChannelOpen() && c.get("userId") != null) {
                users.add(c.get("userId"));
            }
        }
        return new ArrayList<>(users);
    }

    private List<SocketIOClient> sockets(String userId) {
        List<SocketIOClient> sockets = new ArrayList<>();
        for (SocketIOClient c : server.getAllClients()) {
            if (userId != null && userId.equals(c.get("userId"))) {
                sockets.add(c);
            }
        }
        return sockets;
    }

    private static int status(Map<String, Object> m) {
        return m.get("status") instanceof Number ? ((Number) m.get("status")).intValue() : 0;
    }

    private static Map<String, Object> statusOf(Map<String, Object> m) {
        Map<String, Object> s = new LinkedHashMap<>();
        for (String key : new String[] {"chatId", "source", "target", "status", "sentDate", "receivedDate"}) {
            s.put(key, m.get(key));
        }
        return s;
    }

    private static Map<String, Object> onlineStatus(String userId, int status) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("userId", userId);
        s.put("status", status);
        return s;
    }

    private static List<Map<String, Object>> single(Map<String, Object> m) {
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(m);
        return list;
    }
}
