/*
 * Stores the user's contact list in the local contacts table and reads it back as IMContact
 * objects. Every method opens the database through the shared DatabaseManager, does its work, and
 * calls closeDatabase in a finally block, so each open is matched by one close even when an
 * exception is thrown. Errors are printed and swallowed: callers get -1, 0, false, or an empty or
 * partial list instead of an exception. Constructing a ContactDao registers a helper with
 * DatabaseManager before any method calls getInstance.
 */
package com.melmeza.im.data.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melmeza.im.data.bean.IMContact;
import com.melmeza.im.data.db.DatabaseManager;
import com.melmeza.im.data.db.SQLiteHelper;
import com.melmeza.im.data.db.sql.ContactSql;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 好友相关数据表操作
 */
public class ContactDao {
    private final String TAG = ContactDao.class.getSimpleName();

    public ContactDao(Context context) {
        // SQLiteHelper builds its own file name and version, so null and 0 are enough here.
        SQLiteHelper helper = new SQLiteHelper(context, null, null, 0);
        DatabaseManager.initializeInstance(helper);
    }

    //save one contact to database
    public long saveOneContact(IMContact imContact) {
        // Stays -1 if the database is not open or anything throws; otherwise it is the row ID from
        // replace, which is itself -1 when the insert fails.
        long count = -1;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            ContentValues cv = new ContentValues();
            cv.put(ContactSql.USERID, imContact.getUserId());
            cv.put(ContactSql.GROUPID, imContact.getGroupId());
            cv.put(ContactSql.USERSTATUS, imContact.getUserStatus());
            cv.put(ContactSql.DESCRIPTION, imContact.getUserDesc());
            cv.put(ContactSql.NICKNAME, imContact.getNickName());
            cv.put(ContactSql.IDIOGRAPH, imContact.getIdioGraph());
            cv.put(ContactSql.CUSTOMFACEIMAGEID, imContact.getCustomFaceImageId());
            cv.put(ContactSql.HEADERNAME, imContact.getHeaderName());
            cv.put(ContactSql.HEADER, imContact.getHeader());
            if (db.isOpen()) {
                // replace deletes any existing row that collides on a unique constraint and
                // inserts this one, so saving a contact already stored updates it instead of
                // failing; which columns form the key is set by ContactSql.
                count = db.replace(ContactSql.TABLE_NAME, null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return count;
    }

    //replace all stored contacts with the given list; on a failure the stored contacts stay
    public void saveContactList(List<IMContact> list) {
        SQLiteDatabase db = null;
        try {
            db = DatabaseManager.getInstance().openDatabase();
            if (db.isOpen()) {
                // The delete and every insert commit together or not at all. An empty list leaves
                // the table empty, and a null list throws inside the loop so the delete is rolled
                // back.
                db.beginTransaction();
                db.delete(ContactSql.TABLE_NAME, null, null);

                for (IMContact imContact : list) {
                    ContentValues cv = new ContentValues();
                    cv.put(ContactSql.USERID, imContact.getUserId());
                    cv.put(ContactSql.GROUPID, imContact.getGroupId());
                    cv.put(ContactSql.USERSTATUS, imContact.getUserStatus());
                    cv.put(ContactSql.DESCRIPTION, imContact.getUserDesc());
                    cv.put(ContactSql.NICKNAME, imContact.getNickName());
                    cv.put(ContactSql.IDIOGRAPH, imContact.getIdioGraph());
                    cv.put(ContactSql.CUSTOMFACEIMAGEID, imContact.getCustomFaceImageId());
                    cv.put(ContactSql.HEADERNAME, imContact.getHeaderName());
                    cv.put(ContactSql.HEADER, imContact.getHeader());

                    db.replace(ContactSql.TABLE_NAME, null, cv);
                }
                // Marked successful only after the last row is written; if anything threw before
                // this, endTransaction in finally rolls everything back.
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // db is null when openDatabase threw, and inTransaction is false when beginTransaction
            // never ran, so endTransaction is only called on a transaction that was actually
            // started.
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    //select all contacts
    public List<IMContact> getContactList() {
        List<IMContact> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            if (db.isOpen()) {
                cursor = db.query(ContactSql.TABLE_NAME, null, null, null, null, null, null);

                // Rows are read by column name, so column order does not matter; an exception
                // partway through leaves the rows read so far in the returned list.
                while (cursor.moveToNext()) {
                    int userId = cursor.getInt(cursor.getColumnIndex(ContactSql.USERID));
                    int groupId = cursor.getInt(cursor.getColumnIndex(ContactSql.GROUPID));
                    short userStatus = cursor.getShort(cursor.getColumnIndex(ContactSql.USERSTATUS));
                    String description = cursor.getString(cursor.getColumnIndex(ContactSql.DESCRIPTION));
                    String nickName = cursor.getString(cursor.getColumnIndex(ContactSql.NICKNAME));
                    String idioGraph = cursor.getString(cursor.getColumnIndex(ContactSql.IDIOGRAPH));
                    String customFaceImageId = cursor.getString(cursor.getColumnIndex(ContactSql.CUSTOMFACEIMAGEID));
                    String headerName = cursor.getString(cursor.getColumnIndex(ContactSql.HEADERNAME));
                    String header = cursor.getString(cursor.getColumnIndex(ContactSql.HEADER));

                    IMContact imContact = new IMContact();
                    imContact.setUserId(userId);
                    imContact.setGroupId(groupId);
                    imContact.setUserStatus(userStatus);
                    imContact.setUserDesc(description);
                    imContact.setNickName(nickName);
                    imContact.setIdioGraph(idioGraph);
                    imContact.setCustomFaceImageId(customFaceImageId);
                    imContact.setHeaderName(headerName);
                    imContact.setHeader(header);

                    list.add(imContact);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }

        return list;
    }

    //delete one person from contact list
    public int deleteOneContacts(int userId) {
        int count = 0;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            if (db.isOpen()) {
                // Returns the number of rows removed, so 0 means the user was not stored, the
                // database was not open, or the delete failed.
                count = db.delete(ContactSql.TABLE_NAME, "userId=?", new String[]{String.valueOf(userId)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return count;
    }

    //judge one person is in contact list or not
    public boolean isContactsExist(int userId) {
        boolean exist = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            if (db.isOpen()) {
                cursor = db.query(ContactSql.TABLE_NAME, null, "userId=?", new String[]{String.valueOf(userId)}, null, null, null);
                // moveToNext is true only when at least one row matches, so existence is known
                // without reading any column.
                exist = cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }
        return exist;
    }
}
