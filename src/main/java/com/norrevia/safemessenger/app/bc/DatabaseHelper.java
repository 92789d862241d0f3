/*
 * Keeps the phone's users and messages in one SQLite file through OrmLite. A single instance, made
 * on the first getInstance call from the application context, creates both tables on first open
 * and hands out one cached DAO per entity. Any version change drops both tables and creates them
 * again, so stored rows do not survive an upgrade.
 */
package com.norrevia.safemessenger.app.bc;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norrevia.safemessenger.app.AppObj;
import com.norrevia.safemessenger.app.bo.Message;
import com.norrevia.safemessenger.app.bo.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The phone's database: the users and the messages.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "safemessenger.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Created lazily by getInstance, which is synchronized so that two threads cannot build two
     * helpers.
     */
    private static DatabaseHelper mInstance;

    private Dao<User, Integer> mUserDao;
    private Dao<Message, Integer> mMessageDao;

    public static synchronized DatabaseHelper getInstance() {
        if (mInstance == null) {
            mInstance = new DatabaseHelper();
        }
        return mInstance;
    }

    private DatabaseHelper() {
        // Reads AppObj.applicationContext, so that field must be set before the first getInstance
        // call.
        super(AppObj.applicationContext, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Message.class);
        } catch (SQLException e) {
            Log.e("RSA", "Can't create database", e);
            // onCreate cannot throw a checked exception, so the failure is rethrown unchecked and
            // opening the database fails.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors, so a table that does not exist does not stop the
            // upgrade.
            TableUtils.dropTable(connectionSource, User.class, true);
            TableUtils.dropTable(connectionSource, Message.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e("RSA", "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    public synchronized Dao<User, Integer> getUserDao() throws SQLException {
        if (mUserDao == null) {
            // Built once and then reused; getMessageDao caches its DAO the same way.
            mUserDao = getDao(User.class);
        }
        return mUserDao;
    }

    public synchronized Dao<Message, Integer> getMessageDao() throws SQLException {
        if (mMessageDao == null) {
            mMessageDao = getDao(Message.class);
        }
        return mMessageDao;
    }
}
