/*
 * Lists the stored Alexa devices for sharing, with an extra first row that stands for all of them.
 * The result's extras tell the caller which choice was made.
 */
package us.renlavex.tasker.activities.share;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.AlexaDevice;

/**
 * Picks the Alexa devices to share: the first row is all of them (no extra), the others one each
 * (its uuid under "BUNDLE_EXTRA_SINGLE_ALEXA_DEVICE_UUID").
 */
public class ShareAlexaDeviceActivity extends BaseSharePickerActivity {
    public static final String BUNDLE_EXTRA_SINGLE_ALEXA_DEVICE_UUID = "BUNDLE_EXTRA_SINGLE_ALEXA_DEVICE_UUID";

    private List<AlexaDevice> mDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, because the base onCreate calls loadLabels, which
        // reads this list.
        mDevices = DataManager.getInstance().getAlexaDeviceArrayList(true);
        super.onCreate(savedInstanceState);
        setTitle(R.string.share_pick_alexa_device_title);
    }

    @Override
    protected List<String> loadLabels() {
        List<String> labels = new ArrayList<>();
        // This "all" row shifts every device down by one row.
        labels.add(getString(R.string.share_all_alexa_devices, mDevices.size()));
        for (AlexaDevice device : mDevices) {
            labels.add(device.name);
        }
        return labels;
    }

    @Override
    protected void putResult(int position, Intent result) {
        if (position > 0) {
            // The offset maps rows back to devices: row 2 gives mDevices.get(1). Row 0 adds no
            // extra, and the missing extra is what signals "all".
            result.putExtra(BUNDLE_EXTRA_SINGLE_ALEXA_DEVICE_UUID, mDevices.get(position - 1).uuid);
        }
    }
}
