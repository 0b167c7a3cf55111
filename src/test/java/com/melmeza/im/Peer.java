/*
 * Test peer that logs a second user into the local server in two steps: a UDP request returns the
 * gateway address, then a TCP login on that gateway returns the ids kept in udpHead, tcpHead and
 * taskPort. Afterwards, tests send raw request bytes with send and wait for pushed packets with
 * receive. close shuts both sockets.
 */
package com.melmeza.im;

import com.melmeza.im.data.codec.PacketCodec;
import com.melmeza.im.data.login.LoginSuccessResponse;
import com.melmeza.im.data.login.TcpDataHead;
import com.melmeza.im.data.login.TcpLoginRequest;
import com.melmeza.im.data.message.AuthSuccessResponse;
import com.melmeza.im.data.message.LoginRequest;
import com.melmeza.im.data.message.UdpPacketHead;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * A second user online beside the one IMManager serves: it logs in over its own sockets with the
 * client's own request classes, then sends what the test builds and receives what the server pushes.
 */
public class Peer implements Closeable {
    public final UdpPacketHead udpHead;
    public final TcpDataHead tcpHead;
    public final int taskPort;
    private final DatagramSocket udp = new DatagramSocket();
    private final Socket gateway;
    private final int udpPort;

    public Peer(int udpPort, int userId, String password) throws IOException {
        this.udpPort = udpPort;
        // Without this timeout receive would block forever when the server never replies; with it
        // the wait ends in an exception after 10 s.
        udp.setSoTimeout(10000);
        LoginRequest auth = new LoginRequest();
        auth.setUserId(userId);
        auth.setTerminalType(new byte[2]);
        auth.setEpCoreVersion(new byte[2]);
        auth.setEpAppVersion(new byte[2]);
        send(auth.toBytes());
        AuthSuccessResponse gk = new AuthSuccessResponse();
        // Waits for packet type 11500 and hands it to AuthSuccessResponse, which yields the
        // gateway host and port.
        gk.parseResponse(receive(11500));

        gateway = new Socket(gk.getGkIp(), gk.getGkPort());
        TcpLoginRequest login = new TcpLoginRequest();
        login.setLocalIp("0.0.0.0");
        // The peer's own UDP port is sent at login, so the server can push packets to the socket
        // that receive reads.
        login.setLocalPort(udp.getLocalPort());
        login.setUserId(userId);
        login.setPassword(password);
        login.setTerminalType(new byte[2]);
        login.setEpCoreVersion(new byte[2]);
        login.setEpAppVersion(new byte[2]);
        gateway.getOutputStream().write(login.encode());
        DataInputStream in = new DataInputStream(gateway.getInputStream());
        byte[] head = new byte[4];
        in.readFully(head);
        // The 4-byte head gives the remaining size, so the frame is grown to 4 + dataSize and the
        // rest is read into it; a size of 60 gives a 64-byte frame.
        byte[] frame = Arrays.copyOf(head, 4 + PacketCodec.decodePacketHeader(head).getDataSize());
        in.readFully(frame, 4, frame.length - 4);
        LoginSuccessResponse ok = new LoginSuccessResponse();
        ok.parse(frame);
        // The user list index goes into the version slot and 65535 into the type slot.
        udpHead = new UdpPacketHead(ok.getUserListIndex(), 65535, ok.getUdpValidateId());
        tcpHead = new TcpDataHead(ok.getUserListIndex(), (short) 0, (short) 0, ok.getTcpValidateId());
        taskPort = ok.getTcpTaskPort();
    }

    public void send(byte[] data) throws IOException {
        udp.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), udpPort));
    }

    /** The next datagram of the given packet type; others are skipped. */
    public byte[] receive(int packetType) throws IOException {
        while (true) {
            // A datagram longer than 4096 bytes is cut to the buffer size.
            DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
            udp.receive(p);
            byte[] data = Arrays.copyOf(p.getData(), p.getLength());
            if (PacketCodec.decodeInfo(data).getPacketType() == packetType) {
                return data;
            }
        }
    }

    @Override
    public void close() throws IOException {
        udp.close();
        gateway.close();
    }
}
