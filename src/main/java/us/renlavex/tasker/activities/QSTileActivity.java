/*
 * Edits one cached quick settings tile: its title, its icon, and the command it runs for ON and
 * for OFF. onCreate finds the views, wires the click handlers and then loads the tile list,
 * picking the entry whose uuid came in the intent. Pickers are started with
 * startActivityForResult, and onActivityResult sorts each result by the extras it carries and then
 * by request code, writing command fields into the tile at once. The title and icon are held in
 * mSelectedTitle and mSelectedIconResName and are written into the tile only on save. After
 * validateEverything passes, save puts the tile back at its position in the list and writes the
 * whole list to the cache.
 */
package us.renlavex.tasker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.filepicker.Filepicker;
import io.filepicker.models.FPFile;
import io.filepicker.utils.BitmapUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.renlavex.tasker.R;
import us.renlavex.tasker.dialog.DialogSelectCloudResource;
import us.renlavex.tasker.dialog.DialogSelectCommandType;
import us.renlavex.tasker.dialog.DialogSelectWidgetIconResource;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.QSTile;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.service.MacroService;
import us.renlavex.tasker.utils.AnimationUtils;
import us.renlavex.tasker.utils.ViewUtils;

/**
 * Lint reports any caller that can reach this class below API 24 (Android N).
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class QSTileActivity extends AbstractPluginActivity {

    /**
     * Taken by reference from mQSTileArray, so command fields set by the result handlers change
     * that list entry directly. It stays null when there is no tile id or no uuid matches.
     */
    private QSTile mQSTile;

    /**
     * Turns DeviceInfo and CodeInfo into JSON for the device picker intent and parses the JSON
     * strings it sends back.
     */
    private Gson mGson;

    /**
     * Title typed in the dialog (or taken from the picked device); it only replaces mQSTile.name
     * on save, and validation checks it.
     */
    private String mSelectedTitle;
    // recently chosen widget icon resource name.
    protected String mSelectedIconResName = "i200_spmini_cc_light_on";

    /**
     * The whole cached tile list, read in receiveData and written back as one list on save under
     * the same key.
     */
    private ArrayList<QSTile> mQSTileArray;

    private TextView btnChangeTitle;
    private TextView tvQSName;

    /**
     * Show the ON and OFF command descriptions, and are the views that shake when validation finds
     * a missing command.
     */
    private TextView txtOnCommandValue;
    private TextView txtOffCommandValue;

    /**
     * updateUI shows each test button only when its side has a command.
     */
    private Button btnTestOnCommand;
    private Button btnTestOffCommand;

    /**
     * Shows the current icon, and tapping it opens the icon source dialog.
     */
    private ImageView ivWidgetIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before initUI, because findViewById returns null until then
        // and initEvent would then fail on the null views.
        setContentView(R.layout.activity_qs_tile);

        mGson = new Gson();

        initUI();
        initEvent();

        // Runs last because updateUI writes into the views that initUI found.
        receiveData();
    }

    /**
     * The cached list is loaded before the id is read. With a null or empty id, the list is held
     * but mQSTile stays null and the screen keeps its layout defaults.
     */
    public void receiveData() {
        Intent i = getIntent();

        if (i == null) return;

        // The anonymous TypeToken subclass keeps the generic ArrayList<QSTile> type at runtime,
        // which erasure would otherwise lose.
        mQSTileArray = CacheManager.getListCacheData(QSTileListActivity.QS_TILE_LIST_KEY, new TypeToken<ArrayList<QSTile>>() {
        }.getType());

        String qsTileID = i.getStringExtra(QSTileListActivity.QS_TILE_ITEM_KEY);

        if (qsTileID != null && !qsTileID.isEmpty()) {

            // If no uuid matches (the tile was deleted), mQSTile stays null and the screen shows
            // no tile data, as with no id.
            for (QSTile qsTile : mQSTileArray) {
                if (qsTile.uuid.equals(qsTileID)) {
                    mQSTile = qsTile;
                    break;
                }
            }
            if (mQSTile == null) return;

            // Starting from the stored name pre-fills the title dialog, and save writes the same
            // name back if the user never edits it.
            mSelectedTitle = mQSTile.name;
            // start from the stored icon; a newly picked one replaces it until save.
            if (mQSTile.iconId != null && !mQSTile.iconId.isEmpty()) {
                mSelectedIconResName = mQSTile.iconId;
            }

            // update UI
            updateUI();
        }
    }

    /**
     * Only looks up views. initEvent depends on every field set here being non-null.
     */
    public void initUI() {
        btnChangeTitle = findViewById(R.id.btnChangeTitle);
        tvQSName = findViewById(R.id.tv_qs_tile_title);

        txtOnCommandValue = findViewById(R.id.txtSelectOnCommandValue);
        txtOffCommandValue = findViewById(R.id.txtSelectOffCommandValue);

        btnTestOnCommand = findViewById(R.id.btnTestOnCommand);
        btnTestOffCommand = findViewById(R.id.btnTestOffCommand);

        ivWidgetIcon = findViewById(R.id.iv_qs_tile_icon);
    }

    /**
     * Each listener forwards to its own handler. The two command rows are looked up here and not
     * stored, because only their listeners need them.
     */
    public void initEvent() {
        btnChangeTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChangeQSTitleClicked();
            }
        });

        // Tapping anywhere on the row, not just its text, opens the command type picker for that
        // side.
        View grpOnCommandRow = findViewById(R.id.grpOnCommandRow);
        grpOnCommandRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGrpCommandOnRowClicked(view);
            }
        });

        View grpOffCommandRow = findViewById(R.id.grpOffCommandRow);
        grpOffCommandRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGrpCommandOffRowClicked(view);
            }
        });

        btnTestOnCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnTestOnCommandClicked(view);
            }
        });

        btnTestOffCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnTestOffCommandClicked(view);
            }
        });


        ivWidgetIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogChooseIcon();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result, a missing intent or a finishing activity changes nothing, so backing
        // out of a picker leaves the tile as it was.
        if (resultCode == Activity.RESULT_OK && !isFinishing() && data != null) {
            // A result is first sorted by the extra it carries (macro uuid, then task uuid, then
            // request code for images). Only after that is the request code used to tell ON from
            // OFF.
            String macroUUID = data.getStringExtra(SelectMacroActivity.BUNDLE_EXTRA_STRING_MACRO_UUID);

            if (macroUUID != null) {
                // Any code other than the ON code counts as OFF. For example, a macro picked under
                // REQUEST_CODE_OFF_MACRO_COMMAND compares unequal here, so isOn is false and
                // offMacroUUID is set.
                boolean isOn = requestCode == AlexaDeviceActivity.REQUEST_CODE_ON_MACRO_COMMAND;
                handleMacroResult(macroUUID, isOn);
            } else {
                String taskerTaskUUID = data.getStringExtra(SelectTaskerTaskActivity.BUNDLE_EXTRA_STRING_TASKER_TASK_UUID);
                if (taskerTaskUUID != null) {
                    boolean isOn = requestCode == AlexaDeviceActivity.REQUEST_CODE_ON_TASKER_TASK_COMMAND;
                    handleTaskerTaskResult(taskerTaskUUID, isOn);
                } else {
                    // image picked from a cloud storage provider.
                    if (requestCode == 601) {
                        if (data.hasExtra(Filepicker.FPFILES_EXTRA)) {
                            showLoadingDialog();

                            ArrayList<FPFile> files = data.getParcelableArrayListExtra(Filepicker.FPFILES_EXTRA);
                            // Only the first returned file is used.
                            FPFile file = files.get(0);
                            // 48dp is the size limit for the downloaded icon; it is loaded and
                            // saved like a local image, which also dismisses the loading dialog.
                            handleSelectedImageUri(null, file != null ? file.getUrl() : null);
                        }
                    } else {
                        // The device picker sends device and code back as JSON strings, and both
                        // must be present before anything changes.
                        String deviceInfoData = data.getStringExtra("deviceInfo");
                        String codeInfoData = data.getStringExtra("codeInfo");

                        if (deviceInfoData != null && codeInfoData != null) {
                            boolean isOn = requestCode == AlexaDeviceActivity.REQUEST_CODE_ON_COMMAND;
                            handleSingleDeviceResult(deviceInfoData, codeInfoData, isOn);
                        }


                        // 7318 is the code used by onLocalFileClick, and the content picker puts
                        // the chosen image's uri in data.getData().
                        if (requestCode == 7318) {
                            showLoadingDialog();

                            try {
                                Uri selectedImageUri = data.getData();

                                handleSelectedImageUri(selectedImageUri, null);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (requestCode == 22921) {
                            if (data.hasExtra("extract-widget-icon-name")) {
                                mSelectedIconResName = data.getStringExtra("extract-widget-icon-name");
                            }

                            // update UI.
                            boolean hasSet = performUpdateWidgetIcon();
                            // When the name matches neither a mipmap field nor a decodable file,
                            // the built-in default is chosen instead.
                            if (!hasSet) {
                                autoSelectDefaultIcon();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Decoding (from the uri, else downloading from the cloud url) and saving the image run on a
     * worker thread, and the view is updated back on the UI thread. With neither it dismisses the
     * loading dialog shown by the caller and returns.
     */
    private void handleSelectedImageUri(final Uri imageUri, final String imageUrl) {

        if (imageUri == null && imageUrl == null) {
            dismissLoadingDialog();
            return;
        }

        Thread thread = new Thread(new Runnable() {

            @Override

            public void run() {

                final Bitmap resizedBitmap;

                // Passed as the size bound to both decoders, so icons from a device and from the
                // cloud are limited the same way.
                int maxSize = ViewUtils.convertDPtoPixel(QSTileActivity.this, 48);

                resizedBitmap = imageUri != null ? BitmapUtils.decodeUri(imageUri, getContentResolver(), QSTileActivity.this, maxSize)
                        : BitmapUtils.loadBitmapFromUrl(imageUrl, QSTileActivity.this, maxSize);

                if (resizedBitmap != null) {
                    mSelectedIconResName = BitmapUtils.saveBitmapToPerAppGalleryFile(QSTileActivity.this, resizedBitmap);
                }

                // update UI :)
                QSTileActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (resizedBitmap != null) {
                            ivWidgetIcon.setImageBitmap(resizedBitmap);
                        }

                        // Redraws from mSelectedIconResName. If decoding failed, the name is
                        // unchanged, so the previous icon is reloaded or the default is picked.
                        boolean hasSet = performUpdateWidgetIcon();
                        if (!hasSet) {
                            autoSelectDefaultIcon();
                        }

                        // dismiss loading message dialog.
                        QSTileActivity.this.dismissLoadingDialog();
                    }
                });

            }

        });

        thread.start();
    }

    /**
     * Clears the device, code and task fields on the chosen side so only the macro remains there.
     * The other side is not touched.
     */
    private void handleMacroResult(String macroUUID, boolean isOnCommand) {
        if (isOnCommand) {
            mQSTile.onDeviceInfo = null;
            mQSTile.onCodeInfo = null;
            mQSTile.onMacroUUID = macroUUID;
            mQSTile.onTaskerTaskUUID = null;
        } else {
            mQSTile.offDeviceInfo = null;
            mQSTile.offCodeInfo = null;
            mQSTile.offMacroUUID = macroUUID;
            mQSTile.offTaskerTaskUUID = null;
        }

        updateUI();
    }

    /**
     * Same pattern as handleMacroResult: only the task uuid is left set on the chosen side.
     */
    private void handleTaskerTaskResult(String taskerTaskUUID, boolean isOnCommand) {
        if (isOnCommand) {
            mQSTile.onDeviceInfo = null;
            mQSTile.onCodeInfo = null;
            mQSTile.onMacroUUID = null;
            mQSTile.onTaskerTaskUUID = taskerTaskUUID;
        } else {
            mQSTile.offDeviceInfo = null;
            mQSTile.offCodeInfo = null;
            mQSTile.offMacroUUID = null;
            mQSTile.offTaskerTaskUUID = taskerTaskUUID;
        }

        updateUI();
    }

    private void handleSingleDeviceResult(String deviceInfoData, String codeInfoData, boolean isOnCommand) {
        DeviceInfo deviceInfo = null;
        CodeInfo codeInfo = null;

        // A parse failure is logged and leaves that value null, and the check below then returns
        // before the tile changes.
        try {
            deviceInfo = mGson.fromJson(deviceInfoData, DeviceInfo.class);
            codeInfo = mGson.fromJson(codeInfoData, CodeInfo.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (deviceInfo == null || codeInfo == null) return;

        if (isOnCommand) {
            mQSTile.onDeviceInfo = deviceInfo;
            mQSTile.onCodeInfo = codeInfo;
            mQSTile.onMacroUUID = null;
            mQSTile.onTaskerTaskUUID = null;

            // The device name becomes the title only while no title exists, so a title the user
            // typed is kept.
            if (mSelectedTitle == null || mSelectedTitle.trim().length() <= 0) {
                mSelectedTitle = mQSTile.onDeviceInfo.name;
            }

            // need to add automatically "Off" value, unless OFF already has a command.
            if (!mQSTile.hasOffCommand() && deviceInfo.checkOnOffDevice() && codeInfo.checkOnOffCode()) {
                mQSTile.offDeviceInfo = deviceInfo;
                boolean isOn = codeInfo.checkOnOffCodeIsOn();
                mQSTile.offCodeInfo = new CodeInfo(!isOn);
            }

        } else {
            mQSTile.offDeviceInfo = deviceInfo;
            mQSTile.offCodeInfo = codeInfo;
            mQSTile.offMacroUUID = null;
            mQSTile.offTaskerTaskUUID = null;

            if (mSelectedTitle == null || mSelectedTitle.trim().length() <= 0) {
                mSelectedTitle = mQSTile.offDeviceInfo.name;
            }

            // need to add automatically "On" value, unless ON already has a command.
            if (!mQSTile.hasOnCommand() && deviceInfo.checkOnOffDevice() && codeInfo.checkOnOffCode()) {
                mQSTile.onDeviceInfo = deviceInfo;
                boolean isOn = codeInfo.checkOnOffCodeIsOn();
                mQSTile.onCodeInfo = new CodeInfo(!isOn);
            }
        }

        // reshow every attribute.
        updateUI();
    }

    /**
     * The dialog is pre-filled with the current title, and the MaterialDialogs input range of 1 to
     * 20 characters shows the counter in red outside that range.
     */
    protected void onChangeQSTitleClicked() {
        new MaterialDialog.Builder(this)
                .title(R.string.edit_qs_tile_title)
                .content(R.string.edit_qs_tite_details)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .inputRangeRes(1, 20, R.color.red)
                .input(getString(R.string.edit_widget_title_hint), mSelectedTitle, true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        QSTileActivity.this.updateQSTileTitle(input.toString());
                        dialog.dismiss();
                    }
                })
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .show();
    }

    protected void updateQSTileTitle(String newTitle) {
        // Spaces and other non-letters stay as typed. An empty result hides the title view instead
        // of showing a blank line.
        mSelectedTitle = capitalizeString(newTitle);

        // update UI :D
        if (mSelectedTitle != null && mSelectedTitle.length() > 0) {
            tvQSName.setText(mSelectedTitle);
            tvQSName.setVisibility(View.VISIBLE);
        } else {
            tvQSName.setVisibility(View.GONE);
        }
    }

    private void onGrpCommandOnRowClicked(View view) {
        showCommandTypePicker(true);
    }

    private void onGrpCommandOffRowClicked(View view) {
        showCommandTypePicker(false);
    }

    private void onBtnTestOnCommandClicked(View view) {
        // The three checks are independent, so every kind set on this side is sent. The result
        // handlers normally leave only one set.
        boolean isSingleDeviceMode = mQSTile.onDeviceInfo != null && mQSTile.onCodeInfo != null;
        boolean isMacroMode = mQSTile.onMacroUUID != null;
        boolean isTaskerTaskMode = mQSTile.onTaskerTaskUUID != null;

        if (isSingleDeviceMode) {
            testCode(mQSTile.onDeviceInfo, mQSTile.onCodeInfo);
        }

        if (isMacroMode) {
            testMacro(mQSTile.onMacroUUID);
        }

        if (isTaskerTaskMode) {
            testTaskerTask(mQSTile.onTaskerTaskUUID);
        }
    }

    private void onBtnTestOffCommandClicked(View view) {
        // Mirrors the ON test for the OFF fields.
        boolean isSingleDeviceMode = mQSTile.offDeviceInfo != null && mQSTile.offCodeInfo != null;
        boolean isMacroMode = mQSTile.offMacroUUID != null;
        boolean isTaskerTaskMode = mQSTile.offTaskerTaskUUID != null;

        if (isSingleDeviceMode) {
            testCode(mQSTile.offDeviceInfo, mQSTile.offCodeInfo);
        }

        if (isMacroMode) {
            testMacro(mQSTile.offMacroUUID);
        }

        if (isTaskerTaskMode) {
            testTaskerTask(mQSTile.offTaskerTaskUUID);
        }
    }

    protected void testCode(final DeviceInfo deviceInfo, final CodeInfo codeInfo) {
        // The toast names whichever part is missing, the device first, so nothing is sent with
        // half a command.
        if (deviceInfo == null) {
            showToastErrorMessage(getString(R.string.validation_please_select_device));
        } else if (codeInfo == null) {
            showToastErrorMessage(getString(R.string.validation_please_select_valid_code));
        } else {
            // send the code to the device in the background.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    Context context = QSTileActivity.this;
                    // The named locals only label the positional arguments of
                    // BaseBroadcastReceiver.send.
                    boolean isFromUserInteraction = true;
                    boolean forciblySendBroadcast = true;
                    boolean directlyUseLearningFirstMode = false;
                    BaseBroadcastReceiver.send(context, deviceInfo, codeInfo, isFromUserInteraction, forciblySendBroadcast, directlyUseLearningFirstMode);
                }
            });

            t.start();
        }
    }

    protected void testMacro(String macroUUID) {
        // The macro is looked up first, so a deleted macro gives an error toast instead of
        // starting the service.
        Macro macro = DataManager.getInstance().getMacroByUUID(macroUUID);
        if (macro == null) {
            showToastErrorMessage(getString(R.string.validation_please_select_valid_macro));
        } else {
            String msg = getString(R.string.executing_scene, macro.name);
            showToastMessage(msg);

            // now execute the macro via service :D
            Intent i = new Intent(this, MacroService.class);
            i.putExtra(MacroService.EXTRA_MACRO_UUID, macroUUID);
            // Along with the uuid, the service is told which screen ran the macro, here this
            // class's simple name.
            i.putExtra(MacroService.EXTRA_EXECUTED_BY, getClass().getSimpleName());
            startService(i);
        }
    }

    protected void testTaskerTask(String taskerTaskUUID) {
        TaskerTask task = DataManager.getInstance().getTaskerTaskByUUID(taskerTaskUUID);
        if (task == null) {
            showToastErrorMessage(getString(R.string.validation_please_select_valid_tasker_task));
        } else {
            // The toast shows the task uuid, not a task name.
            String msg = getString(R.string.executing_tasker_task, taskerTaskUUID);
            showToastMessage(msg);

            executeTaskerTask(taskerTaskUUID, null);
        }
    }

    @Override
    protected void onMenuItemSaveClicked() {
        // Saving needs the screen not cancelled and validation passed. When the OFF command is
        // missing, validation opens the copy prompt and returns false, so a second save press is
        // needed.
        if (!isCanceled()) {
            boolean isValid = validateEverything();
            if (isValid) {
                if (mQSTile != null) {
                    // The title and icon held so far are written into the tile only here.
                    mQSTile.name = mSelectedTitle;
                    mQSTile.iconId = mSelectedIconResName;

                    // replace the stored tile with the edited one.
                    int index = -1;
                    for (QSTile item : mQSTileArray) {
                        if (item.uuid.equals(mQSTile.uuid)) {
                            index = mQSTileArray.indexOf(item);
                        }
                    }

                    mQSTileArray.remove(index);
                    mQSTileArray.add(index, mQSTile);
                    CacheManager.saveListCacheData(QSTileListActivity.QS_TILE_LIST_KEY, mQSTileArray);

                    finish();
                }
            }
        }
    }

    /**
     * Requests carry the ON or OFF constants from AlexaDeviceActivity, the same ones
     * onActivityResult compares against. The Alexa device and HTTP request choices do nothing on
     * this screen.
     */
    private void showCommandTypePicker(final boolean isOnCommand) {
        DialogSelectCommandType dialog = new DialogSelectCommandType(this) {

            @Override

            public void onDeviceControlClick() {
                goToSingleDeviceControl(isOnCommand);
            }

            @Override
            public void onMacroClick() {
                Intent intent = new Intent(QSTileActivity.this, SelectMacroActivity.class);
                if (isOnCommand) {
                    startActivityForResult(intent, AlexaDeviceActivity.REQUEST_CODE_ON_MACRO_COMMAND);
                } else {
                    startActivityForResult(intent, AlexaDeviceActivity.REQUEST_CODE_OFF_MACRO_COMMAND);
                }
            }

            @Override
            public void onTaskerTaskClick() {
                Intent intent = new Intent(QSTileActivity.this, SelectTaskerTaskActivity.class);
                if (isOnCommand) {
                    startActivityForResult(intent, AlexaDeviceActivity.REQUEST_CODE_ON_TASKER_TASK_COMMAND);
                } else {
                    startActivityForResult(intent, AlexaDeviceActivity.REQUEST_CODE_OFF_TASKER_TASK_COMMAND);
                }
            }

            @Override
            public void onAlexaDeviceClick() {
            }

            @Override
            public void onHttpRequestClick() {
            }
        };

        dialog.show();

    }

    /**
     * The side's current device and code go along as JSON so the picker can open on them. The
     * request code tells onActivityResult which side the answer fills.
     */
    private void goToSingleDeviceControl(boolean isOnCommand) {
        Intent intent = new Intent(QSTileActivity.this, SelectAlexaCommandActivity.class);

        if (isOnCommand) {
            if (mQSTile != null && mQSTile.onDeviceInfo != null) {
                intent.putExtra(EditActivity.BUNDLE_EXTRA_STRING_DEVICE_INFO, mGson.toJson(mQSTile.onDeviceInfo));
            }

            if (mQSTile != null && mQSTile.onCodeInfo != null) {
                intent.putExtra(EditActivity.BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO, mGson.toJson(mQSTile.onCodeInfo));
            }

            startActivityForResult(intent, AlexaDeviceActivity.REQUEST_CODE_ON_COMMAND);
        } else {
            if (mQSTile != null && mQSTile.offDeviceInfo != null) {
                intent.putExtra(EditActivity.BUNDLE_EXTRA_STRING_DEVICE_INFO, mGson.toJson(mQSTile.offDeviceInfo));
            }

            if (mQSTile != null && mQSTile.offCodeInfo != null) {
                intent.putExtra(EditActivity.BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO, mGson.toJson(mQSTile.offCodeInfo));
            }

            startActivityForResult(intent, AlexaDeviceActivity.REQUEST_CODE_OFF_COMMAND);
        }
    }

    private void updateUI() {
        // Does nothing without a tile or while finishing, so it is harmless after an empty
        // receiveData or a late result.
        if (mQSTile != null && !this.isFinishing()) {
            if (tvQSName != null) {
                // Placeholder text is shown until a title exists.
                String name = getString(R.string.txt_alexa_device_name_details);
                if (mSelectedTitle != null && mSelectedTitle.length() > 0) {
                    name = mSelectedTitle;
                }

                tvQSName.setText(name);

                // update UI value too :)
                performUpdateWidgetIcon();

                // check to show the test buttons.
                boolean hasOnCommand = mQSTile.hasOnCommand();
                boolean hasOffCommand = mQSTile.hasOffCommand();

                btnTestOnCommand.setVisibility((hasOnCommand) ? View.VISIBLE : View.GONE);
                btnTestOffCommand.setVisibility((hasOffCommand) ? View.VISIBLE : View.GONE);

                // Blank or null descriptions fall back to placeholder strings for each side.
                String descOnCommand = mQSTile.onDescriptionString(this);
                String descOffCommand = mQSTile.offDescriptionString(this);


                if (descOnCommand == null || descOnCommand.trim().length() <= 0) {
                    descOnCommand = getString(R.string.txt_alexa_device_on_cmd_details);
                }

                if (descOffCommand == null || descOffCommand.trim().length() <= 0) {
                    descOffCommand = getString(R.string.txt_alexa_device_off_cmd_details);
                }

                txtOnCommandValue.setText(descOnCommand);
                txtOffCommandValue.setText(descOffCommand);
            }
        }
    }

    /**
     * Scans the R.mipmap fields by reflection. Java does not fix the order of getDeclaredFields,
     * so if several names contain the text, any of them may be picked. If none match, the icon
     * name is unchanged.
     */
    protected void autoSelectDefaultIcon() {
        // pick the first built-in icon matching the default name.
        Field[] drawables = R.mipmap.class.getDeclaredFields();
        for (Field f : drawables) {
            try {
                String name = f.getName();
                if (name != null && name.toLowerCase().contains("spmini_cc_light_on")) {
                    mSelectedIconResName = name;

                    // update UI value too :)
                    performUpdateWidgetIcon();
                    return;
                }
            } catch (Exception ex) {

            }
        }
    }

    protected boolean performUpdateWidgetIcon() {
        boolean hasSuccess = false;
        if (ivWidgetIcon == null || mSelectedIconResName == null) return hasSuccess;

        try {
            if (!mSelectedIconResName.startsWith("/") && !mSelectedIconResName.startsWith("file://")) {
                // load from built-in resource instead :)
                Field field = R.mipmap.class.getDeclaredField(mSelectedIconResName);
                int resId = field.getInt(null);
                ivWidgetIcon.setImageDrawable(this.getResources().getDrawable(resId));

                hasSuccess = true;
            } else {
                // load from storage instead.
                Bitmap smallBitmap = BitmapUtils.decodeSampledBitmapFromFile(mSelectedIconResName);
                // Set even when decoding returns null, which clears the image view before false is
                // returned.
                ivWidgetIcon.setImageBitmap(smallBitmap);

                if (smallBitmap != null)
                    hasSuccess = true;
            }
        } catch (Exception ex) {
            hasSuccess = false;
            ex.printStackTrace();
        }

        return hasSuccess;
    }

    /**
     * Local file opens the system content picker for images (7318), built-in opens
     * PickWidgetIconActivity (22921), and cloud opens the provider list. Camera and gallery do
     * nothing here.
     */
    private void showDialogChooseIcon() {
        DialogSelectWidgetIconResource dialog = new DialogSelectWidgetIconResource(this, true) {

            @Override
            public void onCloudStorageClick() {
                // Show storage source providers such as Dropbox, Google Drive, etc...
                showDialogChooseCloudResources();
            }

            @Override
            public void onCameraClick() {
            }

            @Override
            public void onGalleryClick() {
            }

            @Override
            public void onLocalFileClick() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, 7318);
            }

            @Override
            public void onBuiltIconClick() {
                Intent intent = PickWidgetIconActivity.getInstance(QSTileActivity.this);
                startActivityForResult(intent, 22921);
            }
        };

        dialog.show();
    }

    private void showDialogChooseCloudResources() {
        // Each provider button passes its Filepicker service id to startCloudFilePicker.
        DialogSelectCloudResource dialog = new DialogSelectCloudResource(this) {
            @Override
            public void onGoogleDriveClick() {
                startCloudFilePicker("GOOGLE_DRIVE");
            }

            @Override
            public void onOneDriveClick() {
                startCloudFilePicker("SKYDRIVE");
            }

            @Override
            public void onDropboxClick() {
                startCloudFilePicker("DROPBOX");
            }

            @Override
            public void onAmazonCloudDriveClick() {
                startCloudFilePicker("CLOUDDRIVE");
            }

            @Override
            public void onBoxClick() {
                startCloudFilePicker("BOX");
            }
        };

        dialog.show();
    }

    protected void startCloudFilePicker(String serviceName) {
        // Filepicker gets one-element arrays limiting it to the chosen service and to images, and
        // its result comes back under 601.
        Intent intent = new Intent(this, Filepicker.class);

        String[] service = {
                serviceName
        };

        String[] mimeType = {
                "image/*"
        };

        intent.putExtra(Filepicker.SERVICES_EXTRA, service);
        intent.putExtra(Filepicker.MIMETYPE_EXTRA, mimeType);
        startActivityForResult(intent, 601);
    }


    /**
     * Checks run in order: title, ON, OFF. The first failure shakes its view (with the value 456)
     * and toasts. A missing OFF opens the copy prompt instead and returns false. With no tile,
     * nothing is valid.
     */
    protected boolean validateEverything() {
        if (mQSTile != null) {

            // validate widget name :)
            if (mSelectedTitle == null || mSelectedTitle.trim().length() <= 0) {
                AnimationUtils.shakeAnimationView(this, tvQSName, 456);
                showToastErrorMessage(getString(R.string.validation_please_enter_name));
                return false;
            }

            // validate ON command first
            if (!mQSTile.hasOnCommand()) {
                AnimationUtils.shakeAnimationView(this, txtOnCommandValue, 456);
                showToastErrorMessage(getString(R.string.validation_please_select_on_command));
                return false;
            }

            // validate OFF command
            if (!mQSTile.hasOffCommand()) {
                // ask user whether to use ON command as an OFF command as well. :D
                promptCopyOnCommand();
                return false;
            }

            return true;
        }

        return false;
    }

    protected void promptCopyOnCommand() {
        // Skipped while finishing, because a dialog cannot be shown for a window that is going
        // away.
        if (isFinishing()) return;

        new MaterialDialog.Builder(this)
                .title(R.string.txt_alexa_device_off_cmd)
                .content(R.string.txt_alexa_copy_on_command)
                .positiveText(R.string.copy)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // All four ON fields are copied, so OFF repeats whichever kind ON holds
                        // and shares the same DeviceInfo and CodeInfo objects. Nothing is stored
                        // until save is pressed again.
                        mQSTile.offDeviceInfo = mQSTile.onDeviceInfo;
                        mQSTile.offCodeInfo = mQSTile.onCodeInfo;
                        mQSTile.offMacroUUID = mQSTile.onMacroUUID;
                        mQSTile.offTaskerTaskUUID = mQSTile.onTaskerTaskUUID;

                        updateUI();
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Each run of ASCII letters becomes one capital and then lowercase, and other text is copied
     * through by appendTail. For example, "living ROOM tv2" gives "Living Room Tv2", and "élan"
     * gives "éLan" because é falls outside [a-z].
     */
    private String capitalizeString(String str) {
        StringBuffer buffer = new StringBuffer();
        Pattern p = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(str);
        while (m.find()) {
            m.appendReplacement(buffer, m.group(1).toUpperCase() + m.group(2).toLowerCase());
        }

        return m.appendTail(buffer).toString();
    }
}
