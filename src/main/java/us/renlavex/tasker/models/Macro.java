package us.renlavex.tasker.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A named list of commands run one after another.
 */
@DatabaseTable(tableName = "macro")
public class Macro {
    /**
     * Primary key, assigned at construction. update() never changes it, so a merged copy keeps
     * this row's id.
     */
    @DatabaseField(columnName = "uuid", id = true) public String uuid = UUID.randomUUID().toString();
    @DatabaseField(columnName = "name") public String name;
    @DatabaseField(columnName = "summary") public String summary;
    @DatabaseField(columnName = "list", persisterClass = MacroCommandListPersister.class) public List<MacroCommand> list = new ArrayList<>();

    public Macro() { }

    /**
     * Takes over the name, summary and commands of a newer copy of this macro.
     */
    public void update(Macro newModel) {
        // A null field in newModel leaves the current value alone. An empty list still replaces
        // the current one, and the list is shared, not copied.
        if (newModel == null) {
            return;
        }
        if (newModel.name != null) {
            name = newModel.name;
        }
        if (newModel.summary != null) {
            summary = newModel.summary;
        }
        if (newModel.list != null) {
            list = newModel.list;
        }
    }
}
