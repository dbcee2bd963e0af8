/*
 * Lets the user add an IR code by pasting it from the clipboard or receiving it from another
 * screen, then saves it under a name and remote, or sends it to a device as a test. Any incoming
 * code, whether pasted, auto-pasted on resume or passed in as JSON, goes through setCodeInput.
 * setCodeInput either shows the code as it is or converts it first, and hides the paste
 * instructions once a code is accepted. The visibility of those instructions is the shared state:
 * it controls whether a resume auto-pastes and whether tapping the code area opens a help page.
 * Saving and testing both read the converted code from the Broadlink text view, never the Pronto
 * one.
 */
package us.renlavex.tasker.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.broadlinksdkdemo.CodeInfo;
import com.google.gson.Gson;
import com.joanzapata.iconify.widget.IconButton;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.CustomClipboardManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.RemoteCode;
import us.renlavex.tasker.utils.AnimationUtils;
import us.renlavex.tasker.utils.CodeFormatUtils;
import us.renlavex.tasker.utils.ToastUtil;

public class PasteCodeActivity extends AbstractPluginActivity {
    public static final String TAG = "PasteCodeActivity";
    public static final String BROSWE_SELECTED_CODE = "BROSWE_SELECTED_CODE";
    private AutoCompleteTextView acRemoteName;
    private EditText edtCodeName;
    private View tvPasteInstructions;
    private LinearLayout grpPronto;
    private TextView tvCodeValuePronto;
    private LinearLayout grpBroadlink;
    private TextView tvCodeValueBroadlink;

    private IconButton ibClipboard;
    private IconButton ibTest;

