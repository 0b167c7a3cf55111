/*
 * Names the message table and the columns that MessageDao reads and writes; the message column
 * holds the serialized IMMessage bytes.
 */
package com.melmeza.im.data.db.sql;

public class MessageSql {
	public static final String TABLE_NAME = "t_im_message";
	public static final String ID = "id";
	public static final String USER_ID = "userId";
	public static final String DST_USER_ID = "dstUserId";
	public static final String MESSAGE = "message";

	public static final String CREATE_TABLE = "CREATE TABLE if not exists "
			+ TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY, " + USER_ID
			+ " INTEGER, " + DST_USER_ID + " INTEGER, " + MESSAGE + " TEXT)";
}
