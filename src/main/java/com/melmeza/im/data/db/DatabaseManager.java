/*
 * Process-wide singleton. DAOs register their helper through initializeInstance, then bracket each
 * piece of work with openDatabase and closeDatabase. Registration takes the class lock and
 * open/close take the instance lock.
 */
package com.melmeza.im.data.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shares one open database among the DAOs and threads. Opens are counted: the first open opens
 * the database and the last close closes it, so nested and concurrent open/close pairs work.
 */
public class DatabaseManager {

    private static DatabaseManager instance;

    private SQLiteOpenHelper helper;
    private SQLiteDatabase database;
    /**
     * Open calls minus close calls; each openDatabase needs exactly one matching closeDatabase, or
     * the database stays open, or closes while another caller still uses it.
     */
    private int openCounter;

    /**
     * Every DAO hands in a helper for the same file; the latest one opens the database the next
     * time it is opened.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        instance.helper = helper;
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            // Calling this before any initializeInstance fails fast instead of returning null.
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " is not initialized, call initializeInstance first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        openCounter++;
        if (openCounter == 1) {
            // While the count stays above 1, later opens return this same object without asking
            // the helper again.
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        openCounter--;
        if (openCounter == 0) {
            database.close();
        }
    }
}
