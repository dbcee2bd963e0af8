/*
 * ORMLite row of the remote_category table, keyed by _id. update copies a newer title in place.
 */
package us.renlavex.tasker.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A category of the remote-code database.
 */
@DatabaseTable(tableName = "remote_category")
public class RemoteCategory {
    @DatabaseField(columnName = "_id", id = true) public String _id;
    @DatabaseField(columnName = "title") public String title;

    public RemoteCategory() { }

    public void update(RemoteCategory newModel) {
        // A null title in newModel means unchanged, so a partial copy never clears the stored
        // title.
        if (newModel == null) {
            return;
        }
        if (newModel.title != null) {
            title = newModel.title;
        }
    }
}
