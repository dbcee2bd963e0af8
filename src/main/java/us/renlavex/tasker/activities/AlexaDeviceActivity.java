/*
 * Edits one Alexa device entry: a name plus an "on" and an "off" action, where each action is a
 * device/code pair, a macro or a Tasker task. onCreate loads the stored device by UUID or starts a
 * new one, setupUI wires the row and test-button clicks, and updateUI redraws the screen from
 * selectedAlexaDevice, which every handler changes in place. Choosing an action opens a type
 * picker that starts a selection activity with a request code. onActivityResult routes the
 * returned extras to one of three handlers, and each handler sets the chosen action and clears the
 * other kinds on that side. Saving validates the entry, stores it through DataManager and restarts
 * AlexaService if it is running.
 */
package us.renlavex.tasker.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;

import us.renlavex.tasker.R;
import us.renlavex.tasker.dialog.DialogSelectCommandType;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.service.MacroService;
import us.renlavex.tasker.upnp.AlexaService;
import us.renlavex.tasker.utils.AnimationUtils;
import us.renlavex.tasker.utils.AppUtils;

public class AlexaDeviceActivity extends AbstractPluginActivity {

    /**
     * The six request codes form on/off pairs for each action kind. onActivityResult compares only
     * against the "on" codes, so any other request code, including the matching "off" code, is
     * treated as the off side.
     */
    public static final int REQUEST_CODE_ON_COMMAND = 24150;
    public static final int REQUEST_CODE_OFF_COMMAND = 24151;
    public static final int REQUEST_CODE_ON_MACRO_COMMAND = 24152;
    public static final int REQUEST_CODE_OFF_MACRO_COMMAND = 24153;
    public static final int REQUEST_CODE_ON_TASKER_TASK_COMMAND = 24154;
    public static final int REQUEST_CODE_OFF_TASKER_TASK_COMMAND = 24155;

    private TextView txtDeviceName;
    private TextView txtOnCommandValue, txtOffCommandValue;

    private View btnTestOnCommand, btnTestOffCommand;

