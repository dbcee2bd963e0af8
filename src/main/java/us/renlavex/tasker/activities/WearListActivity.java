/*
 * Keeps a list of WearDevice entries, each wrapping one command (a device with its code info, a
 * macro, an Alexa device or a Tasker task), and stores it in the cache under WEAR_DEVICE_LIST_KEY.
 * The list is loaded once at creation and shown in a RecyclerView that supports drag reordering.
 * Adding or clicking an item opens a command-type dialog that starts a selection activity for
 * result. onActivityResult then either appends a new entry or replaces the command of the clicked
 * entry, depending on the isEditWearDevice and editPosition fields set by the click. After a
 * handled result or rename, saveWearDeviceList writes the cache and starts a push to the watch,
 * and updateUI refreshes the list.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.iconify.widget.IconTextView;
import com.tubb.smrv.SwipeMenuRecyclerView;

import java.lang.reflect.Type;
import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.apdaters.WearDeviceListAdapter;
import us.renlavex.tasker.dialog.DialogSelectCommandType;
import us.renlavex.tasker.helper.SimpleItemTouchHelperCallback;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.CustomLinearLayoutManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.WearDevice;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.service.WearListenerService;
import us.renlavex.tasker.utils.ToastUtil;

/**
 * Implements the adapter's drag and click callbacks so the adapter can report gestures back to
 * this activity.
 */
