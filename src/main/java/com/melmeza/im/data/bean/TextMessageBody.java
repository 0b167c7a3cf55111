/*
 * Plain text payload; adds a public setter for the content field inherited from MessageBody.
 */
package com.melmeza.im.data.bean;

import java.io.Serializable;

public class TextMessageBody extends MessageBody implements Serializable {
    private static final long serialVersionUID = 1L;

    public void setContent(String content) {
        this.content = content;
    }
}
