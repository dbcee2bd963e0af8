package us.renlavex.tasker.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.broadlinksdkdemo.BroadlinkAPI;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import us.renlavex.tasker.AppWidget;
import us.renlavex.tasker.R;
import us.renlavex.tasker.dialog.DialogSelectMP1Buttons;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;

/**
 * The plug-in's edit screen, opened by Tasker (EDIT_SETTING) or by the app's own screens: pick a
 * stored device, then one of its codes (stored codes for code-sending devices, on/off/toggle for
 * plugs, the socket dialog for an MP1) and a repeat count. Save returns the Locale bundle with the
 * device and the code as JSON strings, which Tasker hands back to BaseBroadcastReceiver on a fire.
 * Opened by the launcher with EXTRA_APPWIDGET_ID, it configures that home-screen widget instead.
 */
public class EditActivity extends AbstractPluginActivity {
    private static final String TAG = "EditActivity";

    public static final String BUNDLE_EXTRA_STRING_DEVICE_INFO = "BUNDLE_EXTRA_STRING_DEVICE_INFO";
    public static final String BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO = "BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO";
    private static final int REQUEST_PASTE_CODE = 1;
    private static final int REQUEST_EDIT_CODE = 2;

    protected Gson mGson = new Gson();
    protected DeviceInfo selectedDevice;
    protected CodeInfo selectedCodeInfo;

    private ListView mLvDevices;
    private ListView mLvCodes;
    private Button mBtnSelectMP1;
    private TextView mLblSelectedCode;
    private TextView mLblError;
    private EditText mTxtRepeat;

    /** The LAN probe started when the screen opens. */
    private Thread mProbeThread;

    private final ArrayList<DeviceInfo> mDevices = new ArrayList<>();
    private final ArrayList<CodeInfo> mCodes = new ArrayList<>();
    private ArrayAdapter<String> mDeviceAdapter;
    private ArrayAdapter<CodeInfo> mCodeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        mLvDevices = findViewById(R.id.lvDevices);
        mLvCodes = findViewById(R.id.lvCodes);
        mBtnSelectMP1 = findViewById(R.id.btnSelectMP1);
        mLblSelectedCode = findViewById(R.id.lblSelectedCode);
        mLblError = findViewById(R.id.lblError);
        mTxtRepeat = findViewById(R.id.txtRepeat);
        btnCancel = findViewById(R.id.btnCancel);
        btnDone = findViewById(R.id.btnDone);

        mDeviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        mLvDevices.setAdapter(mDeviceAdapter);
        mLvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectDevice(mDevices.get(position), null);
            }
        });

        mCodeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, mCodes);
        mLvCodes.setAdapter(mCodeAdapter);
        mLvCodes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelectedCode(mCodes.get(position));
            }
        });
        mLvCodes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String codeId = mCodes.get(position).id;
                if (DataManager.getInstance().getCodeInfoWithId(codeId) == null) {
                    return false;
                }
                startActivityForResult(new Intent(EditActivity.this, EditCodeInfoActivity.class).putExtra("codeId", codeId), REQUEST_EDIT_CODE);
                return true;
            }
        });
        findViewById(R.id.btnPasteCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(EditActivity.this, PasteCodeActivity.class), REQUEST_PASTE_CODE);
            }
        });

        mBtnSelectMP1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DialogSelectMP1Buttons(EditActivity.this, selectedCodeInfo) {
                    @Override
                    protected void onOK(CodeInfo result) {
                        setSelectedCode(result);
                    }
                }.show();
            }
        });

        readPreselection(getIntent());
        loadDevices();
        refreshDevicesFromLan();
    }

    /**
     * A pasted code, or a code renamed or deleted on its own screen, shows in the reloaded list; the
     * selection becomes its reloaded row (with its repeat count), or none when that row is gone.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_CODE || (requestCode == REQUEST_PASTE_CODE && resultCode == Activity.RESULT_OK)) {
            showCodesFor(selectedDevice);
            if (selectedCodeInfo != null && mLvCodes.getVisibility() == View.VISIBLE) {
                int checked = mLvCodes.getCheckedItemPosition();
                CodeInfo reloaded = checked != ListView.INVALID_POSITION ? mCodes.get(checked) : null;
                if (reloaded != null) {
                    reloaded.repeat = selectedCodeInfo.repeat;
                }
                setSelectedCode(reloaded);
            }
        }
    }

    /**
     * The preselection comes as plain extras from the app's screens, or inside the Locale bundle
     * from Tasker; both hold JSON strings (possibly "null").
     */
    private void readPreselection(Intent intent) {
        String deviceJson = intent.getStringExtra(BUNDLE_EXTRA_STRING_DEVICE_INFO);
        String codeJson = intent.getStringExtra(BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO);
        Bundle localeBundle = intent.getBundleExtra(EXTRA_BUNDLE);
        if (localeBundle != null) {
            if (deviceJson == null) deviceJson = localeBundle.getString(BUNDLE_EXTRA_STRING_DEVICE_INFO);
            if (codeJson == null) codeJson = localeBundle.getString(BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO);
        }
        try {
            if (!TextUtils.isEmpty(deviceJson)) selectedDevice = mGson.fromJson(deviceJson, DeviceInfo.class);
            if (!TextUtils.isEmpty(codeJson)) selectedCodeInfo = mGson.fromJson(codeJson, CodeInfo.class);
        } catch (Exception e) {
            Logger.t(TAG).e("Unreadable preselection: " + e);
        }
        if (selectedCodeInfo != null && selectedCodeInfo.repeat > 0) {
            mTxtRepeat.setText(String.valueOf(selectedCodeInfo.repeat));
        }
    }

    /**
     * Fills the device list from the stored devices and keeps the selection (by MAC).
     */
    private void loadDevices() {
        mDevices.clear();
        ArrayList<DeviceInfo> stored = DataManager.getInstance().getDeviceArrayList();
        if (stored != null) {
            mDevices.addAll(stored);
        }
        ArrayList<String> names = new ArrayList<>();
        int checked = -1;
        for (int i = 0; i < mDevices.size(); i++) {
            DeviceInfo deviceInfo = mDevices.get(i);
            names.add(deviceInfo.name != null ? deviceInfo.name : deviceInfo.mac);
            if (selectedDevice != null && selectedDevice.mac != null && selectedDevice.mac.equalsIgnoreCase(deviceInfo.mac)) {
                checked = i;
            }
        }
        mDeviceAdapter.clear();
        mDeviceAdapter.addAll(names);
        mDeviceAdapter.notifyDataSetChanged();
        if (checked >= 0) {
            mLvDevices.setItemChecked(checked, true);
            selectDevice(mDevices.get(checked), selectedCodeInfo);
        } else {
            mLvDevices.clearChoices();
            showCodesFor(selectedDevice);
            updateSelectedCodeLabel();
        }
    }

    /**
     * A LAN probe off the main thread stores what answers; the list is then reloaded.
     */
    private void refreshDevicesFromLan() {
        mProbeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BroadlinkAPI.getInstance(getApplicationContext()).getProbeList();
                } catch (Exception e) {
                    Logger.t(TAG).e("LAN probe failed: " + e);
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            loadDevices();
                        }
                    }
                });
            }
        }, "EditActivity.probe");
        mProbeThread.start();
    }

    private void selectDevice(DeviceInfo deviceInfo, CodeInfo codeInfo) {
        selectedDevice = deviceInfo;
        selectedCodeInfo = codeInfo;
        showCodesFor(deviceInfo);
        updateSelectedCodeLabel();
    }

    /**
     * The codes a device can take, in the order BroadlinkAPI routes a send: plugs first, then the
     * MP1, then code-sending devices.
     */
    private void showCodesFor(DeviceInfo deviceInfo) {
        mCodes.clear();
        boolean isMP1 = false;
        if (deviceInfo != null) {
            if (deviceInfo.checkOnOffDevice()) {
                mCodes.add(new CodeInfo(1));
                mCodes.add(new CodeInfo(0));
                mCodes.add(new CodeInfo(-1));
            } else if ("MP1".equalsIgnoreCase(deviceInfo.getType())) {
                isMP1 = true;
            } else if (deviceInfo.checkCanSendCodeDevice()) {
                ArrayList<CodeInfo> stored = DataManager.getInstance().getCodeInfoArrayList();
                if (stored != null) {
                    mCodes.addAll(stored);
                }
            }
        }
        mCodeAdapter.notifyDataSetChanged();
        mLvCodes.clearChoices();
        mLvCodes.setVisibility(isMP1 ? View.GONE : View.VISIBLE);
        mBtnSelectMP1.setVisibility(isMP1 ? View.VISIBLE : View.GONE);
        int checked = indexOfCode(selectedCodeInfo);
        if (checked >= 0) {
            mLvCodes.setItemChecked(checked, true);
        }
    }

    private int indexOfCode(CodeInfo codeInfo) {
        if (codeInfo == null) {
            return -1;
        }
        for (int i = 0; i < mCodes.size(); i++) {
            CodeInfo candidate = mCodes.get(i);
            if (codeInfo.id != null && codeInfo.id.equals(candidate.id)) {
                return i;
            }
            if (codeInfo.cleanedCodeString().equals(candidate.cleanedCodeString())) {
                return i;
            }
        }
        return -1;
    }

    private void setSelectedCode(CodeInfo codeInfo) {
        selectedCodeInfo = codeInfo;
        mLblError.setVisibility(View.GONE);
        updateSelectedCodeLabel();
    }

    private void updateSelectedCodeLabel() {
        if (selectedCodeInfo == null) {
            mLblSelectedCode.setText(R.string.plugin_no_code_selected);
        } else {
            mLblSelectedCode.setText(getString(R.string.plugin_label_selected_code, selectedCodeInfo.toString()));
        }
    }

    /**
     * False, with the reason shown, when no device or no code is chosen.
     */
    protected boolean validateSelectedCode(CodeInfo codeInfo) {
        String error = null;
        if (selectedDevice == null) {
            error = getString(R.string.validation_please_select_device);
        } else if (codeInfo == null) {
            error = getString(R.string.validation_please_select_valid_code);
        }
        if (error != null) {
            mLblError.setText(error);
            mLblError.setVisibility(View.VISIBLE);
            showToastErrorMessage(error);
            return false;
        }
        mLblError.setVisibility(View.GONE);
        return true;
    }

    /**
     * The repeat count typed in, at least 1; 1 when the field holds no number.
     */
    protected int getNumberOfRepeatsFromUI() {
        int repeats = 1;
        try {
            repeats = Integer.parseInt(mTxtRepeat.getText().toString().trim());
        } catch (NumberFormatException e) {
            repeats = 1;
        }
        return Math.max(1, repeats);
    }

    @Override
    protected void onMenuItemSaveClicked() {
        if (isCanceled()) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        if (!validateSelectedCode(selectedCodeInfo)) {
            return;
        }
        selectedCodeInfo.repeat = getNumberOfRepeatsFromUI();

        int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            String icon = selectedDevice.checkOnOffDevice() ? "i200_sp_plug" : "i200_rm_tv";
            SettingsManager.getInstance(this).saveWidgetSetting(appWidgetId, selectedCodeInfo.toString(), icon, selectedDevice, selectedCodeInfo);
            new AppWidget().onUpdate(this, AppWidgetManager.getInstance(this), new int[]{appWidgetId});
            setResult(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
            finish();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_EXTRA_STRING_DEVICE_INFO, mGson.toJson(selectedDevice));
        bundle.putString(BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO, mGson.toJson(selectedCodeInfo));

        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_BUNDLE, bundle);
        resultIntent.putExtra(EXTRA_STRING_BLURB, blurb());
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private String blurb() {
        String deviceName = selectedDevice.name != null ? selectedDevice.name : selectedDevice.mac;
        String text = deviceName + ": " + selectedCodeInfo.toString();
        if (selectedCodeInfo.repeat > 1) {
            text += " x" + selectedCodeInfo.repeat;
        }
        int max = getResources().getInteger(com.twofortyfouram.locale.api.R.integer.twofortyfouram_locale_maximum_blurb_length);
        if (text.length() > max) {
            text = text.substring(0, max - 1) + "…";
        }
        return text;
    }
}
