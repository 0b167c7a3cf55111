package com.melmeza.im.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melmeza.im.global.IMApplication;

/**
 * Description: DBHelper
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    /**
     * The name and version arguments are ignored. The file is always packageName + "_IM.db" and
     * the schema version is always 1.
     */
    public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, IMApplication.getInstance().getPackageName() + "_IM.db", factory, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE if not exists t_im_message (id INTEGER PRIMARY KEY, userId INTEGER, dstUserId INTEGER, message TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE if not exists t_im_invite (id INTEGER PRIMARY KEY, userId INTEGER, srcUserId INTEGER, invite TEXT)");
        // Unique on (userId, srcUserId), so InviteDao's replace into overwrites the earlier invite
        // between the same pair.
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX unique_index_userId_srcUserId ON t_im_invite (userId" + "," + "srcUserId" + ");");
        sqLiteDatabase.execSQL("CREATE TABLE if not exists t_im_contacts (id INTEGER PRIMARY KEY, userId INTEGER, groupId INTEGER, groupName TEXT, userStatus INTEGER, description TEXT, nickName TEXT, idioGraph TEXT, customFaceImageId TEXT, headerName TEXT, header TEXT);");
        // The unique userId lets ContactDao's replace update an existing contact instead of adding
        // a second row.
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX t_im_contacts" + "unique_index_userId ON t_im_contacts (userId" + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The version is fixed at 1, so this is not reached. A schema change needs a higher
        // version and a case here.
        switch (oldVersion) {
            default : break;
        }
    }
}
