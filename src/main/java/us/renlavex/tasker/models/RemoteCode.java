/*
 * ORMLite row of the remote_code table, keyed by _id, holding a code's title and command text.
 * update merges in a newer copy.
 */
package us.renlavex.tasker.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A code from the remote-code database: a title and the command (code text).
 */
@DatabaseTable(tableName = "remote_code")
public class RemoteCode {
    @DatabaseField(columnName = "_id", id = true) public String _id;
    @DatabaseField(columnName = "title") public String title;
    @DatabaseField(columnName = "command") public String command;

    public RemoteCode() { }

    public void update(RemoteCode newModel) {
        // Only the non-null fields of newModel are taken, and _id never changes. A null newModel
        // leaves the row as it is.
        if (newModel == null) {
            return;
        }
        if (newModel.title != null) {
            title = newModel.title;
        }
        if (newModel.command != null) {
            command = newModel.command;
        }
    }
}
