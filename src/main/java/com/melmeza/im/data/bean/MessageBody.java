/*
 * Abstract serializable base for message payloads; subclasses fill the shared content field.
 */
package com.melmeza.im.data.bean;

import java.io.Serializable;

public abstract class MessageBody implements Serializable {
    private static final long serialVersionUID = 1L;
    protected String content;

    public String getContent() {
        return content;
    }
}
