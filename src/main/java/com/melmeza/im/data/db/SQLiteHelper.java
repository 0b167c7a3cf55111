/*
 * Creates the app's local SQLite schema: one database file holding the message, invite and contact
 * tables, with a unique index on the invite and contact tables. ContactDao and InviteDao each
 * build one of these and hand it to DatabaseManager.
 */
package com.melmeza.im.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melmeza.im.data.db.sql.ContactSql;
import com.melmeza.im.data.db.sql.InviteSql;
import com.melmeza.im.data.db.sql.MessageSql;
import com.melmeza.im.global.IMApplication;

/**
 * Description: DBHelper
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The file name is the package name plus "_IM.db" and the schema version is 1, whatever
        // name and version the caller passes.
        super(context, IMApplication.getInstance().getPackageName() + "_IM.db", factory, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(MessageSql.CREATE_TABLE);
        sqLiteDatabase.execSQL(InviteSql.CREATE_TABLE);
        // Each unique index is created after its table, since an index can only be built on a
        // table that already exists.
        sqLiteDatabase.execSQL(InviteSql.CREATE_UNIQUE_INDEX);
        sqLiteDatabase.execSQL(ContactSql.CREATE_TABLE);
        sqLiteDatabase.execSQL(ContactSql.CREATE_UNIQUE_INDEX);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        switch (oldVersion) {
            default : break;
        }
    }
}
