package us.renlavex.tasker.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import us.renlavex.tasker.plugin.PluginApplication;

/**
 * ORMLite access to one model's table in the app's database. Errors are printed and reported by
 * the return value, never thrown, except from the constructor.
 */
public class BaseRepository<T, ID> {
    private final Class<T> mModelClass;
    private final Context mContext;

    public BaseRepository(Class<T> modelClass, Context context) throws SQLException {
        mModelClass = modelClass;
        // Keeps the application context when there is one, so a repository never holds on to an
        // activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Opens the DAO once so a missing table or a bad model class fails here, the only place
        // that throws.
        getDao();
    }

    /**
     * The DAO over the database of the running application.
     */
    protected Dao<T, ID> getDao() throws SQLException {
        // The running application's context wins over the stored one, so once a new application
        // starts, calls go to its database.
        Context context = PluginApplication.getAppContext();
        return DatabaseHelper.getInstance(context != null ? context : mContext).getDao(mModelClass);
    }

    public T getById(ID id) {
        if (id == null) {
            return null;
        }
        try {
            return getDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<T> getAll() {
        try {
            return getDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            // An empty list on failure, so callers can loop over the result without a null check.
            return new ArrayList<>();
        }
    }

    public boolean createOrUpdate(T model) {
        try {
            getDao().createOrUpdate(model);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }
}
