/*
 * Keeps the inherited content in step with its two fields, so the body can be sent as one string.
 */
package com.melmeza.im.data.bean;

import com.melmeza.im.global.GlobalConfig;

import java.io.Serializable;

/**
 * A voice message: its length and the server URL of the recording, sent as the content
 * "length{**}serverUrl", which ImUdpClient splits again on receipt.
 */
public class VoiceMessageBody extends MessageBody implements Serializable {
    private static final long serialVersionUID = 1L;
    private int length;
    private String serverUrl;

    public void setLength(int length) {
        this.length = length;
        // Both setters rebuild content, so call order does not matter; after only setLength(5),
        // content is 5, then the separator, then the text null.
        this.content = length + GlobalConfig.separator + serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        this.content = length + GlobalConfig.separator + serverUrl;
    }
}