    /**
     * Created in initialiseData; converts DeviceInfo and CodeInfo to and from the JSON strings
     * carried in intents to and from the selection screen.
     */
    private Gson mGson;
    /**
     * The entry being edited. Pickers, test buttons and validation all read and write this object
     * directly, and DataManager receives it only on save or delete.
     */
    private AlexaDevice selectedAlexaDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alexa_device_info);

        String alexaDeviceUUID = null;
        if (getIntent().hasExtra("alexaDeviceUUID")) {
            alexaDeviceUUID = getIntent().getStringExtra("alexaDeviceUUID");
        }

        // The UUID is null when the extra is absent. When it is absent or names no stored device, a
        // fresh device is used, so the screen can always create a new entry.
        selectedAlexaDevice = DataManager.getInstance().getAlexaDeviceByUUID(alexaDeviceUUID);
        if (selectedAlexaDevice == null) {
            selectedAlexaDevice = new AlexaDevice();
        }

        // The title changes only for a non-blank name; a new or unnamed device keeps the
        // activity's default title.
        if (selectedAlexaDevice.name != null && selectedAlexaDevice.name.trim().length() > 0) {
            setTitle(selectedAlexaDevice.name);
        }

        // The order matters: mGson and the view fields must be set before updateUI reads them, or
        // updateUI's null guard would skip the redraw.
        initialiseData();
        setupUI();
        updateUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Fields are cleared before the base teardown. updateUI checks selectedAlexaDevice and
        // txtDeviceName for null, so a late callback that reaches it after this point draws
        // nothing.
        txtDeviceName = null;
        txtOnCommandValue = null;
        txtOffCommandValue = null;

        btnTestOffCommand = null;
        btnTestOffCommand = null;

        mGson = null;
        selectedAlexaDevice = null;

        super.onDestroy();
    }

    private void initialiseData() {
        mGson = new Gson();
    }

    private void setupUI() {
        txtDeviceName = findViewById(R.id.txtDeviceNameValue);
        txtOnCommandValue = findViewById(R.id.txtSelectOnCommandValue);
        txtOffCommandValue = findViewById(R.id.txtSelectOffCommandValue);

        btnTestOnCommand = findViewById(R.id.btnTestOnCommand);
        btnTestOffCommand = findViewById(R.id.btnTestOffCommand);

        // btnCancel, btnDone and btnDelete are not declared in this class, so these assignments
        // fill inherited fields.
        btnCancel = findViewById(R.id.btnCancel);
        btnDone = findViewById(R.id.btnDone);
        btnDelete = findViewById(R.id.btnDelete);

        View grpDeviceNameRow = findViewById(R.id.grpDeviceNameRow);
        grpDeviceNameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGrpDeviceNameRowClicked(view);
            }
        });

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
    }

    /**
     * Called after every change to the device. The whole redraw is skipped before setupUI or after
     * onDestroy, when txtDeviceName is null. A test button is shown only for a side that has a
     * command. A null or blank description falls back to the placeholder text for that side.
     */
    private void updateUI() {
        if (selectedAlexaDevice != null && !isFinishing()) {
            if (txtDeviceName != null) {
                String deviceName = getString(R.string.txt_alexa_device_name_details);
                if (selectedAlexaDevice.name != null && selectedAlexaDevice.name.length() > 0) {
                    deviceName = selectedAlexaDevice.name;
                }
                txtDeviceName.setText(deviceName);

                boolean hasOnCommand = selectedAlexaDevice.hasOnCommand();
                boolean hasOffCommand = selectedAlexaDevice.hasOffCommand();

                btnTestOnCommand.setVisibility(hasOnCommand ? View.VISIBLE : View.GONE);
                btnTestOffCommand.setVisibility(hasOffCommand ? View.VISIBLE : View.GONE);

                String onActionName = selectedAlexaDevice.onDescriptionString(AlexaDeviceActivity.this);
                String offActionName = selectedAlexaDevice.offDescriptionString(AlexaDeviceActivity.this);

                if (onActionName == null || onActionName.trim().length() <= 0) {
                    onActionName = getString(R.string.txt_alexa_device_on_cmd_details);
                }
                if (offActionName == null || offActionName.trim().length() <= 0) {
                    offActionName = getString(R.string.txt_alexa_device_off_cmd_details);
                }

                txtOnCommandValue.setText(onActionName);
                txtOffCommandValue.setText(offActionName);
            }
        }
    }

    /**
     * Shows a text input prefilled with the current name, and the third input argument keeps the
     * dialog from accepting empty input. The delete option is added to this same builder, so
     * cancelling the delete confirmation can show this dialog again.
     */
    protected void promptDeviceName() {
        if (!isFinishing() && txtDeviceName != null) {
            String promptName = null;
            if (selectedAlexaDevice != null) {
                promptName = selectedAlexaDevice.name;
            }
            if (promptName == null || promptName.trim().length() <= 0) {
                promptName = getString(R.string.empty_string);
            }

            final MaterialDialog.Builder nameDialog = new MaterialDialog.Builder(AlexaDeviceActivity.this);
            nameDialog.title(R.string.txt_alexa_device_name)
                    .content(R.string.txt_alexa_device_name_details)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input(getString(R.string.txt_alexa_device_name_hint), promptName, false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            if (input != null && input.length() > 0) {
                                if (selectedAlexaDevice == null) {
                                    selectedAlexaDevice = new AlexaDevice();
                                }
                                // The input is trimmed before it is stored, so " Lamp " is stored
                                // as "Lamp". An input of only spaces passes the length check but
                                // is stored as an empty name, which validateEverything then
                                // rejects on save.
                                selectedAlexaDevice.name = input.toString().trim();
                                updateUI();
                                dialog.dismiss();
                            } else {
                                dialog.dismiss();
                            }
                        }
                    })
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel);

            // Delete is offered only when a name is already set. That covers stored devices, and
            // also new entries that were named earlier on this screen or by a command pick.
            if (selectedAlexaDevice.name != null) {
                nameDialog.neutralText(R.string.delete)
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(nameDialog.getContext());
                                builder.setTitle("Delete Alexa Device")
                                        .setMessage("Do you want to delete this Alexa Device?")
                                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Cancelling the confirmation shows the name dialog
                                                // again from the same builder, so the user returns
                                                // to editing the name.
                                                dialog.dismiss();
                                                nameDialog.show();
                                            }
                                        })
                                        .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The removal goes straight to DataManager without
                                                // saving any edits. This screen then finishes and
                                                // the device list activity is started.
                                                DataManager.getInstance().removeAlexaDevice(selectedAlexaDevice);
                                                dialog.dismiss();
                                                finish();

                                                Intent alexaDeviceListIntent = new Intent(AlexaDeviceActivity.this, AlexaDeviceListActivity.class);
                                                startActivity(alexaDeviceListIntent);
                                            }
                                        });

                                builder.create().show();
                            }
                        });
            }
            nameDialog.show();
        }
    }

    /**
     * validateEverything calls this when only the off side is missing. Copy assigns the on fields
     * to the off fields, so both sides then refer to the same DeviceInfo and CodeInfo objects and
     * the same UUIDs. Validation has already returned false at that point, so the user must press
     * save again.
     */
    protected void promptCopyOnCommand() {
        if (!isFinishing()) {
            new MaterialDialog.Builder(AlexaDeviceActivity.this)
                    .title(R.string.txt_alexa_device_off_cmd)
                    .content(R.string.txt_alexa_copy_on_command)
                    .positiveText(R.string.copy)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            selectedAlexaDevice.offDeviceInfo = selectedAlexaDevice.onDeviceInfo;
                            selectedAlexaDevice.offCodeInfo = selectedAlexaDevice.onCodeInfo;
                            selectedAlexaDevice.offMacroUUID = selectedAlexaDevice.onMacroUUID;
                            selectedAlexaDevice.offTaskerTaskUUID = selectedAlexaDevice.onTaskerTaskUUID;

                            updateUI();
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that were cancelled, or that arrive while the activity is finishing, are
        // ignored. The extras decide the action kind, checked in this order: macro UUID, then
        // Tasker task UUID, then the device and code JSON. The request code only decides on versus
        // off.
        if (resultCode == RESULT_OK && !isFinishing()) {
            if (data != null) {
                String macroUUID = data.getStringExtra(SelectMacroActivity.BUNDLE_EXTRA_STRING_MACRO_UUID);
                String taskerTaskUUID = data.getStringExtra(SelectTaskerTaskActivity.BUNDLE_EXTRA_STRING_TASKER_TASK_UUID);
                if (macroUUID != null) {
                    // For example, a result for request code 24153 (off macro) does not equal
                    // 24152, so the macro becomes the off action.
                    handleMacroResult(macroUUID, requestCode == REQUEST_CODE_ON_MACRO_COMMAND);
                } else if (taskerTaskUUID != null) {
                    handleTaskerTaskResult(taskerTaskUUID, requestCode == REQUEST_CODE_ON_TASKER_TASK_COMMAND);
                } else {
                    String deviceInfoJson = data.getStringExtra("deviceInfo");
                    String codeInfoJson = data.getStringExtra("codeInfo");

                    if (deviceInfoJson != null && codeInfoJson != null) {
                        // Both JSON extras must be present; if either one is missing, the result
                        // is dropped without any message.
                        handleSingleDeviceResult(deviceInfoJson, codeInfoJson, requestCode == REQUEST_CODE_ON_COMMAND);
                    }
                }
            }
        }
    }

    /**
     * Each side holds one kind of action. Setting a macro clears that side's device, code and
     * Tasker task, so the test button then runs only the macro.
     */
    private void handleMacroResult(final String macroUUID, boolean isOnCommand) {
        if (isOnCommand) {
            selectedAlexaDevice.onDeviceInfo = null;
            selectedAlexaDevice.onCodeInfo = null;
            selectedAlexaDevice.onMacroUUID = macroUUID;
            selectedAlexaDevice.onTaskerTaskUUID = null;
        } else {
            selectedAlexaDevice.offDeviceInfo = null;
            selectedAlexaDevice.offCodeInfo = null;
            selectedAlexaDevice.offMacroUUID = macroUUID;
            selectedAlexaDevice.offTaskerTaskUUID = null;
        }

        updateUI();
    }

    /**
     * Follows the same pattern as handleMacroResult: the Tasker task replaces any device/code pair
     * or macro on the chosen side.
     */
    private void handleTaskerTaskResult(final String taskerTaskUUID, boolean isOnCommand) {
        if (isOnCommand) {
            selectedAlexaDevice.onDeviceInfo = null;
            selectedAlexaDevice.onCodeInfo = null;
            selectedAlexaDevice.onMacroUUID = null;
            selectedAlexaDevice.onTaskerTaskUUID = taskerTaskUUID;
        } else {
            selectedAlexaDevice.offDeviceInfo = null;
            selectedAlexaDevice.offCodeInfo = null;
            selectedAlexaDevice.offMacroUUID = null;
            selectedAlexaDevice.offTaskerTaskUUID = taskerTaskUUID;
        }

        updateUI();
    }

    private void handleSingleDeviceResult(String deviceInfoJson, String codeInfoJson, boolean isOnCommand) {
        DeviceInfo deviceInfo = null;
        CodeInfo codeInfo = null;

        // If parsing fails, the stack trace is printed and one or both values stay null. The check
        // below then drops the result and leaves the device unchanged.
        try {
            deviceInfo = mGson.fromJson(deviceInfoJson, DeviceInfo.class);
            codeInfo = mGson.fromJson(codeInfoJson, CodeInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (deviceInfo != null && codeInfo != null) {
            if (selectedAlexaDevice == null) {
                selectedAlexaDevice = new AlexaDevice();
            }
            if (isOnCommand) {
                selectedAlexaDevice.onDeviceInfo = deviceInfo;
                selectedAlexaDevice.onCodeInfo = codeInfo;
                selectedAlexaDevice.onMacroUUID = null;
                selectedAlexaDevice.onTaskerTaskUUID = null;

                // A blank name is filled from the chosen device's own name, so picking a command
                // for a new entry also names it. A name that is already set is kept.
                if (selectedAlexaDevice.name == null || selectedAlexaDevice.name.trim().length() <= 0) {
                    selectedAlexaDevice.name = selectedAlexaDevice.onDeviceInfo.name;
                }

                // When the device and code are a recognised on/off pair and no off code is set
                // yet, the opposite code is filled in automatically, so picking only the on
                // command usually leaves both sides configured. An off command the user already
                // chose (code, macro or Tasker task) is never overwritten or added to.
                if (!selectedAlexaDevice.hasOffCommand()) {
                    if (deviceInfo.checkOnOffDevice() && codeInfo.checkOnOffCode()) {
                        selectedAlexaDevice.offDeviceInfo = deviceInfo;
                        boolean isOnCode = codeInfo.checkOnOffCodeIsOn();
                        // The derived off code is built from the inverse flag. For example, an on
                        // code whose checkOnOffCodeIsOn returns true gives the off side new
                        // CodeInfo(false), sent to the same DeviceInfo object.
                        selectedAlexaDevice.offCodeInfo = new CodeInfo(!isOnCode);
                    }
                }
            } else {
                selectedAlexaDevice.offDeviceInfo = deviceInfo;
                selectedAlexaDevice.offCodeInfo = codeInfo;
                selectedAlexaDevice.offMacroUUID = null;
                selectedAlexaDevice.offTaskerTaskUUID = null;

                if (selectedAlexaDevice.name == null || selectedAlexaDevice.name.trim().length() <= 0) {
                    // The name fallback works as in the on branch, but takes the name from the
                    // device chosen for the off side.
                    selectedAlexaDevice.name = selectedAlexaDevice.offDeviceInfo.name;
                }

                // This mirrors the on branch: an off pick derives the matching on code only while
                // no on command is set, using the same device and the inverse of the chosen code.
                if (!selectedAlexaDevice.hasOnCommand()) {
                    if (deviceInfo.checkOnOffDevice() && codeInfo.checkOnOffCode()) {
                        selectedAlexaDevice.onDeviceInfo = deviceInfo;
                        boolean isOnCode = codeInfo.checkOnOffCodeIsOn();
                        selectedAlexaDevice.onCodeInfo = new CodeInfo(!isOnCode);
                    }
                }
            }

            updateUI();
        }
    }

    /**
     * When the screen is cancelled, this only finishes. Otherwise the device is stored only after
     * validation passes, and the summary is generated before the DataManager update. A running
     * AlexaService is stopped and started again, and a toast asks the user to rediscover devices.
     * If the service is not running, it is left alone.
     */
    @Override
    protected void onMenuItemSaveClicked() {
        if (this.isCanceled()) {
            finish();
        } else {
            boolean isValid = validateEverything();

            if (isValid && selectedAlexaDevice != null) {
                selectedAlexaDevice.generateSummaryStringAndSave(AlexaDeviceActivity.this);
                DataManager.getInstance().addOrUpdateAlexaDevice(selectedAlexaDevice);

                if (AppUtils.isServiceRunning(AlexaDeviceActivity.this, AlexaService.class)) {
                    stopService(new Intent(AlexaDeviceActivity.this, AlexaService.class));
                    startService(new Intent(AlexaDeviceActivity.this, AlexaService.class));

                    showToastMessage(getString(R.string.txt_alexa_rediscover_devices));
                }

                finish();
            }
        }
    }

    /**
     * Deletion also has to pass validateEverything. An entry with no name or no on command
     * therefore gets the validation error instead of being removed, and the screen stays open.
     */
    @Override
    protected void onItemDeleteClicked() {
        if (this.isCanceled()) {
            finish();
        } else {
            boolean isValid = validateEverything();

            if (isValid && selectedAlexaDevice != null) {
                DataManager.getInstance().removeAlexaDevice(selectedAlexaDevice);
                finish();
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure: device present, non-blank name, on
     * command, off command. A missing off command shows no error; it offers to copy the on
     * command, and this call still returns false.
     */
    protected boolean validateEverything() {
        boolean isValid = false;

        if (selectedAlexaDevice == null) {
            showToastErrorMessage(getString(R.string.validation_please_select_device));
        } else if (selectedAlexaDevice.name == null || selectedAlexaDevice.name.trim().length() <= 0) {
            AnimationUtils.shakeAnimationView(AlexaDeviceActivity.this, txtDeviceName, 456);
            showToastErrorMessage(getString(R.string.validation_please_enter_name));
        } else if (!selectedAlexaDevice.hasOnCommand()) {
            AnimationUtils.shakeAnimationView(AlexaDeviceActivity.this, txtOnCommandValue, 456);
            showToastErrorMessage(getString(R.string.validation_please_select_on_command));
        } else if (!selectedAlexaDevice.hasOffCommand()) {
            promptCopyOnCommand();
        } else {
            isValid = true;
        }

        return isValid;
    }

    private void onGrpDeviceNameRowClicked(View view) {
        promptDeviceName();
    }

    private void onGrpCommandOnRowClicked(View view) {
        showCommandTypePicker(true);
    }

    private void onGrpCommandOffRowClicked(View view) {
        showCommandTypePicker(false);
    }

    /**
     * Runs every kind of action set on the on side, and each is checked separately. Because the
     * result handlers clear the other kinds, normally only one of them runs.
     */
    private void onBtnTestOnCommandClicked(View view) {
        boolean shouldSendOnCommand = false, shouldRunMacro = false, shouldRunTasker = false;

        if (selectedAlexaDevice.onDeviceInfo != null && selectedAlexaDevice.onCodeInfo != null) {
            shouldSendOnCommand = true;
        }
        if (selectedAlexaDevice.onMacroUUID != null) {
            shouldRunMacro = true;
        }
        if (selectedAlexaDevice.onTaskerTaskUUID != null) {
            shouldRunTasker = true;
        }

        if (shouldSendOnCommand) {
            testCode(selectedAlexaDevice.onDeviceInfo, selectedAlexaDevice.onCodeInfo);
        }
        if (shouldRunMacro) {
            testMacro(selectedAlexaDevice.onMacroUUID);
        }
        if (shouldRunTasker) {
            testTaskerTask(selectedAlexaDevice.onTaskerTaskUUID);
        }
    }

    /**
     * This is the off-side copy of the on test, and it runs each configured off action the same
     * way.
     */
    private void onBtnTestOffCommandClicked(View view) {
        boolean shouldSendOffCommand = false, shouldRunMacro = false, shouldRunTasker = false;

        if (selectedAlexaDevice.offDeviceInfo != null && selectedAlexaDevice.offCodeInfo != null) {
            shouldSendOffCommand = true;
        }
        if (selectedAlexaDevice.offMacroUUID != null) {
            shouldRunMacro = true;
        }
        if (selectedAlexaDevice.offTaskerTaskUUID != null) {
            shouldRunTasker = true;
        }

        if (shouldSendOffCommand) {
            testCode(selectedAlexaDevice.offDeviceInfo, selectedAlexaDevice.offCodeInfo);
        }
        if (shouldRunMacro) {
            testMacro(selectedAlexaDevice.offMacroUUID);
        }
        if (shouldRunTasker) {
            testTaskerTask(selectedAlexaDevice.offTaskerTaskUUID);
        }
    }

    /**
     * Each valid test press starts its own background thread for the send, so the UI thread does
     * not wait on it. Nothing keeps, joins or cancels these threads. A null device or code shows
     * the matching validation message instead.
     */
    protected void testCode(final DeviceInfo deviceInfo, final CodeInfo codeInfo) {
        if (deviceInfo == null) {
            showToastErrorMessage(getString(R.string.validation_please_select_device));
        } else if (codeInfo == null) {
            showToastErrorMessage(getString(R.string.validation_please_select_valid_code));
        } else {
            Thread testCommandThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    BaseBroadcastReceiver.send(AlexaDeviceActivity.this, deviceInfo, codeInfo, true, true, false);
                }
            });
            testCommandThread.start();
        }
    }

    /**
     * The macro is looked up first, both to reject a UUID with no stored macro and to put its name
     * in the toast. MacroService then gets the UUID and this class's simple name as the caller.
     */
    protected void testMacro(final String macroUUID) {
        Macro macro = DataManager.getInstance().getMacroByUUID(macroUUID);
        if (macro == null) {
            showToastErrorMessage(getString(R.string.validation_please_select_valid_macro));
        } else {
            String message = getString(R.string.executing_scene, macro.name);
            showToastMessage(message);

            Intent macroServiceIntent = new Intent(AlexaDeviceActivity.this, MacroService.class);
            macroServiceIntent.putExtra(MacroService.EXTRA_MACRO_UUID, macroUUID);
            macroServiceIntent.putExtra(MacroService.EXTRA_EXECUTED_BY, this.getClass().getSimpleName());
            startService(macroServiceIntent);
        }
    }

    /**
     * The lookup only confirms that the task exists. The toast is built from the task UUID, not a
     * name, and the task runs through the inherited executeTaskerTask with a null second argument.
     */
    protected void testTaskerTask(final String taskerTaskUUID) {
        TaskerTask taskerTask = DataManager.getInstance().getTaskerTaskByUUID(taskerTaskUUID);
        if (taskerTask == null) {
            showToastErrorMessage(getString(R.string.validation_please_select_valid_tasker_task));
        } else {
            String message = getString(R.string.executing_tasker_task, taskerTaskUUID);
            showToastMessage(message);

            executeTaskerTask(taskerTaskUUID, null);
        }
    }

    /**
     * Each choice in the picker maps to a selection activity started with the matching on or off
     * request code. The HTTP request and Alexa device choices do nothing on this screen.
     */
    private void showCommandTypePicker(final boolean isOnCommand) {
        DialogSelectCommandType commandTypeDialog = new DialogSelectCommandType(this) {
            @Override
            public void onDeviceControlClick() {
                goToSingleDeviceControl(isOnCommand);
            }

            @Override
            public void onMacroClick() {
                Intent selectMacroIntent = new Intent(AlexaDeviceActivity.this, SelectMacroActivity.class);
                if (isOnCommand) {
                    startActivityForResult(selectMacroIntent, REQUEST_CODE_ON_MACRO_COMMAND);
                } else {
                    startActivityForResult(selectMacroIntent, REQUEST_CODE_OFF_MACRO_COMMAND);
                }
            }

            @Override
            public void onHttpRequestClick() {
            }

            @Override
            public void onTaskerTaskClick() {
                Intent selectTaskerTaskIntent = new Intent(AlexaDeviceActivity.this, SelectTaskerTaskActivity.class);
                if (isOnCommand) {
                    startActivityForResult(selectTaskerTaskIntent, REQUEST_CODE_ON_TASKER_TASK_COMMAND);
                } else {
                    startActivityForResult(selectTaskerTaskIntent, REQUEST_CODE_OFF_TASKER_TASK_COMMAND);
                }
            }

            @Override
            public void onAlexaDeviceClick() {
            }
        };
        commandTypeDialog.show();
    }

    /**
     * The side's current device and code are passed as JSON when present, and absent values are
     * simply left out. The selection screen's answer comes back through onActivityResult as the
     * deviceInfo and codeInfo extras.
     */
    private void goToSingleDeviceControl(boolean isOnCommand) {
        Intent selectAlexaCommandIntent = new Intent(AlexaDeviceActivity.this, SelectAlexaCommandActivity.class);
        if (isOnCommand) {
            if (selectedAlexaDevice != null && selectedAlexaDevice.onDeviceInfo != null) {
                selectAlexaCommandIntent.putExtra(EditActivity.BUNDLE_EXTRA_STRING_DEVICE_INFO, mGson.toJson(selectedAlexaDevice.onDeviceInfo));
            }
            if (selectedAlexaDevice != null && selectedAlexaDevice.onCodeInfo != null) {
                selectAlexaCommandIntent.putExtra(EditActivity.BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO, mGson.toJson(selectedAlexaDevice.onCodeInfo));
            }
            startActivityForResult(selectAlexaCommandIntent, REQUEST_CODE_ON_COMMAND);
        } else {
            if (selectedAlexaDevice != null && selectedAlexaDevice.offDeviceInfo != null) {
                selectAlexaCommandIntent.putExtra(EditActivity.BUNDLE_EXTRA_STRING_DEVICE_INFO, mGson.toJson(selectedAlexaDevice.offDeviceInfo));
            }
            if (selectedAlexaDevice != null && selectedAlexaDevice.offCodeInfo != null) {
                selectAlexaCommandIntent.putExtra(EditActivity.BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO, mGson.toJson(selectedAlexaDevice.offCodeInfo));
            }
            startActivityForResult(selectAlexaCommandIntent, REQUEST_CODE_OFF_COMMAND);
        }
    }
}
