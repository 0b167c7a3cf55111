/*
 * Carries the values a login needs between the caller and the code that builds the login request.
 * It has only fields with getters and setters, so nothing is checked or converted here.
 */
package com.melmeza.im.data.bean;

/**
 * What a login sends: the user's id and password, the terminal's type and versions, and the
 * address of the login server.
 */
public class IMLoginBean {
    private int userId;
    private String password;
    /**
     * Raw bytes rather than numbers, matching TcpLoginRequest's byte[] setters, which send each
     * one as a type 6 item that its comments expect to be 2 bytes long.
     */
    private byte[] terminalType;
    private byte[] epCoreVersion;
    private byte[] epAppVersion;
    private String serverIp;
    private int serverPort;
    /**
     * A dotted address string; TcpLoginRequest turns its own localIp into a 4-byte int with
     * ByteUtils.ipToInt.
     */
    private String localIp;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public byte[] getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(byte[] terminalType) {
        this.terminalType = terminalType;
    }

    public byte[] getEpCoreVersion() {
        return epCoreVersion;
    }

    public void setEpCoreVersion(byte[] epCoreVersion) {
        this.epCoreVersion = epCoreVersion;
    }

    public byte[] getEpAppVersion() {
        return epAppVersion;
    }

    public void setEpAppVersion(byte[] epAppVersion) {
        this.epAppVersion = epAppVersion;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }
}
