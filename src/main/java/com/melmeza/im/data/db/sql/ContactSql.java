/*
 * Holds the column names and table definition for contacts: CREATE_TABLE builds the table if it is
 * absent, and CREATE_UNIQUE_INDEX allows only one row per userId.
 */
package com.melmeza.im.data.db.sql;

public class ContactSql {
	public static final String TABLE_NAME = "t_im_contacts";
	
	public static final String ID = "id";
	public static final String USERID = "userId";
	public static final String GROUPID = "groupId";
	public static final String GROUPNAME = "groupName";
	public static final String USERSTATUS = "userStatus";
	public static final String DESCRIPTION = "description";
	public static final String NICKNAME = "nickName";
	public static final String IDIOGRAPH = "idioGraph";
	public static final String CUSTOMFACEIMAGEID = "customFaceImageId";
	public static final String HEADERNAME = "headerName";
	public static final String HEADER = "header";
	
	public static final String CREATE_TABLE = "CREATE TABLE if not exists " + TABLE_NAME + " (" +
            ID + " INTEGER PRIMARY KEY, " +
            USERID + " INTEGER, " +
            GROUPID + " INTEGER, " +
            GROUPNAME + " TEXT, " +
            USERSTATUS + " INTEGER, " +
            DESCRIPTION + " TEXT, " +
            NICKNAME + " TEXT, " +
            IDIOGRAPH + " TEXT, " +
            CUSTOMFACEIMAGEID + " TEXT, " +
            HEADERNAME + " TEXT, " +
            HEADER + " TEXT);";
	
	/**
	 * The name joins the table name directly to unique_index_userId. CREATE UNIQUE INDEX has no
	 * if-not-exists clause, so running it a second time fails, and inserting a second contact with
	 * the same userId violates the index.
	 */
	private static final String UNIQUE_INDEX_NAME = TABLE_NAME + "unique_index_" + USERID;
    public static final String CREATE_UNIQUE_INDEX = "CREATE UNIQUE INDEX " + UNIQUE_INDEX_NAME + " ON " + TABLE_NAME + " (" + USERID + ");";
}
