/*
 * Keeps one ORMLite SQLite helper per application context, reached only through getInstance. The
 * helper creates the tables of the four model classes when the database file is first made or its
 * version rises. A call with a different application context closes the helper and replaces it.
 * Table creation failures are rethrown as RuntimeException, since the open-helper callbacks cannot
 * throw SQLException.
 */
package us.renlavex.tasker.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.example.broadlinksdkdemo.DeviceInfo;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.RemoteCategory;
import us.renlavex.tasker.models.RemoteCode;

/**
 * The app's one ORMLite database, with the tables of the repositories.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "rm_plugin.db";
    /**
     * onUpgrade runs only when this number is raised above the one stored in the file; it then
     * adds missing tables and leaves existing ones as they are.
     */
    private static final int DATABASE_VERSION = 1;

    private static final Class<?>[] TABLES = {DeviceInfo.class, Macro.class, RemoteCode.class, RemoteCategory.class};

    private static DatabaseHelper sInstance;

    private final Context mContext;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * The helper of the given application; a new application gets a new helper over its own
     * database.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != appContext) {
            if (sInstance != null) {
                // The old helper is closed and ORMLite's DAO cache is emptied, so DAOs built on
                // the old connection source are not handed out for the new one.
                sInstance.close();
                DaoManager.clearCache();
            }
            sInstance = new DatabaseHelper(appContext);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        createTables(connectionSource);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        createTables(connectionSource);
    }

    private static void createTables(ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
