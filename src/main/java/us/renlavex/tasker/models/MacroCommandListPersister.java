/*
 * ORMLite persister that turns Macro.list into a JSON string on write and back into an ArrayList
 * of MacroCommand on read, using one shared Gson.
 */
package us.renlavex.tasker.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.LongStringType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores a macro's command list in one text column as JSON.
 */
public class MacroCommandListPersister extends LongStringType {

    /**
     * ORMLite obtains persister classes through the static getSingleton, so the constructor stays
     * private.
     */
    private static final MacroCommandListPersister singleton = new MacroCommandListPersister();
    private static final Gson gson = new Gson();

    private MacroCommandListPersister() {
        super(SqlType.LONG_STRING, new Class<?>[] { List.class });
    }

    public static MacroCommandListPersister getSingleton() {
        return singleton;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        return javaObject == null ? null : gson.toJson(javaObject);
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        // A null column reads back as null, not as an empty list.
        if (sqlArg == null) {
            return null;
        }
        // The TypeToken keeps the element type, so the entries come back as MacroCommand objects
        // rather than maps.
        return gson.fromJson((String) sqlArg, new TypeToken<ArrayList<MacroCommand>>() { }.getType());
    }
}