public class WearListActivity extends BaseActivity implements WearDeviceListAdapter.OnDragStartListener, WearDeviceListAdapter.RecyclerViewItemListener {
    public final static String TAG = "WearListActivity";
    /**
     * Request codes let onActivityResult tell which selection screen answered.
     * REQUEST_CODE_COMMAND has no branch of its own; its result is recognised only by the
     * deviceInfo and codeInfo extras, which are checked last.
     */
    public static final int REQUEST_CODE_COMMAND = 31451;
    public static final int REQUEST_MACRO_COMMAND = 31452;
    public static final int REQUEST_TASKER_TASK_COMMAND = 31453;
    public static final int REQUEST_ALEXA_COMMAND = 31454;
    /**
     * Cache key for the stored list; read in initData and onItemClicked, written by
     * saveWearDeviceList.
     */
    public static final String WEAR_DEVICE_LIST_KEY = "WEAR_DEVICE_LIST_KEY";
    private Gson mGson;
    /**
     * Set by an item click and cleared by the add button; when set, the device-control choice
     * passes its device and code info as JSON extras to the next screen.
     */
    private WearDevice mSelectedWearDevice;
    private WearDeviceListAdapter mAdapter;
    private SwipeMenuRecyclerView recyclerView;
    /**
     * In-memory list handed to the adapter; results and renames change it in place and then call
     * updateUI.
     */
    private ArrayList<WearDevice> mModels;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Edit mode flag, set by onItemClicked and consumed by the next onActivityResult whatever its
     * result code.
     */
    private boolean isEditWearDevice = false;
    /**
     * Index into mModels of the item being edited, set together with isEditWearDevice; a negative
     * value makes onActivityResult skip the edit.
     */
    private int editPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wear_device_list);
        mGson = new Gson();
        // Must run before initData, because reloadRecyclerView uses the recyclerView field that
        // initialiseUI looks up.
        initialiseUI();
        initData();
    }

    protected void initialiseUI() {
        TextView tvInstruction = findViewById(R.id.lblInstruction);
        IconTextView itvAddButton = findViewById(R.id.btn_add_macro);
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setPadding(0, 0, 0, 0);
        itvAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnAddDevice();
            }
        });

        tvInstruction.setText(getString(R.string.wear_list_instruction));
        itvAddButton.setText(getString(R.string.add_device_font_awesome));
    }

    public void initData() {
        // The TypeToken carries the generic element type so the cache can rebuild an ArrayList of
        // WearDevice instead of a raw list.
        Type listType = new TypeToken<ArrayList<WearDevice>>() {
        }.getType();
        mModels = CacheManager.getListCacheData(WEAR_DEVICE_LIST_KEY, listType);
        // Nothing stored yet gives null, so start with an empty list that later additions can
        // append to.
        if (mModels == null)
            mModels = new ArrayList<>();

        reloadRecyclerView();
    }

    public void onBtnAddDevice() {
        // an added command starts empty, not from the last edited item.
        mSelectedWearDevice = null;
        showCommandTypePicker();
    }

    public void reloadRecyclerView() {
        if (mModels != null) {
            mAdapter = new WearDeviceListAdapter(this, mModels, this, recyclerView);
            recyclerView.setAdapter(mAdapter);
            mAdapter.setOnRecyclerViewItemListener(this);
            CustomLinearLayoutManager myLayoutManager = new CustomLinearLayoutManager(this);

            myLayoutManager.setAutoMeasureEnabled(true);
            recyclerView.setLayoutManager(myLayoutManager);
            recyclerView.setHasFixedSize(true);

            recyclerView.setNestedScrollingEnabled(true);
            // The callback wraps the adapter so drag gestures reach it; onDragStarted starts drags
            // through this same helper.
            ItemTouchHelper.Callback callback =
                    new SimpleItemTouchHelperCallback(mAdapter);
            mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }

    @Override

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // The flag is copied and cleared first so that any result, including a cancel, ends edit
        // mode; the next result then adds an entry unless an item is clicked again.
        boolean wasEditWearDevice = isEditWearDevice;
        isEditWearDevice = false;
        if (resultCode == BaseActivity.RESULT_OK) {
            // An activity that is closing, or a result without extras, is ignored.
            if (isFinishing() || data == null)
                return;
            if (wasEditWearDevice == true) {
                WearDevice editWearDevice = null;
                // editPosition indexes mModels, while onItemClicked checked it against the cached
                // list, so both lists must hold the same items in the same order.
                if (editPosition >= 0) {
                    editWearDevice = mModels.get(editPosition);
                }
                if (editWearDevice == null) {
                    return;
                }
                // Each typed branch returns only when its UUID extra is present; otherwise control
                // falls through to the later checks and finally to the device and code extras.
                if (requestCode == REQUEST_MACRO_COMMAND) {
                    String macroUUID = data.getStringExtra(SelectMacroActivity.BUNDLE_EXTRA_STRING_MACRO_UUID);
                    if (macroUUID != null) {
                        // The UUID is looked up in DataManager and the result is passed to
                        // updateMacro without a null check here.
                        Macro macro = DataManager.getInstance().getMacroByUUID(macroUUID);
                        editWearDevice.updateMacro(macro);
                        saveWearDeviceList();
                        updateUI();
                        return;
                    }
                }
                if (requestCode == REQUEST_TASKER_TASK_COMMAND) {
                    String taskerTaskUUID = data.getStringExtra(SelectTaskerTaskActivity.BUNDLE_EXTRA_STRING_TASKER_TASK_UUID);
                    if (taskerTaskUUID != null) {
                        TaskerTask taskerTask = DataManager.getInstance().getTaskerTaskByUUID(taskerTaskUUID);
                        editWearDevice.updateTaskerTask(taskerTask);
                        saveWearDeviceList();
                        updateUI();
                        return;
                    }
                }
                if (requestCode == REQUEST_ALEXA_COMMAND) {
                    String alexaUUID = data.getStringExtra(SelectAlexaDeviceActivity.BUNDLE_EXTRA_STRING_ALEXA_UUID);
                    if (alexaUUID != null) {
                        AlexaDevice alexaDevice = DataManager.getInstance().getAlexaDeviceByUUID(alexaUUID);
                        editWearDevice.updateAlexa(alexaDevice);
                        saveWearDeviceList();
                        updateUI();
                        return;
                    }
                }
                // Reached for REQUEST_CODE_COMMAND results, or when a typed branch found no UUID
                // extra.
                String deviceInfoJson = data.getStringExtra("deviceInfo");
                String codeInfoJson = data.getStringExtra("codeInfo");
                if (deviceInfoJson != null && codeInfoJson != null) {
                    DeviceInfo deviceInfo = null;
                    CodeInfo codeInfo = null;
                    try {
                        deviceInfo = mGson.fromJson(deviceInfoJson, DeviceInfo.class);
                        codeInfo = mGson.fromJson(codeInfoJson, CodeInfo.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A failed parse leaves the entry unchanged and skips saving.
                    if (deviceInfo == null || codeInfo == null)
                        return;
                    editWearDevice.updateDeviceAndCodeInfo(deviceInfo, codeInfo);
                    saveWearDeviceList();
                    updateUI();
                }
                // Clears the edit index after a device and code edit, or when no extras matched.
                editPosition = -1;
                return;
            } else {
                if (requestCode == REQUEST_MACRO_COMMAND) {
                    String macroUUID = data.getStringExtra(SelectMacroActivity.BUNDLE_EXTRA_STRING_MACRO_UUID);
                    if (macroUUID != null) {
                        WearDevice model = handleMacroResult(macroUUID);
                        if (model != null) {
                            // Duplicate check for macro entries only; it relies on
                            // WearDevice.equals. For example, picking a macro that is already
                            // listed shows an error toast and adds nothing.
                            if (mModels.contains(model)) {
                                ToastUtil.showErrorMessageWithSuperToast(this, "Command already had in List", TAG);
                                return;
                            }
                            mModels.add(model);
                        }
                        // The list is saved and pushed even when the macro UUID was not found and
                        // nothing was added.
                        saveWearDeviceList();
                        updateUI();
                        return;
                    }
                }
                if (requestCode == REQUEST_TASKER_TASK_COMMAND) {
                    String taskerTaskUUID = data.getStringExtra(SelectTaskerTaskActivity.BUNDLE_EXTRA_STRING_TASKER_TASK_UUID);
                    if (taskerTaskUUID != null) {
                        WearDevice model = handleTaskerTaskResult(taskerTaskUUID);
                        if (model != null) {
                            mModels.add(model);
                        }
                        saveWearDeviceList();
                        updateUI();
                        return;
                    }
                }
                if (requestCode == REQUEST_ALEXA_COMMAND) {
                    String alexaUUID = data.getStringExtra(SelectAlexaDeviceActivity.BUNDLE_EXTRA_STRING_ALEXA_UUID);
                    if (alexaUUID != null) {
                        WearDevice model = handleAlexaResult(alexaUUID);
                        if (model != null) {
                            mModels.add(model);
                        }
                        saveWearDeviceList();
                        updateUI();
                        return;
                    }
                }
                // New device entry, built only when both JSON extras are present; a parse failure
                // adds nothing but the list is still saved.
                String deviceInfoJson = data.getStringExtra("deviceInfo");
                String codeInfoJson = data.getStringExtra("codeInfo");
                if (deviceInfoJson != null && codeInfoJson != null) {
                    WearDevice model = handleSingleDeviceResult(deviceInfoJson, codeInfoJson);
                    if (model != null) {
                        mModels.add(model);
                    }
                    saveWearDeviceList();
                    updateUI();
                }

            }

        }
    }

    public void saveWearDeviceList() {
        CacheManager.saveListCacheData(WEAR_DEVICE_LIST_KEY, mModels);
        sendModelToWear();
    }

    public void updateUI() {
        // Full refresh, since results may change or append an item at any position.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * This starts an asynchronous push through WearListenerService; saveWearDeviceList calls it.
     */
    public static void sendModelToWear() {
        new WearListenerService.SendModelTask().execute();
    }


    private WearDevice handleMacroResult(String macroUUID) {
        Macro macro = DataManager.getInstance().getMacroByUUID(macroUUID);
        if (macro == null) {
            return null;
        }
        // Constructor order, as used across these helpers, is deviceInfo, codeInfo, macro,
        // alexaDevice, taskerTask; exactly one slot is filled per entry.
        return new WearDevice(null, null, macro, null, null);
    }

    private WearDevice handleTaskerTaskResult(String taskerTaskUUID) {
        TaskerTask taskerTask = DataManager.getInstance().getTaskerTaskByUUID(taskerTaskUUID);
        if (taskerTask == null) {
            return null;
        }
        return new WearDevice(null, null, null, null, taskerTask);
    }

    private WearDevice handleAlexaResult(String alexaUUID) {

        AlexaDevice alexaDevice = DataManager.getInstance().getAlexaDeviceByUUID(alexaUUID);
        if (alexaDevice == null) {
            return null;
        }
        return new WearDevice(null, null, null, alexaDevice, null);
    }

    private WearDevice handleSingleDeviceResult(String deviceInfoJson, String codeInfoJson) {
        DeviceInfo deviceInfo = null;
        CodeInfo codeInfo = null;
        try {
            // Any parse exception is printed and leaves one or both values null, which the check
            // below turns into a null return.
            deviceInfo = mGson.fromJson(deviceInfoJson, DeviceInfo.class);
            codeInfo = mGson.fromJson(codeInfoJson, CodeInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (deviceInfo == null || codeInfo == null)
            return null;
        return new WearDevice(deviceInfo, codeInfo, null, null, null);

    }

    private void showCommandTypePicker() {
        // An anonymous subclass binds each dialog choice to a selection screen and request code,
        // so the result arrives in onActivityResult.
        DialogSelectCommandType dialog = new DialogSelectCommandType(this, true) {
            @Override
            public void onDeviceControlClick() {
                Intent intent = new Intent(WearListActivity.this, SelectAlexaCommandActivity.class);
                // When editing, the current device and code info are sent as JSON so the next
                // screen can start from them; when adding, no extras are sent.
                if (mSelectedWearDevice != null) {
                    intent.putExtra(EditActivity.BUNDLE_EXTRA_STRING_DEVICE_INFO, mGson.toJson(mSelectedWearDevice.deviceInfo));
                    intent.putExtra(EditActivity.BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO, mGson.toJson(mSelectedWearDevice.codeInfo));
                }
                // Its result is handled by the deviceInfo and codeInfo branch of onActivityResult.
                startActivityForResult(intent, REQUEST_CODE_COMMAND);
            }

            @Override

            public void onMacroClick() {
                Intent intent = new Intent(WearListActivity.this, SelectMacroActivity.class);
                startActivityForResult(intent, REQUEST_MACRO_COMMAND);
            }

            @Override

            public void onTaskerTaskClick() {
                Intent intent = new Intent(WearListActivity.this, SelectTaskerTaskActivity.class);
                startActivityForResult(intent, REQUEST_TASKER_TASK_COMMAND);

            }


            @Override

            public void onAlexaDeviceClick() {

                Intent intent = new Intent(WearListActivity.this, SelectAlexaDeviceActivity.class);
                startActivityForResult(intent, REQUEST_ALEXA_COMMAND);
            }

            // The HTTP request choice starts nothing, so picking it leaves the list unchanged.
            @Override

            public void onHttpRequestClick() {
            }
        };
        dialog.show();
    }

    @Override
    public void onDragStarted(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter when a drag handle is touched; it hands the view holder to the
        // touch helper attached in reloadRecyclerView.
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onItemClicked(int position) {
        // The cached list, not mModels, is read here; the selected entry is a separate object
        // rebuilt from the cache.
        Type listType = new TypeToken<ArrayList<WearDevice>>() {
        }.getType();
        ArrayList<WearDevice> models = CacheManager.getListCacheData(WEAR_DEVICE_LIST_KEY, listType);
        // Guards an empty cache and out-of-range positions; for example, position 3 with two
        // cached items returns without opening the picker.
        if (models == null || models.isEmpty() || position < 0 || position >= models.size())
            return;
        mSelectedWearDevice = models.get(position);
        if (mSelectedWearDevice == null)
            return;
        WearDevice model = models.get(position);
        if (model != null) {
            // The next picker result replaces the command of this item instead of adding a new one
            mSelectedWearDevice = model;
            // Edit mode and index are set before the picker opens so the result handler can find
            // the entry to replace.
            isEditWearDevice = true;
            editPosition = position;
            showCommandTypePicker();
        }
    }

    @Override
    public void onItemLongCliked(int position) {
        // Long click renames the entry instead of changing its command.
        promptChangeName(position);
    }

    protected void promptChangeName(final int position) {
        // Opening a dialog on an activity that is closing is skipped.
        if (isFinishing())
            return;

        final WearDevice model = mModels.get(position);
        String name = model.name;
        // A missing or blank name is shown as the empty-string resource so the input field always
        // has a prefill value.
        if (name == null || name.trim().length() <= 0) {
            name = getString(R.string.empty_string);
        }

        MaterialDialog.Builder nameDialog = new MaterialDialog.Builder(this);
        // The input is not allowed to be empty, and the entered text is trimmed before it is
        // stored.
        nameDialog.title(R.string.wear_command_name)
                .content(getString(R.string.txt_wear_command_name_details))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getString(R.string.txt_macro_name_hint), name, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // Only non-empty input renames, saves and pushes the list; otherwise the
                        // dialog just closes and the old name stays.
                        if (input != null && input.length() > 0) {
                            model.name = input.toString().trim();
                            saveWearDeviceList();
                            updateUI();
                            dialog.dismiss();
                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel);
        nameDialog.show();
    }
}
