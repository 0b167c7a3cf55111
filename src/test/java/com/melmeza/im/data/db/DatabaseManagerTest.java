/*
 * DatabaseManager counts opens. A nested open returns the same database, only the last close
 * closes it, and a later open gives an open database again.
 */
package com.melmeza.im.data.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @Test
    public void nestedOpensShareOneDatabaseClosedByTheLastClose() {
        DatabaseManager.initializeInstance(new SQLiteHelper(RuntimeEnvironment.getApplication(), null, null, 0));
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase outer = manager.openDatabase();
        SQLiteDatabase inner = manager.openDatabase();
        assertSame(outer, inner);
        manager.closeDatabase();
        // One close after two opens leaves the database open, because one open is still
        // outstanding.
        assertTrue(outer.isOpen());
        manager.closeDatabase();
        assertFalse(outer.isOpen());
        // Once the count is back to zero, opening again returns an open database. The final close
        // brings the count back to zero for the tests that follow.
        assertTrue(manager.openDatabase().isOpen());
        manager.closeDatabase();
    }
}
