/*
 * Lets the user pick one stored Alexa device from the inherited device list, then returns that
 * device's uuid to the caller and closes.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import us.renlavex.tasker.R;
import us.renlavex.tasker.models.AlexaDevice;

/**
 * Picks one stored Alexa device and returns its uuid as BUNDLE_EXTRA_STRING_ALEXA_UUID.
 */
public class SelectAlexaDeviceActivity extends AlexaDeviceListActivity {

    public static final String BUNDLE_EXTRA_STRING_ALEXA_UUID = "BUNDLE_EXTRA_STRING_ALEXA_UUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.txt_alexa_select_device);
        // Hides the add button because this screen only chooses among devices that already exist.
        mBtnAdd.setVisibility(View.GONE);
        // Marks the result as cancelled up front, so leaving without a tap returns RESULT_CANCELED
        // with no data; a tap replaces this result.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onAlexaDeviceClicked(AlexaDevice alexaDevice) {
        Intent result = new Intent();
        result.putExtra(BUNDLE_EXTRA_STRING_ALEXA_UUID, alexaDevice.uuid);
        // Only a tapped device produces RESULT_OK.
        setResult(RESULT_OK, result);
        finish();
    }
}
