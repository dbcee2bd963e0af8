package us.renlavex.tasker.activities;

import android.app.Activity;
import android.content.Intent;

/**
 * Returns the selected device and code as JSON to the calling plugin, or a cancelled result.
 */
public class SelectAlexaCommandActivity extends EditActivity {
    @Override
    protected void onMenuItemSaveClicked() {
        
        // A cancelled edit returns RESULT_CANCELED and skips validation.
        if (isCanceled()) {
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        } else {
        // if validation is successful then return intent for bundle
            boolean validationSuccess = validateSelectedCode(selectedCodeInfo);
        if (validationSuccess) {
            //add number of repeats to code
            selectedCodeInfo.repeat = getNumberOfRepeatsFromUI();

            //pass data back to plugin through intent
            Intent returnIntent = new Intent();
            returnIntent.putExtra("deviceInfo", mGson.toJson(selectedDevice));
            returnIntent.putExtra("codeInfo", mGson.toJson(selectedCodeInfo));
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
        }
    }

}
