package us.renlavex.tasker.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import us.renlavex.tasker.models.hue.DeviceState;

public class ModelRulesTest {

    private final Gson gson = new Gson();

    @Test
    public void hueBodyWithoutOnDoesNotReadAsOff() {
        assertTrue(gson.fromJson("{\"on\":true}", DeviceState.class).isOn());
        assertFalse(gson.fromJson("{\"on\":false}", DeviceState.class).isOn());
        DeviceState dim = gson.fromJson("{\"bri\":127}", DeviceState.class);
        assertTrue(dim.isOn());
        assertEquals(127, dim.getBri());
    }

    @Test
    public void wearEntriesAreEqualWhenTheyRunTheSameCommand() {
        Macro macro = new Macro();
        macro.name = "Movie night";
        List<WearDevice> saved = gson.fromJson(gson.toJson(new ArrayList<>(List.of(new WearDevice(null, null, macro, null, null)))),
                new com.google.gson.reflect.TypeToken<ArrayList<WearDevice>>() { }.getType());

        assertTrue(saved.contains(new WearDevice(null, null, macro, null, null)));
        assertFalse(saved.contains(new WearDevice(null, null, new Macro(), null, null)));
        assertFalse(new AlexaDevice().uuid.equals(new AlexaDevice().uuid));
    }
}
