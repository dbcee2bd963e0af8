/*
 * Provides one lazily built repository for RemoteCode rows keyed by String _id. createOrUpdate
 * reuses an existing row with the same _id, updating it from the new code before saving, and
 * otherwise saves the new code as given.
 */
package us.renlavex.tasker.db;

import android.content.Context;

import java.sql.SQLException;

import us.renlavex.tasker.models.RemoteCode;

/**
 * A repository for the RemoteCode model.
 */
public class RemoteCodeRepository extends BaseRepository<RemoteCode, String> {
    private static RemoteCodeRepository instance;

    private RemoteCodeRepository(Context context) throws SQLException {
        super(RemoteCode.class, context);
    }

    /**
     * Not synchronized; the first caller's Context is the one the repository keeps.
     */
    public static RemoteCodeRepository getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new RemoteCodeRepository(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return instance;
    }

    @Override
    public boolean createOrUpdate(RemoteCode newModel) {
        RemoteCode existingModel = getById(newModel._id);

        boolean success;

        // A null lookup means no row has this _id yet, so the new object is inserted as it stands.
        if (existingModel == null) {
            success = super.createOrUpdate(newModel);
        } else {
            existingModel.update(newModel);
            success = super.createOrUpdate(existingModel);
        }

        return success;
    }
}
