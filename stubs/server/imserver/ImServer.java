/*
 * Stand-in for the IM servers that can't be had here (login gatekeeper, gateway and task server).
 * It speaks the client's binary TLV protocol (little-endian, GB2312 text) on loopback:
 *   - one UDP port: login (11000), heartbeat, messages, receipts, logout, agreeing to a friend;
 *     it is also the gateway UDP port handed out at login;
 *   - a TCP gateway port: login (10000) and then the friend list (10001) on one connection;
 *   - a TCP task port: one request per connection (add group, add friend, query users).
 * Users, their groups and friends come from a data file; sessions, UDP addresses, friend requests
 * and messages kept for offline users live in memory.
 *
 *   java stubs/server/imserver/ImServer.java [dataFile] [udpPort] [gatewayPort] [taskPort]
 */
package imserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImServer {
    static final Charset GB = Charset.forName("GB2312");
    static final byte ONLINE = 2, OFFLINE = 0;

    static class User {
        int id;
        String password, nickname;
        Map<Integer, String> groups = new LinkedHashMap<>();
        Map<Integer, Friend> friends = new LinkedHashMap<>();
    }

    static class Friend {
        int groupId;
        String remark;

        Friend(int groupId, String remark) {
            this.groupId = groupId;
            this.remark = remark;
        }
    }

    static class Session {
        User user;
        int userListIndex, udpValidateId, tcpValidateId;
        SocketAddress udpAddr;
        Socket gateway;
    }

    static class Invite {
        int src, dst, groupId, allow, listType;
        String info;
        LocalDateTime time = LocalDateTime.now();
    }

    static class Kept {
        int from;
        long number;
        String text;
        LocalDateTime time = LocalDateTime.now();
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Session> sessions = new HashMap<>();
    final Map<Integer, SocketAddress> loginAddrs = new HashMap<>();
    final Map<Integer, Invite> invites = new HashMap<>();
    final Map<Integer, List<Kept>> kept = new HashMap<>();
    /** Message numbers whose receivers confirmed them with a receipt (12003). */
    public final List<Long> receipts = new CopyOnWriteArrayList<>();
    final Random random = new Random();
    int nextGroupId = 1, nextValidateId = 5001, nextUserListIndex = 1, packetNum;

    DatagramSocket udp;
    ServerSocket gatewayServer, taskServer;

    public static void main(String[] args) throws Exception {
        ImServer s = start(new File(args.length > 0 ? args[0] : "stubs/users.txt"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8001,
                args.length > 2 ? Integer.parseInt(args[2]) : 8002,
                args.length > 3 ? Integer.parseInt(args[3]) : 8003);
        System.out.println("IM stand-in server on 127.0.0.1: udp " + s.getUdpPort() + ", gateway "
                + s.gatewayServer.getLocalPort() + ", task " + s.taskServer.getLocalPort());
        Thread.currentThread().join(); // the server's threads are daemons: serve until killed
    }

    /** Reads the data file and listens on the given ports of 127.0.0.1 (0: any free port). */
    public static ImServer start(File data, int udpPort, int gatewayPort, int taskPort) throws IOException {
        ImServer s = new ImServer();
        s.load(data);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        s.udp = new DatagramSocket(new InetSocketAddress(lo, udpPort));
        s.gatewayServer = new ServerSocket(gatewayPort, 50, lo);
        s.taskServer = new ServerSocket(taskPort, 50, lo);
        s.thread("udp", s::udpLoop);
        s.thread("gateway", () -> s.acceptLoop(s.gatewayServer, true));
        s.thread("task", () -> s.acceptLoop(s.taskServer, false));
        return s;
    }

    public int getUdpPort() {
        return udp.getLocalPort();
    }

    public void stop() throws IOException {
        udp.close();
        gatewayServer.close();
        taskServer.close();
    }

    /**
     * Lines: "user id password nickname", "group userId groupId name",
     * "friend userId groupId friendId [remark]"; '#' starts a comment.
     */
    void load(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath())) {
            String[] f = line.trim().split("\\s+", 5);
            if (f[0].equals("user")) {
                User u = new User();
                u.id = Integer.parseInt(f[1]);
                u.password = f[2];
                u.nickname = f[3];
                users.put(u.id, u);
            } else if (f[0].equals("group")) {
                int id = Integer.parseInt(f[2]);
                users.get(Integer.parseInt(f[1])).groups.put(id, f[3]);
                nextGroupId = Math.max(nextGroupId, id + 1);
            } else if (f[0].equals("friend")) {
                users.get(Integer.parseInt(f[1])).friends.put(Integer.parseInt(f[3]),
                        new Friend(Integer.parseInt(f[2]), f.length > 4 ? f[4] : ""));
            }
        }
    }

    void thread(String name, Runnable r) {
        Thread t = new Thread(r, "im-server-" + name);
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------------ UDP

    void udpLoop() {
        byte[] buf = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                onUdp(Arrays.copyOf(p.getData(), p.getLength()), p.getSocketAddress());
            } catch (Exception e) {
                if (!udp.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    synchronized void onUdp(byte[] d, SocketAddress from) throws IOException {
        int pn = u16(d, 0), type = u16(d, 2);
        log("udp " + type);
        if (type == 11000) {
            int userId = (int) u32(items(d, 4).get(1), 0);
            if (!users.containsKey(userId)) {
                send(from, udpPacket(pn, 11501, false, new Tlv(1030).u8(7, 140)));
                return;
            }
            loginAddrs.put(userId, from);
            send(from, udpPacket(pn, 11500, false, new Tlv(1030).ip(5, 127, 0, 0, 1)
                    .u16(6, gatewayServer.getLocalPort())));
            return;
        }
        Session s = null;
        for (Session each : sessions.values()) {
            if (each.udpValidateId == (int) u32(d, 8)) {
                s = each;
            }
        }
        if (s == null) {
            log("udp " + type + ": no such session, ignored");
            return;
        }
        s.udpAddr = from;
        if (type == 12004) {
            send(from, new Bytes().u16(pn).u16(13009).u32(s.user.id));
        } else if (type == 12006) {
            sessions.remove(s.user.id);
            s.gateway.close();
            send(from, udpPacket(pn, 13007, false));
        } else if (type == 12002) {
            Map<Integer, byte[]> it = items(d, 12);
            int to = (int) u32(it.get(2), 0);
            long number = u32(it.get(5), 0);
            String text = new String(it.get(7), GB);
            int result = 100;
            if (text.isEmpty()) {
                result = 101;
            } else if (!users.containsKey(to)) {
                result = 104;
            } else if (sessions.containsKey(to)) {
                push(to, 13004, new Tlv(1004).u32(1, s.user.id).u32(5, number).text(7, text));
            } else {
                Kept k = new Kept();
                k.from = s.user.id;
                k.number = number;
                k.text = text;
                kept.computeIfAbsent(to, key -> new ArrayList<>()).add(k);
                result = 103;
            }
            send(from, udpPacket(pn, 13005, true, new Tlv(1004).u32(2, to).u32(5, number).u8(8, result)));
        } else if (type == 12003) {
            receipts.add(u32(items(d, 12).get(5), 0));
        } else if (type == 12018) {
            Map<Integer, byte[]> it = items(d, 12);
            Invite inv = invites.get((int) u32(it.get(6), 0));
            if (inv == null || inv.dst != s.user.id) {
                log("udp 12018: no such friend request, ignored");
                return;
            }
            invites.values().remove(inv);
            int groupId = (int) u32(it.get(3), 0);
            User src = users.get(inv.src);
            src.friends.put(s.user.id, new Friend(inv.groupId, inv.info));
            s.user.friends.put(src.id, new Friend(groupId, ""));
            push(s.user.id, 13024, friendInfo(src, groupId));
            if (sessions.containsKey(src.id)) {
                push(src.id, 13024, friendInfo(s.user, inv.groupId));
            }
        }
    }

    /** The three groups of a 13024: the new friend's info, the group it is in, its status. */
    Tlv[] friendInfo(User friend, int groupId) {
        return new Tlv[]{new Tlv(1000).u32(1, friend.id).text(2, friend.nickname), new Tlv(1025).u32(1, groupId),
                new Tlv(1001).u8(2, status(friend.id))};
    }

    int status(int userId) {
        return sessions.containsKey(userId) ? ONLINE : OFFLINE;
    }

    /** Sends a packet with info to the user's UDP address. */
    void push(int userId, int type, Tlv... groups) throws IOException {
        send(sessions.get(userId).udpAddr, udpPacket(++packetNum, type, true, groups));
    }

    void send(SocketAddress to, Bytes b) throws IOException {
        byte[] d = b.bytes();
        udp.send(new DatagramPacket(d, d.length, to));
    }

    // ------------------------------------------------------------------ TCP

    void acceptLoop(ServerSocket server, boolean gateway) {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                thread(gateway ? "gateway-conn" : "task-conn", () -> {
                    try (Socket conn = c) {
                        if (gateway) {
                            gateway(conn);
                        } else {
                            byte[] f = readFrame(new DataInputStream(conn.getInputStream()));
                            if (f != null) {
                                task(f, conn.getOutputStream());
                            }
                        }
                    } catch (IOException e) {
                        log("connection closed: " + e.getMessage());
                    }
                });
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** A frame: type(2), length of what follows(2), then that many bytes; null at the end. */
    byte[] readFrame(DataInputStream in) throws IOException {
        byte[] head = new byte[4];
        try {
            in.readFully(head);
        } catch (java.io.EOFException e) {
            return null;
        }
        byte[] f = Arrays.copyOf(head, 4 + u16(head, 2));
        in.readFully(f, 4, f.length - 4);
        return f;
    }

    void gateway(Socket conn) throws IOException {
        DataInputStream in = new DataInputStream(conn.getInputStream());
        OutputStream out = conn.getOutputStream();
        Session s = null;
        for (byte[] f; (f = readFrame(in)) != null; ) {
            int type = u16(f, 0);
            log("gateway " + type);
            synchronized (this) {
                if (type == 10000) {
                    s = login(f, conn, out);
                } else if (type == 10001 && s != null) {
                    friendList(s, out);
                }
            }
        }
    }

    Session login(byte[] f, Socket conn, OutputStream out) throws IOException {
        Map<Integer, byte[]> it = items(f, 4);
        User u = users.get((int) u32(it.get(1), 0));
        int error = u == null ? 140 : u.password.equals(new String(it.get(2), GB)) ? 0 : 141;
        if (error != 0) {
            out.write(tcpFrame(11022, new Tlv(1007).u8(10, error)));
            return null;
        }
        Session old = sessions.get(u.id);
        if (old != null) {
            old.gateway.close();
        }
        Session s = new Session();
        s.user = u;
        s.gateway = conn;
        s.udpAddr = loginAddrs.get(u.id);
        s.userListIndex = nextUserListIndex++;
        s.udpValidateId = random.nextInt();
        s.tcpValidateId = random.nextInt();
        sessions.put(u.id, s);
        out.write(tcpFrame(11000, new Tlv(1007).u16(2, s.userListIndex).u32(3, s.tcpValidateId)
                .u32(4, s.udpValidateId).u16(5, 20).u16(8, getUdpPort()).u16(13, taskServer.getLocalPort())
                .u32(14, u.id)));
        return s;
    }

    /** Groups, then the friends one by one, then the messages kept while the user was offline. */
    void friendList(Session s, OutputStream out) throws IOException {
        User u = s.user;
        if (!u.groups.isEmpty()) {
            List<Tlv> groups = new ArrayList<>();
            u.groups.forEach((id, name) -> groups.add(new Tlv(1025).u32(1, id).text(4, name)));
            out.write(tcpFrame(11010, groups.toArray(new Tlv[0])));
        }
        if (u.groups.isEmpty() || u.friends.isEmpty()) {
            out.write(tcpFrame(11002, new Tlv(1039).u8(1, 0x64)));
        } else {
            out.write(tcpFrame(11078));
            for (Map.Entry<Integer, Friend> e : u.friends.entrySet()) {
                out.write(tcpFrame(11080, new Tlv(1058).u32(2, e.getKey()).u32(3, e.getValue().groupId)
                        .u8(4, status(e.getKey())).text(5, e.getValue().remark)));
            }
            out.write(tcpFrame(11081));
        }
        List<Kept> list = kept.remove(u.id);
        for (Kept k : list == null ? new ArrayList<Kept>() : list) {
            push(u.id, 13026, new Tlv(1004).u32(1, k.from).u32(5, k.number).text(7, k.text).time(9, k.time));
        }
    }

    /** One task request: after the type and length come version(2) type(1) property(1) validateId(4). */
    synchronized void task(byte[] f, OutputStream out) throws IOException {
        int type = u16(f, 0);
        log("task " + type);
        Session s = null;
        for (Session each : sessions.values()) {
            if (each.tcpValidateId == (int) u32(f, 8)) {
                s = each;
            }
        }
        if (s == null) {
            log("task " + type + ": no such session, closed");
            return;
        }
        Map<Integer, byte[]> it = items(f, 12);
        User u = s.user;
        if (type == 10008) {
            String name = new String(it.get(4), GB);
            int listType = it.get(6)[0];
            if (u.groups.containsValue(name)) {
                out.write(tcpFrame(11012, new Tlv(1025).text(4, name).u8(5, 24).u8(6, listType)));
            } else {
                int id = nextGroupId++;
                u.groups.put(id, name);
                out.write(tcpFrame(11011, new Tlv(1025).u32(1, id).text(4, name).u8(6, listType)));
            }
        } else if (type == 10006) {
            int target = (int) u32(it.get(2), 0);
            int listType = it.get(12)[0];
            int result = 1;
            if (!users.containsKey(target) || target == u.id) {
                result = 24;
            } else if (u.friends.containsKey(target)) {
                result = 151;
            } else {
                Invite inv = new Invite();
                inv.src = u.id;
                inv.dst = target;
                inv.groupId = (int) u32(it.get(3), 0);
                inv.info = new String(it.get(4), GB);
                inv.allow = it.get(11)[0];
                inv.listType = listType;
                int validateId = nextValidateId++;
                invites.put(validateId, inv);
                if (sessions.containsKey(target)) {
                    push(target, 13022, new Tlv(1027).u32(1, inv.src).text(4, inv.info).u32(6, validateId)
                            .time(10, inv.time).u8(11, inv.allow).u8(12, inv.listType));
                }
            }
            out.write(tcpFrame(11019, new Tlv(1027).u32(2, target).u8(7, result).u8(12, listType)));
        } else if (type == 10005) {
            long requestId = u32(it.get(1), 0);
            User q = users.get((int) u32(it.get(2), 0));
            if (q == null) {
                out.write(tcpFrame(11008, new Tlv(1008).u32(1, requestId).u32(2, u32(it.get(2), 0)).u8(3, 61)));
            } else {
                out.write(tcpFrame(11007, new Tlv(1008).u32(1, requestId),
                        new Tlv(1000).u32(1, q.id).text(2, q.nickname)));
            }
        } else if (type == 10032) {
            byte[] ids = it.get(1);
            List<Tlv> groups = new ArrayList<>();
            for (int i = 0; i + 4 <= ids.length; i += 4) {
                User q = users.get((int) u32(ids, i));
                if (q != null) {
                    groups.add(new Tlv(1000).u32(1, q.id).text(2, q.nickname));
                }
            }
            out.write(tcpFrame(11069, groups.toArray(new Tlv[0])));
        }
    }

    // ------------------------------------------------------------------ encoding

    static int u16(byte[] d, int at) {
        return (d[at] & 0xff) | (d[at + 1] & 0xff) << 8;
    }

    static long u32(byte[] d, int at) {
        return (d[at] & 0xffL) | (d[at + 1] & 0xffL) << 8 | (d[at + 2] & 0xffL) << 16 | (d[at + 3] & 0xffL) << 24;
    }

    /** The items of the groups that follow the count byte at countAt, by tag. */
    static Map<Integer, byte[]> items(byte[] d, int countAt) {
        Map<Integer, byte[]> items = new HashMap<>();
        int p = countAt + 1 + 4 * (d[countAt] & 0xff);
        while (p + 2 <= d.length) {
            int tag = d[p], type = d[p + 1];
            p += 2;
            int len;
            if (type == 7 || type == 9) {
                len = u16(d, p);
                p += 2;
            } else {
                len = type == 1 || type == 2 ? 1 : type == 4 || type == 6 ? 2 : type == 31 ? 8 : type == 8 ? 16 : 4;
            }
            items.put(tag, Arrays.copyOfRange(d, p, p + len));
            p += len;
        }
        return items;
    }

    /** Little-endian bytes. */
    static class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes u8(int v) {
            out.write(v);
            return this;
        }

        Bytes u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Bytes u32(long v) {
            return u16((int) v).u16((int) (v >> 16));
        }

        Bytes raw(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** One TLV group: its id and its items, each tag(1) type(1) [length(2) for type 7] value. */
    static class Tlv {
        final int id;
        final Bytes items = new Bytes();

        Tlv(int id) {
            this.id = id;
        }

        Tlv u8(int tag, int v) {
            items.u8(tag).u8(1).u8(v);
            return this;
        }

        Tlv u16(int tag, int v) {
            items.u8(tag).u8(4).u16(v);
            return this;
        }

        Tlv u32(int tag, long v) {
            items.u8(tag).u8(3).u32(v);
            return this;
        }

        Tlv ip(int tag, int a, int b, int c, int d) {
            items.u8(tag).u8(30).u8(a).u8(b).u8(c).u8(d);
            return this;
        }

        Tlv text(int tag, String s) {
            byte[] b = s.getBytes(GB);
            items.u8(tag).u8(7).u16(b.length).raw(b);
            return this;
        }

        Tlv time(int tag, LocalDateTime t) {
            items.u8(tag).u8(7).u16(7).u16(t.getYear()).u8(t.getMonthValue()).u8(t.getDayOfMonth())
                    .u8(t.getHour()).u8(t.getMinute()).u8(t.getSecond());
            return this;
        }
    }

    /**
     * The count, then every group's id and end (counted from the count byte), then all items.
     */
    static Bytes groups(Bytes b, Tlv... groups) {
        b.u8(groups.length);
        int end = 4 * groups.length;
        for (Tlv g : groups) {
            end += g.items.out.size();
            b.u16(g.id).u16(end);
        }
        for (Tlv g : groups) {
            b.raw(g.items.bytes());
        }
        return b;
    }

    /** packet number(2), type(2), 4 free bytes if it carries info, then the groups. */
    static Bytes udpPacket(int packetNum, int type, boolean info, Tlv... groups) {
        Bytes b = new Bytes().u16(packetNum).u16(type);
        if (info) {
            b.u32(0);
        }
        return groups(b, groups);
    }

    /** type(2), length(2), then the groups; a frame without groups has no body. */
    static byte[] tcpFrame(int type, Tlv... groups) {
        byte[] body = groups.length == 0 ? new byte[0] : groups(new Bytes(), groups).bytes();
        return new Bytes().u16(type).u16(body.length).raw(body).bytes();
    }

    static void log(String s) {
        System.out.println("[im-server] " + s);
    }
}
