/*
 * Holds the column names and table definition for invites, with a unique index over the pair
 * userId and srcUserId.
 */
package com.melmeza.im.data.db.sql;

public class InviteSql {
	public static final String TABLE_NAME = "t_im_invite";
	public static final String ID = "id";
	public static final String USERID = "userId";
	public static final String SRCUSERID = "srcUserId";
	public static final String INVITE = "invite";

	public static final String CREATE_TABLE = "CREATE TABLE if not exists " + TABLE_NAME + " (" +
			  ID + " INTEGER PRIMARY KEY, " +
			  USERID + " INTEGER, " +
			  SRCUSERID + " INTEGER, " +
			  INVITE + " TEXT)";
	
	/**
	 * Only the pair is unique, so the same srcUserId may appear once for each different userId.
	 */
	private static final String UNIQUE_INDEX_NAME = "unique_index_" + USERID + "_" + SRCUSERID;
    public static final String CREATE_UNIQUE_INDEX = "CREATE UNIQUE INDEX " + UNIQUE_INDEX_NAME + " ON " + TABLE_NAME + " (" + USERID + ","+ SRCUSERID + ");";
}
