/*
 * Holds one int session id, set only by the constructor.
 */
package com.melmeza.im.data.message;

public class SessionId {

	/**
	 * 会话ID
	 */
	private int sessionId;
	
	public SessionId(int sessionId){
		this.sessionId = sessionId;
	}
}
