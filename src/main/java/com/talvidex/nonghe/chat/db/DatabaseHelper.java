/*
 * Opens the single SQLite database that holds the Message_bean and Contacts_bean tables through
 * ORMLite's OrmLiteSqliteOpenHelper. getDBHelper builds one shared instance whose file lies in the
 * directory FileUtils.getDBPath gives for the first memberName passed. The DAO classes obtain
 * their Dao objects through getDao, which caches one per class. Creating the schema adds both
 * tables plus their indexes, and a version change drops both tables and builds them again.
 */
package com.talvidex.nonghe.chat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.apkfuns.logutils.LogUtils;
import com.talvidex.nonghe.chat.bean.db.Contacts_bean;
import com.talvidex.nonghe.chat.bean.db.Message_bean;
import com.talvidex.nonghe.chat.utils.FileUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "sametime.sqlite3";
    /**
     * Raising this number makes onUpgrade run on an existing file, which drops every stored
     * message and contact.
     */
    private static final int DATABASE_VERSION = 2;
    public static DatabaseHelper instance;
    private Context mContext;
    private Map<String, Dao> daos = new HashMap<>();

    /**
     * Only the first call's context and memberName count; later calls get the same helper even for
     * another member.
     */
    public static synchronized DatabaseHelper getDBHelper(Context context, String memberName) {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    String dbPath = FileUtils.getDBPath(context, memberName);//数据库存放路径
                    LogUtils.tag("main").i("数据库位置 dbPath:" + dbPath);
                    instance = new DatabaseHelper(context, dbPath);

                }
            }
        }
        return instance;
    }

    private DatabaseHelper(Context context, String dbPath) {
        // The directory and file name are joined by plain concatenation, so the path from
        // getDBPath needs a trailing separator.
        super(context, dbPath + DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Message_bean.class);
            TableUtils.createTable(connectionSource, Contacts_bean.class);
            // These statements name the tables ChatTranscripts and Contacts, so they rely on the
            // bean classes mapping to those names; the unique indexes on id and msgId make an
            // insert with a repeated value fail.
            database.execSQL("CREATE INDEX chattranscripts_index_createdtime ON ChatTranscripts(createdTime ASC);");
            database.execSQL("CREATE INDEX chattranscripts_index_direction ON ChatTranscripts(direction ASC);");
            database.execSQL("CREATE UNIQUE INDEX chattranscripts_index_id ON ChatTranscripts(id ASC);");
            database.execSQL("CREATE INDEX chattranscripts_index_listened ON ChatTranscripts(listened ASC);");
            database.execSQL("CREATE UNIQUE INDEX chattranscripts_index_msgid ON ChatTranscripts(msgId ASC);");
            database.execSQL("CREATE INDEX chattranscripts_index_msgtype ON ChatTranscripts(msgType ASC);");
            database.execSQL("CREATE INDEX chattranscripts_index_seen ON ChatTranscripts(seen ASC);");
            database.execSQL("CREATE INDEX chattranscripts_index_status ON ChatTranscripts(status ASC);");
            database.execSQL("CREATE INDEX chattranscripts_index_topic ON ChatTranscripts(topic ASC);");
            database.execSQL("CREATE UNIQUE INDEX contacts_index_id ON Contacts(id ASC);");
            database.execSQL("CREATE INDEX contacts_index_nickname ON Contacts(nickname ASC);");
            database.execSQL("CREATE INDEX contacts_index_realname ON Contacts(realname ASC);");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            LogUtils.i("onUpgrade:");
            // ignoreErrors true lets the drop go on when a table is missing; onCreate then
            // rebuilds the tables and indexes, since dropping a table also removes its indexes.
            TableUtils.dropTable(connectionSource, Message_bean.class, true);
            TableUtils.dropTable(connectionSource, Contacts_bean.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keyed by simple class name, so repeated calls return the same Dao; synchronized keeps two
     * threads from each creating and storing their own Dao for one class.
     */
    @Override
    public synchronized Dao getDao(Class clazz) throws SQLException {
        Dao dao = null;
        String className = clazz.getSimpleName();
        if (daos.containsKey(className)) {
            dao = daos.get(className);
        }
        if (dao == null) {
            dao = super.getDao(clazz);
            daos.put(className, dao);
        }
        return dao;
    }

    @Override
    public void close() {
        super.close();
        // After the database is closed, the cached Daos stay in the map; only their object caches
        // are cleared.
        for (String key : daos.keySet()) {
            Dao dao = daos.get(key);
            dao.clearObjectCache();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
