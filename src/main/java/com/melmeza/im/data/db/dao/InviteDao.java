/*
 * Persists friend invitations per local user in the t_im_invite table, each IMInvite stored whole
 * as a Java-serialized blob next to its userId and srcUserId columns. Writing serializes through
 * ObjectOutputStream and runs a REPLACE; reading selects rows for a user and deserializes each
 * blob back into an IMInvite. Like ContactDao, every method pairs openDatabase with closeDatabase
 * in finally and prints errors rather than throwing them.
 */
package com.melmeza.im.data.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melmeza.im.data.bean.IMInvite;
import com.melmeza.im.data.db.DatabaseManager;
import com.melmeza.im.data.db.SQLiteHelper;
import com.melmeza.im.data.db.sql.InviteSql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: 邀请相关数据表操作
 */
public class InviteDao {
    private final String TAG = InviteDao.class.getSimpleName();

    public InviteDao(Context context) {
        SQLiteHelper helper = new SQLiteHelper(context, null, null, 0);
        DatabaseManager.initializeInstance(helper);
    }

    //save one invite to database
    public boolean replaceOneInvite(int userId, int srcUserId, IMInvite invite) {
        boolean isReplaceOk = false;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        byte[] objectToBytes = null;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(invite);
            // The flush comes before toByteArray; otherwise bytes still buffered inside
            // ObjectOutputStream would be missing from the stored blob.
            oos.flush();
            objectToBytes = bos.toByteArray();
            oos.close();
            bos.close();
            // REPLACE removes a row that clashes with a unique index from InviteSql and inserts
            // the new one, so saving an invite again for the same key overwrites it; the method
            // returns true only if execSQL did not throw.
            String sql = "replace into t_im_invite(userId,srcUserId,invite) values(?,?,?)";
            db.execSQL(sql, new Object[]{userId, srcUserId, objectToBytes});
            isReplaceOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return isReplaceOk;
    }

    //paging get invite list by limit and offset
    public List<IMInvite> getInvites(int userId, int offset, int limit) {
        InputStream in = null;
        ObjectInputStream objIn = null;
        Cursor cursor = null;
        List<IMInvite> list = new ArrayList<>();
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Rows come highest id first; for example, offset 20 and limit 10 skip the 20 highest
            // ids and return the next 10.
            String sql = "select * from t_im_invite WHERE userId = " + userId + " order by id desc limit " + limit
                    + " offset " + offset;
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    byte[] blob = cursor.getBlob(cursor.getColumnIndex(InviteSql.INVITE));
                    in = new ByteArrayInputStream(blob);
                    objIn = new ObjectInputStream(in);
                    try {
                        // A blob that fails to deserialize, for example after IMInvite changes
                        // incompatibly, is printed and skipped so the other rows still load; an
                        // error while creating the ObjectInputStream instead ends the loop through
                        // the outer catch and returns the invites read so far.
                        IMInvite invite = (IMInvite) objIn.readObject();
                        list.add(invite);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        objIn.close();
                        in.close();
                    }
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

    //get invite by userId and srcUserId
    public IMInvite getOneInvite(int userId, int srcUserId) {
        InputStream in = null;
        ObjectInputStream objIn = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            String sql = "select * from t_im_invite WHERE userId = " + userId +
                    " and " + "srcUserId" + " = " + srcUserId;
            // If several rows match, the first one that deserializes is returned.
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    byte[] blob = cursor.getBlob(cursor.getColumnIndex(InviteSql.INVITE));
                    in = new ByteArrayInputStream(blob);
                    objIn = new ObjectInputStream(in);
                    try {
                        IMInvite invite = (IMInvite) objIn.readObject();
                        // Returning here still runs both finally blocks, closing the streams,
                        // cursor and database before the caller gets the invite.
                        return invite;
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        objIn.close();
                        in.close();
                    }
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
        // Null means no matching row, no row that deserializes, or an error.
        return null;
    }

}
