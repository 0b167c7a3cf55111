/*
 * Stores chat messages in a SQLite table as Java-serialized blobs, keyed by sender and recipient
 * ids, and reads them back. Every public method takes the shared database from DatabaseManager,
 * does its work, and calls closeDatabase in a finally block, so each method pairs its open with a
 * close even when an exception is caught and printed. Writes turn an object into bytes with
 * ObjectOutputStream. Reads turn the blob back with ObjectInputStream and set the message id from
 * the row's id column. getDifConversationLastMessage first runs getDifConversationDstUserId, which
 * opens and closes the database itself, and then opens it again for one query per recipient.
 */
package com.melmeza.im.data.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melmeza.im.data.bean.IMMessage;
import com.melmeza.im.data.db.DatabaseManager;
import com.melmeza.im.data.db.SQLiteHelper;
import com.melmeza.im.data.db.sql.MessageSql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MessageDao{

	/**
	 * Each construction passes DatabaseManager a new SQLiteHelper made from the given context, so
	 * the manager is initialized before any method of this object opens the database.
	 */
	public MessageDao(Context context) {
		//初始化数据库
		DatabaseManager.initializeInstance(new SQLiteHelper(context, null, null, 0));
	}
    
	/**
	 * 插入一个消息
	 */
	public long insertOneMessage(IMMessage message) {
		// Stays -1 if serialization or the insert throws; SQLiteDatabase.insert itself also
		// returns -1 on failure, and otherwise returns the new row id.
		long id = -1;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// The whole IMMessage goes into the blob; the userId and dstUserId columns beside it
			// hold copies that the queries below filter on without deserializing.
			oos.writeObject(message);
			oos.flush();
			// The bytes are taken after flush so that buffered object data is included.
			byte[] buf = baos.toByteArray();
			oos.close();
			baos.close();
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(); // 开启数据库
			
			ContentValues contentValues = new ContentValues();
			contentValues.put(MessageSql.USER_ID, message.getUserId());
			contentValues.put(MessageSql.DST_USER_ID, message.getDstUserId());
			contentValues.put(MessageSql.MESSAGE, buf);
			// The id column is left out, so SQLite assigns it as the row id, and that value is
			// what gets returned.
			id = db.insert(MessageSql.TABLE_NAME, null, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseManager.getInstance().closeDatabase(); // 关闭数据库
		}
		return id;
	}

	/**
	 * 更新一个消息
	 */
	public int updateOneMessage(IMMessage message) {
		// Stays 0 when no row has the message's id or when any step throws.
		int count = 0;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(message);
			oos.flush();
			byte[] buf = baos.toByteArray();
			oos.close();
			baos.close();
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(); // 开启数据库
			
			ContentValues contentValues = new ContentValues();
			// Only the blob is replaced; the userId and dstUserId columns keep their inserted
			// values, so changes to those fields show inside the blob but not in the columns
			// getMessages filters on.
			contentValues.put(MessageSql.MESSAGE, buf);
			// The row is matched on message.getId(), so the message must carry its row id, as the
			// messages returned by getMessages do.
			count = db.update(MessageSql.TABLE_NAME, contentValues, MessageSql.ID + "=?", new String[]{String.valueOf(message.getId())});
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseManager.getInstance().closeDatabase(); // 关闭数据库
		}
		return count;
	}
	
	/**
	 * 根据 字段变成保存对象
	 * @param obj 要序列化保存的对象
	 * @param sql 以序列化后的对象为参数的sql
	 * @return 是否保存成功
	 */
    public boolean saveObject(Object obj,String sql) {
    	boolean isSave = false;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
    	try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(); // 开启数据库

			oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			oos.flush();
			byte[] buf = baos.toByteArray();
			oos.close();
			baos.close();

			// The caller's sql must contain a ? placeholder, which is bound to the serialized
			// bytes of obj.
			db.execSQL(sql, new Object[] { buf });
			// True means only that the statement ran without an exception, not that a row was
			// changed.
			isSave = true;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseManager.getInstance().closeDatabase(); // 关闭数据库
		}
        return isSave;
    }
	
    /**
	 * 获得一个会话的消息列表
	 * @param srcUserId
	 * @param dstUserId
	 * @param offset 跳过的消息条数
	 * @param pageSize 最多返回的消息条数
	 * @return
	 */
	public List<IMMessage> getMessages(int srcUserId, int dstUserId,int offset,int pageSize){
		List<IMMessage> messages = new ArrayList<IMMessage>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(); // 开启数据库
			// Rows are ordered by ascending id and paged. For example, offset 20 and pageSize 10
			// return the 21st to 30th messages stored from srcUserId to dstUserId. Rows stored
			// with the two ids swapped are not read.
			String selectSQL = "select * from "+ MessageSql.TABLE_NAME +
					" WHERE "+ MessageSql.USER_ID +" = "+srcUserId+" AND "+ MessageSql.DST_USER_ID +" = "+dstUserId+
					" order by "+ MessageSql.ID +" limit "+pageSize+" offset " + offset;
			cursor = db.rawQuery(selectSQL, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(cursor.getColumnIndex(MessageSql.ID));
					int message_index = cursor.getColumnIndex(MessageSql.MESSAGE);
					byte[] buffer = cursor.getBlob(message_index);
					ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
					ObjectInputStream ois = new ObjectInputStream(bais);
					// A blob that fails to deserialize or cast is skipped after its stack trace is
					// printed. A blob whose stream header is unreadable instead throws from the
					// ObjectInputStream constructor above, which ends the loop and returns the
					// messages gathered so far.
					try {
						IMMessage message = (IMMessage) ois.readObject();
						message.setId(id);
						messages.add(message);
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						ois.close();
						bais.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(null != cursor){
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase(); // 关闭数据库
		}
		return messages;
	}
	
	/**
	 * 获得srcUserId的所有不同的会话的dstUserId
	 */
	private List<Integer> getDifConversationDstUserId(int srcUserId){
		Cursor cursor = null;
		List<Integer> dstUserIdArr = new ArrayList<Integer>();
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(); // 开启数据库
			// DISTINCT yields each recipient once, in no order set by the query.
			String selectSQL = "SELECT DISTINCT "+ MessageSql.DST_USER_ID +" FROM " +
					MessageSql.TABLE_NAME + " WHERE " + MessageSql.USER_ID + " = " + srcUserId;
			cursor = db.rawQuery(selectSQL, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					dstUserIdArr.add(cursor.getInt(cursor.getColumnIndex(MessageSql.DST_USER_ID)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(null != cursor){
				cursor.close();
			}
            DatabaseManager.getInstance().closeDatabase(); // 关闭数据库
		}
		return dstUserIdArr;
	}
	
	/**
	 * 得到srcUserId的所有不同的会话的最后一条消息
	 * @param srcUserId 
	 * @return 最后一条消息
	 */
	public List<IMMessage> getDifConversationLastMessage(int srcUserId){
		Cursor cursor = null;
		// This runs before this method opens the database, because the helper opens and closes the
		// database on its own.
		List<Integer> dstUserIdArr = getDifConversationDstUserId(srcUserId);
		List<IMMessage> messages = new ArrayList<IMMessage>();
		try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(); // 开启数据库
			for(Integer dstUserId:dstUserIdArr){
		        String selectSQL = "select * from "+ MessageSql.TABLE_NAME +
		                " WHERE "+ MessageSql.USER_ID +" = "+srcUserId+" AND "+ MessageSql.DST_USER_ID +" = "+dstUserId+
		                " order by "+ MessageSql.ID;
		        // The cursor from the previous recipient is closed before it is replaced; the last
		        // cursor is closed in finally.
		        if (null != cursor) {
		        	cursor.close();
		        }
		        cursor = db.rawQuery(selectSQL, null);
		        // moveToLast picks the row with the highest id; for example, rows 3, 8 and 12 give
		        // 12. Recipients with no matching row add nothing.
		        if (cursor != null && cursor.moveToLast()) {
		            long id = cursor.getLong(cursor.getColumnIndex(MessageSql.ID));
		            int message_index = cursor.getColumnIndex(MessageSql.MESSAGE);
		            byte[] buffer = cursor.getBlob(message_index);
		            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		            ObjectInputStream ois = new ObjectInputStream(bais);
		            try {
		            	// As in getMessages, the row id replaces whatever id was serialized inside the blob.
		            	IMMessage message = (IMMessage) ois.readObject();
		            	message.setId(id);
		            	messages.add(message);
		            } catch (Exception e) {
		                e.printStackTrace();
		            }finally{
		                ois.close();
		                bais.close();
		            }
		        }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(null != cursor){
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase(); // 关闭数据库
		}
		return messages;
	}
}
