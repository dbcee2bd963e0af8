/*
 * Keeps one shared repository for Macro rows keyed by a String uuid, created lazily from the first
 * Context passed in. Its createOrUpdate merges an incoming macro into any stored row with the same
 * uuid before the base class writes it.
 */
package us.renlavex.tasker.db;

import android.content.Context;

import java.sql.SQLException;

import us.renlavex.tasker.models.Macro;

/**
 * A repository for the Macro model.
 */
public class MacroRepository extends BaseRepository<Macro, String> {
    private static MacroRepository instance;

    private MacroRepository(Context context) throws SQLException {
        super(Macro.class, context);
    }

    public static MacroRepository getInstance(Context context) {
        if (instance == null) {
            try {
                // If construction throws, the error is only printed and null is returned; because
                // instance stays null, the next call tries again.
                instance = new MacroRepository(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return instance;
    }

    @Override
    public boolean createOrUpdate(Macro newModel) {
        Macro existingModel = getById(newModel.uuid);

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
