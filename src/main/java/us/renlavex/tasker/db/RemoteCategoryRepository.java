/*
 * Holds a single shared repository for RemoteCategory rows with String ids. Saving first looks up
 * the stored category by _id and, on a match, updates that object and saves it instead of the
 * argument.
 */
package us.renlavex.tasker.db;

import android.content.Context;

import java.sql.SQLException;

import us.renlavex.tasker.models.RemoteCategory;

/**
 * A repository for the RemoteCategory model.
 */
public class RemoteCategoryRepository extends BaseRepository<RemoteCategory, String> {
    private static RemoteCategoryRepository instance;

    private RemoteCategoryRepository(Context context) throws SQLException {
        super(RemoteCategory.class, context);
    }

    /**
     * The Context only matters on the first successful call; later calls return the existing
     * instance and ignore their argument.
     */
    public static RemoteCategoryRepository getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new RemoteCategoryRepository(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return instance;
    }

    @Override
    public boolean createOrUpdate(RemoteCategory newModel) {
        // On a hit, the stored object passes through update with newModel and is the one written,
        // so later changes to newModel do not reach the database.
        RemoteCategory existingModel = getById(newModel._id);

        boolean success;

        if (existingModel == null) {
            success = super.createOrUpdate(newModel);
        } else {
            existingModel.update(newModel);
            success = super.createOrUpdate(existingModel);
        }

        return success;
    }
}