    /**
     * Distinct, non-null remote names from the stored code infos, in the order they were first
     * seen; the remote-name field's autocomplete adapter is backed by this list.
     */
    private ArrayList<String> remoteNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must be bound and listeners set before the intent is read, because
        // setCodeInput writes into those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_code);
        initUI();
        initEvent();
        //check if we have any data to be merged
        Intent i = getIntent();
        if (i != null) {
            boolean hasBrosweData = i.hasExtra(BROSWE_SELECTED_CODE);
            if (hasBrosweData) {
                String json = i.getStringExtra(BROSWE_SELECTED_CODE);
                if (json != null && !json.isEmpty()) {
                    RemoteCode remoteCode;
                    try {
                        // Any exception thrown while parsing or filling the form is swallowed, so
                        // a bad extra leaves the form as built (or with only the name set). A code
                        // accepted here hides the instructions, so the onResume that follows does
                        // not overwrite it with the clipboard.
                        remoteCode = new Gson().fromJson(json, RemoteCode.class);
                        if (remoteCode != null) {
                            edtCodeName.setText(remoteCode.title);
                            setCodeInput(remoteCode.command, true);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so a code copied in
        // another app appears without tapping the paste button.
        autoPasteIfValid();
    }

    public void initUI() {
        acRemoteName = findViewById(R.id.ac_remote_name);
        edtCodeName = findViewById(R.id.edtCodeNameValue);
        tvPasteInstructions = findViewById(R.id.txtPasteInstructions);
        grpPronto = findViewById(R.id.grpPronto);
        tvCodeValuePronto = findViewById(R.id.txtCodeValuePronto);
        grpBroadlink = findViewById(R.id.grpBroadlink);
        tvCodeValueBroadlink = findViewById(R.id.txtCodeValue);
        ibClipboard = findViewById(R.id.btnPasteFromClipBoard);
        ibTest = findViewById(R.id.btnTestCode);
    }

    public void initEvent() {
        //set up code remote list
        remoteNames = new ArrayList<>();
        ArrayList<CodeInfo> codeInfos = DataManager.getInstance().getCodeInfoArrayList();
        for (CodeInfo codeInfo : codeInfos) {
            // contains() scans the list for each entry, so a remote name shared by many codes is
            // added only once.
            if ((codeInfo.remoteName != null)
                    && !remoteNames.contains(codeInfo.remoteName)) {
                remoteNames.add(codeInfo.remoteName);
            }
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, remoteNames);
        acRemoteName.setAdapter(adapter);

        View grpCode = findViewById(R.id.grpCode);
        grpCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGrpCodeClicked();
            }
        });
        //paste the code value from the clipboard on demand
        ibClipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnPasteClicked(true);
            }
        });
        ibTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnTestClicked();
            }
        });
    }

    private void onGrpCodeClicked() {
        boolean showingInstruction = tvPasteInstructions.getVisibility() == View.VISIBLE;
        // Only while no code has been accepted does a tap open a help web page in the browser;
        // after that the tap does nothing.
        if (showingInstruction) {
            String url = "http://files.remotecentral.com/library/3-1/index.html";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    @Override
    protected void onMenuItemSaveClicked() {
        // A canceled edit returns without saving, setting a result or finishing.
        if (isCanceled()) {
            return;
        }
        if (validateEverything()) {
            // Values are trimmed before saving, so trailing spaces in the name or remote do not
            // create separate entries.
            String hexInput = tvCodeValueBroadlink.getText().toString().trim();
            String name = edtCodeName.getText().toString().trim();
            String remoteName = acRemoteName.getText().toString().trim();
            CodeInfo codeInfo = new CodeInfo(name, hexInput, null, remoteName);
            DataManager.getInstance().addOrUpdateCodeInfo(codeInfo);

            //show toast message
            String msg = "Code Info '" + codeInfo.prettyName() + "' added";
            ToastUtil.showToastMessageWithSuperToast(this, msg);

            //return to plugin screen with an OK result
            Intent returnIntent = new Intent();
            // When this activity is embedded in a parent activity, the result goes to the parent,
            // because that is the activity its caller sees.
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, returnIntent);
            } else {
                getParent().setResult(Activity.RESULT_OK, returnIntent);
            }

            //clear copied content if any
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", "");
            clipboard.setPrimaryClip(clip);

            finish();
        }
    }

    private boolean validateEverything() {
        boolean validationSuccess = false;
        String codename = edtCodeName.getText().toString();
        String codeValue = tvCodeValueBroadlink.getText().toString();
        // Checks run in order and stop at the first failure, so the user sees one shake and one
        // toast at a time. The name is checked first, then the code prefix.
        if (codename.isEmpty()) {
            AnimationUtils.shakeAnimationView(this, edtCodeName, 456);
            ToastUtil.showErrorMessageWithSuperToast(this, getResources().getString(R.string.validation_please_enter_name), TAG);
        } else if (!codeValue.startsWith("2600") && !codeValue.startsWith("0000")) {
            AnimationUtils.shakeAnimationView(this, tvCodeValueBroadlink, 456);
            ToastUtil.showErrorMessageWithSuperToast(this, getResources().getString(R.string.validation_please_enter_valid_code), TAG);
        } else {
            String hexInput = tvCodeValueBroadlink.getText().toString().trim();
            validateCodeInput(hexInput);
            validationSuccess = true;
        }
        return validationSuccess;
    }

    private boolean validateCodeInput(String codeInput) {
        boolean validCode = true;
        // Returns true only when the code starts with "2600" or "0000". Otherwise it gives the
        // same shake-and-toast feedback as the save check, so the test button and the save path
        // report errors the same way.
        boolean validationCheck = codeInput.startsWith("2600") || codeInput.startsWith("0000");
        if (!validationCheck) {
            AnimationUtils.shakeAnimationView(this, tvCodeValueBroadlink, 456);
            ToastUtil.showErrorMessageWithSuperToast(this, getResources().getString(R.string.validation_please_enter_valid_code), TAG);
            validCode = false;
        }
        return validCode;
    }

    private void autoPasteIfValid() {
        // The instructions stay visible until a code is accepted, so the clipboard never replaces
        // a code already on screen.
        boolean showingInstruction = tvPasteInstructions.getVisibility() == View.VISIBLE;
        if (showingInstruction) {
            // Passing false keeps a resume quiet when the clipboard holds unrelated text.
            onBtnPasteClicked(false);
        }
    }

    private void onBtnPasteClicked(boolean showErrors) {
        CustomClipboardManager clipboardManager = new CustomClipboardManager();
        String str = clipboardManager.readFromClipboard(PasteCodeActivity.this);
        // The button passes true so a rejected paste shows an error toast, while the automatic
        // paste passes false.
        setCodeInput(str, showErrors);
    }

    private void setCodeInput(String codeInput, boolean triggerError) {
        // Example: "26001a00..." fills only the Broadlink view and hides the Pronto group.
        if (codeInput.startsWith("26")) {
            //a valid broadlink code
            tvPasteInstructions.setVisibility(View.GONE);
            grpPronto.setVisibility(View.GONE);
            grpBroadlink.setVisibility(View.VISIBLE);
            tvCodeValueBroadlink.setText(codeInput);
        } else if (codeInput.startsWith("0000")) {
            //the converted value for code Info
            String formattedResult = CodeFormatUtils.convertCodePronto2Broadlink(codeInput);
            // A conversion result shorter than 10 characters is treated as failed.
            if (formattedResult != null && formattedResult.length() >= 10) {
                // Both groups are shown so the user sees the pasted Pronto text and its Broadlink
                // conversion side by side.
                tvPasteInstructions.setVisibility(View.GONE);
                grpBroadlink.setVisibility(View.VISIBLE);
                grpPronto.setVisibility(View.VISIBLE);
                tvCodeValuePronto.setText(codeInput);
                tvCodeValueBroadlink.setText(formattedResult);
            } else {
                // A failed conversion leaves every view as it was, so a code shown earlier
                // survives a bad paste.
                String errMsg = getString(R.string.invalid_input_code);
                if (triggerError) {
                    ToastUtil.showErrorMessageWithSuperToast(this, errMsg, TAG);
                }
            }
        } else if (triggerError) {
            // Input matching neither prefix leaves the form empty; the paste button says why.
            ToastUtil.showErrorMessageWithSuperToast(this, getString(R.string.invalid_input_code), TAG);
        }
    }

    private void onBtnTestClicked() {
        String codeString = tvCodeValueBroadlink.getText().toString().trim();
        // The trimmed code must pass the same prefix check as a save, but the name is optional
        // here.
        boolean inputCodeValid = validateCodeInput(codeString);
        if (inputCodeValid) {
            String testName = edtCodeName.getText().toString();
            // An empty name falls back to a string resource so the test still has a label.
            if (testName.isEmpty()) {
                testName = getString(R.string.test_code_name);
            }
            CodeInfo testCodeInfo = new CodeInfo();
            testCodeInfo.name = testName;
            testCodeInfo.code = codeString;
            // Only the name and code are set on this throwaway CodeInfo. It is never stored, and
            // device selection and sending are left to the inherited prompt.
            promptSelectDeviceForTestCode(testCodeInfo);
        }
    }
}
