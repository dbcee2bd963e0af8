/*
 * Watches accessibility events for the text in the search app's EditText, waits for that text to
 * settle, and sends it as a query to an AIDataService. The reply is spoken through TextToSpeech
 * and shown as a toast or notification. Its intent name and parameters are then matched, ignoring
 * case, against the macros and AlexaDevice entries held by DataManager. A match starts
 * MacroService, sends a stored code through BaseBroadcastReceiver, or broadcasts a TaskerIntent.
 * onServiceConnected must run before any event is handled, because it creates the data service,
 * the request and the speech engine that the later steps use.
 */
package us.renlavex.tasker.service;

import ai.api.android.AIConfiguration;
import ai.api.android.AIDataService;
import ai.api.android.AIService;
import ai.api.model.AIRequest;
import ai.api.model.AIResponse;
import ai.api.model.Metadata;
import ai.api.model.Result;
import ai.api.model.Status;

import android.accessibilityservice.AccessibilityService;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.JsonElement;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.hue.DeviceState;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.plugin.TaskerIntent;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.utils.ToastUtil;

/**
 * The service is also its own TextToSpeech init listener, so onInit runs once the engine created
 * in onServiceConnected reports whether it is ready.
 */
public class MyAccessibilityService extends AccessibilityService implements TextToSpeech.OnInitListener {

    /**
     * Appended to GOOGLE_VOICE_SEARCH_PACKAGE_NAME in googleNow to form the full class name of the
     * activity that is launched.
     */
    public static final String ACTIVITY_GOOGLE_NOW_SEARCH = ".SearchActivity";
    public static final String PACKAGE_NAME_GOOGLE_NOW = "com.google.android.googlequicksearchbox";
    private final boolean DEBUG = true;

    private final String TAG = MyAccessibilityService.class.getSimpleName();

    private static final String GOOGLE_VOICE_SEARCH_PACKAGE_NAME = "com.google.android.googlequicksearchbox";
    private static final String GOOGLE_VOICE_SEARCH_FINAL_FIELD = "com.google.android.apps.gsa.searchplate.SearchPlate";
    private static final String GOOGLE_VOICE_SEARCH_INTERIM_FIELD = "com.google.android.apps.gsa.searchplate.widget.StreamingTextView";


    /**
     * Holds the pending send of the latest query text. Each changed text cancels it and schedules
     * a new one, so there is at most one pending send at a time.
     */
    private Timer timer;
    private static final long COMMAND_UPDATE_DELAY = 1000;

    private Context mContext;
    private AIService aiService;

    private AIDataService aiDataService;
    /**
     * A single request object is reused for every query. Each timer run overwrites its text with
     * setQuery just before the send.
     */
    private AIRequest aiRequest;
    private AIConfiguration config;
    private final String ACCESS_TOKEN = "YOUR_API_AI_CLIENT_ACCESS_TOKEN";
    /**
     * Created in onServiceConnected and shut down in onDestroy. speakOut uses it directly.
     */
    private TextToSpeech textToSpeech;

    public MyAccessibilityService() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // The engine only exists once onServiceConnected has run, hence the null check.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.i(TAG, "onServiceConnected");
        showToastInMainThread("onServiceConnected", true);
        config = new AIConfiguration(ACCESS_TOKEN,
                ai.api.AIConfiguration.SupportedLanguages.English,
                AIConfiguration.RecognitionEngine.System);
        // The endpoint comes from the user's settings, so queries go to whichever service URL is
        // stored there.
        config.setServiceUrl(SettingsManager.getInstance(getBaseContext()).getApiAiServiceUrl());

        aiDataService = new AIDataService(getBaseContext(),config);
        aiRequest = new AIRequest();
            aiService = AIService.getService(this, config);
        // Passing this as the listener means the language is set only in onInit, after the engine
        // has finished starting.
        textToSpeech = new TextToSpeech(getBaseContext(), this);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        AccessibilityNodeInfo node = event.getSource();
        // Returns "" rather than null when the source is null or holds no matching EditText, so
        // the checks below reject it.
        final String str = itterateThroughChildren(node);
        if (str != null && str.trim().length() > 0) {
            // Texts shorter than two characters, and the placeholder "search…" (trimmed, any
            // case), are never sent.
            if (str.length() >= 2 && !str.trim().equalsIgnoreCase("search\u2026")) {

        Log.i(TAG, "onAccessibilityEvent string: "+str);
                // Repeated events that carry unchanged text neither restart nor resend the query.
                if (previousStr == null || !previousStr.equals(str)) {
                    previousStr = str;
                    // Restart the delay so only the settled query text is sent
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    // The task fires 3000 ms after the last text change. For example, if "tur",
                    // "turn" and "turn on" arrive within three seconds of each other, only "turn
                    // on" is sent.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // str is the text captured when this task was scheduled, so a later
                            // change cannot alter what this run sends.
                            aiRequest.setQuery(str);
                            // The network request runs in doInBackground. The aiRequests argument
                            // is ignored and the shared aiRequest field is sent instead.
                            new AsyncTask<AIRequest, Void, AIResponse>() {
                                @Override
                                protected AIResponse doInBackground(AIRequest... aiRequests) {
                                    try {

                                        // This call blocks until the service answers. Any
                                        // exception here skips the handling below and returns
                                        // null, so nothing is spoken.
                                        AIResponse aiResponse = aiDataService.request(aiRequest);
                                        // Reopens the search activity with an empty query. This
                                        // happens before the HOME key event and before the
                                        // response is handled.
                                        googleNow(getBaseContext(), "");
                                            // Press HOME to leave the search screen
                                            try {
                                                String keyCommand = "input keyevent 3";
                                                Runtime runtime = Runtime.getRuntime();
                                                runtime.exec(keyCommand);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        // Runs on the background thread. Toasts reach the main
                                        // thread through showToastInMainThread.
                                        responeHandler(aiResponse);
                                        return aiResponse;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }
                            }.execute(aiRequest);
                        }
                    }, 3000L);
                }

            }
        }
    }

    /**
     * The last text given to the timer. Its starting value is "", which the length check above
     * already rejects.
     */
    private String previousStr = "";
    /**
     * Speaks and shows the reply's fulfillment text, then collects device, macro and power-toggle
     * parameters and acts on the intent name. A parameter given as a JSON array sets the matching
     * "multiple" flag and fills a name list. A single string fills deviceName or macroName
     * instead. The intent "macro" runs matching macros. The intent "alexa" sends commandIs to
     * matching AlexaDevice entries. Any other intent only gets the spoken reply.
     */
    private void responeHandler(AIResponse response){
        ArrayList<AlexaDevice> devices = DataManager.getInstance().getAlexaDeviceArrayList(true);
        ArrayList<Macro> macros = DataManager.getInstance().getMacroList(true);
        boolean isMultilpleDevice = false;
        boolean isMultipleMacro= false;

        Log.e(TAG, "session id " + response.getSessionId());

        // The status is only logged. The result is handled whatever code it reports.
        Status status = response.getStatus();
        Log.e(TAG, "Status code: " + status.getCode());
        Log.e(TAG, "Status type: " + status.getErrorType());

        final Result result = response.getResult();
        Log.i(TAG, "Resolved query: " + result.getResolvedQuery());
        Log.i(TAG, "Action: " + result.getAction());
        final String speech = result.getFulfillment().getSpeech();
        Log.i(TAG, "Speech: " + speech);

        // QUEUE_FLUSH is used, so a not-found message spoken later by runMacro or runAlexaDevice
        // cuts this reply off.
        speakOut(speech); //speak out the respond
        showToastInMainThread(speech,true);

        // Stays "" when there is no metadata, which sends the switch below to its default case.
        String intentName = "" ;
        final Metadata metadata = result.getMetadata();
        if (metadata != null) {
            intentName = metadata.getIntentName();
            Log.i(TAG, "Intent name: " + metadata.getIntentName());
        }

        String deviceName="";
        String macroName ="";
        String commandIs ="";
         ArrayList<String> deviceNameList = new ArrayList<>();
         ArrayList<String> macroNameList = new ArrayList<>();

        final HashMap<String, JsonElement> params = result.getParameters();
        if (params != null && !params.isEmpty()) {
            Log.i(TAG, "Parameters: ");
            for (final Map.Entry<String, JsonElement> entry : params.entrySet()) {
                if(entry.getKey().equals("device")){
                    // For example, ["TV","Lamp"] yields deviceNameList [TV, Lamp] and sets the
                    // flag. An empty array adds nothing and leaves the flag false, so the
                    // single-name path runs with deviceName still "".
                    if(entry.getValue().isJsonArray()){
                        for (final JsonElement elment : entry.getValue().getAsJsonArray()){
                            isMultilpleDevice =true;
                            String name= elment.getAsString();
                            // Strips any double-quote characters from the name so that it can be
                            // compared with stored names.
                            name = name.replace("\"","");
                            deviceNameList.add(name);
                            Log.i(TAG, String.format("%s: %s", entry.getKey(),elment.toString()));
                        }
                    }
                    if(entry.getValue().isJsonPrimitive()){
                        isMultilpleDevice =false;
                        deviceName = entry.getValue().getAsString();
                        Log.i(TAG, String.format("%s: %s", entry.getKey(), entry.getValue().toString()));
                    }
                }

                if(entry.getKey().equals("macro")){
                    if(entry.getValue().isJsonArray()){
                        for (final JsonElement elment : entry.getValue().getAsJsonArray()){
                            isMultipleMacro =true;
                            String name= elment.getAsString();
                            name = name.replace("\"","");
                            macroNameList.add(name);
                            Log.i(TAG, String.format("%s: %s", entry.getKey(),elment.toString()));
                        }
                    }
                    if(entry.getValue().isJsonPrimitive()){
                        isMultipleMacro =false;
                        macroName = entry.getValue().getAsString();
                        Log.i(TAG, String.format("%s: %s", entry.getKey(), entry.getValue().toString()));
                    }
                }

                if(entry.getKey().equals("power-toggle")){
                    // Compared exactly with "on" and "off" in runAlexaDevice. Any other value, or
                    // no parameter at all (""), runs nothing for a found device.
                    commandIs = entry.getValue().getAsString();
                    Log.i(TAG, String.format("%s: %s", entry.getKey(), entry.getValue().toString()));
                }

            }
        }
        boolean isAlexa =false;
        boolean isMacro =false;
        AlexaDevice aliveAlexa= null ;
        Macro aliveMacro =null ;
        // The intent name is lower-cased, so "Macro" and "ALEXA" also match.
        switch(intentName.toLowerCase()){
            case "macro":
                if(isMultipleMacro){
                    List<Macro> macrosplay= new ArrayList<>();
                    Log.e(TAG, "Macro in RM: " + devices.size());
                    Log.e(TAG, "name picked up: " + deviceNameList.size());

                    for(String s: macroNameList){
                        Log.e(TAG, "name : " + s.toLowerCase());
                        for(Macro macro: macros){
                            Log.e(TAG, "macro name : " + macro.name.toLowerCase());
                            // Every requested name is checked against every stored macro. If the
                            // same name appears twice in macroNameList, its macro is added and run
                            // twice.
                            if(macro.name.toLowerCase().equals(s.toLowerCase())){
                                Log.e(TAG, "match");
                                isMacro =true;
                                macrosplay.add(macro);
                            }
                        }
                    }

                    // When no name matches, macrosplay is empty and runMacro is never called, so
                    // nothing is spoken for the multiple-name case.
                    Log.e(TAG, "macro: " + macrosplay.size());
                    // Matches are run in the order they were found, each under its own name, so a
                    // name matching two stored items runs both.
                    for(int i = 0 ; i<macrosplay.size();i++){
                        Log.e(TAG, "running macro: " + macrosplay.get(i).name);
                        runMacro(isMacro,macrosplay.get(i).name,macrosplay.get(i));
                    }
                }

                if(!isMultipleMacro) {

                    // The loop does not stop at a match. If two stored macros share a name, the
                    // last one in the list is the one run.
                    for (Macro macro : macros) {
                        if (macro.name.toLowerCase().equals(macroName.toLowerCase())) {
                            isMacro = true;
                            aliveMacro = macro;
                            Log.e(TAG, "Macro equal " + aliveMacro.name);

                        }
                    }
                    // Called even when nothing matched, so runMacro speaks a not-found or
                    // name-missing message.
                    runMacro(isMacro,macroName,aliveMacro);
                }

                break;
            case "alexa":

                if(isMultilpleDevice){
                    List<AlexaDevice> alexaplay= new ArrayList<>();
                    Log.e(TAG, "alexa device: " + devices.size());
                    Log.e(TAG, "name picked up: " + deviceNameList.size());

                    for(String s: deviceNameList){
                        Log.e(TAG, "name : " + s.toLowerCase());
                        for(AlexaDevice alx: devices){
                            Log.e(TAG, "alexa name : " + alx.name.toLowerCase());
                            // The same all-pairs match as for macros. Every matched device
                            // receives the same commandIs.
                            if(alx.name.toLowerCase().equals(s.toLowerCase())){
                                Log.e(TAG, "match");
                                isAlexa =true;
                                alexaplay.add(alx);
                            }
                        }
                    }

                    Log.e(TAG, "alexa device: " + alexaplay.size());
                    for(int i = 0 ; i<alexaplay.size();i++){
                        Log.e(TAG, "running alexa device: " + alexaplay.get(i).name);
                        runAlexaDevice(isAlexa,alexaplay.get(i),alexaplay.get(i).name, commandIs);
                    }
                }

                if(!isMultilpleDevice) {

                    // As with macros, the last stored device with a matching name wins.
                    for (AlexaDevice alx : devices) {
                        if (alx.name.toLowerCase().equals(deviceName.toLowerCase())) {
                            isAlexa = true;
                            aliveAlexa = alx;
                            Log.e(TAG, "alexa equal " + aliveAlexa.name);

                        }
                    }
                    // aliveAlexa is null when isAlexa is false. runAlexaDevice reads the device
                    // only when the flag is true.
                    runAlexaDevice(isAlexa,aliveAlexa,deviceName,commandIs);
                }

                break;
            default:
                break;
        }
    }

    /**
     * When ismacroExist is false, speaks and reports a failure. The message is the name-missing
     * one if macroNameRaw is "", and the not-found one otherwise. When true, starts MacroService
     * with the macro's uuid and this class's simple name as the executor.
     */
    public void runMacro(boolean ismacroExist, String macroNameRaw, Macro macroExist){
        if(!ismacroExist){
            String macroEmpty = "Sorry, we cant picked up the macro name";
            String noMacro = macroNameRaw+" is not found in RM Plugin";
            if(macroNameRaw.equals("")){
                speakOut(macroEmpty); //speak out the respond
                showToastInMainThread(macroEmpty,false);
            }else {
                speakOut(noMacro); //speak out the respond
                showToastInMainThread(noMacro,false);
            }
        }else {
            if(macroExist != null){
                Intent intent = new Intent(this, MacroService.class);
                intent.putExtra(MacroService.EXTRA_MACRO_UUID, macroExist.uuid);
                intent.putExtra(MacroService.EXTRA_EXECUTED_BY,
                        getClass().getSimpleName());
                startService(intent);
            }
        }
    }

    /**
     * Runs every action a found device defines for the command, independently. For example, a
     * device with an "on" code, macro and task runs all three for "on". The "on" checks use flags
     * computed first, while the "off" checks test the fields inline. A missing device is only
     * spoken about, with no toast.
     */
    public void runAlexaDevice(boolean isAlexaDeviceFound, AlexaDevice singleDevice,String deviceNameRaw, String commandIs){
        Log.i(TAG, "Run alexa name: " + deviceNameRaw);
        boolean isSingle =false;
        boolean isMacro =false;
        boolean isTask =false;
        if(isAlexaDeviceFound){
            // A code is sent only when both its device info and code info are set.
            if(singleDevice.onDeviceInfo !=null &&singleDevice.onCodeInfo !=null ){
                isSingle = true;
            }else {
                isSingle = false;
            }

            if(singleDevice.onMacroUUID  !=null){
                isMacro =true;
            }else {
                isMacro =false;
            }

            if(singleDevice.onTaskerTaskUUID !=null){
                isTask = true;
            }else {
                isTask = false;
            }
        }


        if(!isAlexaDeviceFound){
            String deviceEmpty = "Sorry, we cant picked up the alexa name";
            String noDevice = deviceNameRaw +" is not found in RM Plugin";
            if(deviceNameRaw.equals("")){
                speakOut(deviceEmpty); //speak out the respond
            }else {
                speakOut(noDevice); //speak out the respond
            }
        }else{
            // The comparison is case-sensitive, so "On" matches neither branch.
            if(commandIs.equals("on")){
                if(isSingle){
                    testCode(singleDevice.onDeviceInfo, singleDevice.onCodeInfo);
                }
                if(isMacro){
                    testMacro(singleDevice.onMacroUUID);
                }
                if(isTask){
                    testTaskerTask(singleDevice.onTaskerTaskUUID);
                }
            }

            if(commandIs.equals("off")){
                if(singleDevice.offDeviceInfo !=null &&singleDevice.offCodeInfo !=null){
                    testCode(singleDevice.offDeviceInfo, singleDevice.offCodeInfo);
                }
                if(singleDevice.offMacroUUID !=null){
                    testMacro(singleDevice.offMacroUUID);
                }
                if(singleDevice.offTaskerTaskUUID !=null){
                    testTaskerTask(singleDevice.offTaskerTaskUUID);
                }
            }
        }
    }


    /**
     * Depth-first search for the first EditText whose package is PACKAGE_NAME_GOOGLE_NOW,
     * returning its text. If the node itself matches but has null text, its children are not
     * searched and "" is returned. A matching child with null text ends the whole search with "".
     */
    private String itterateThroughChildren(AccessibilityNodeInfo node) {
        if (node != null) {

            if (node.getClassName().equals("android.widget.EditText") && node.getPackageName().equals(PACKAGE_NAME_GOOGLE_NOW)) {
                if(node.getText() != null){
                    return node.getText().toString();
                }
            } else {
                for (int i = 0; i < node.getChildCount(); i++) {
                    AccessibilityNodeInfo childNodeView = node.getChild(i);
                    if (childNodeView != null) {
                        if (childNodeView.getClassName().equals("android.widget.EditText") && childNodeView.getPackageName().equals(PACKAGE_NAME_GOOGLE_NOW)) {
                            return childNodeView.getText() != null ? childNodeView.getText().toString() : "";
                        }

                        String childText = itterateThroughChildren(childNodeView);
                        // "" from a subtree means no match was found there, so the search moves on
                        // to the next sibling.
                        if (!childText.equals("")) {
                            return childText;

                        }

                    }
                }
            }
        }
        return "";
    }

    /**
     * Left empty, so a pending timer keeps running when the system interrupts the service.
     */
    @Override
    public void onInterrupt() {

    }

    /**
     * Launches the search activity in the package named by PACKAGE_NAME_GOOGLE_NOW with
     * ACTION_WEB_SEARCH, passing searchTerm as the query. Returns true once startActivity succeeds
     * and false when it throws, whether because the activity is missing or for any other reason.
     */
    public boolean googleNow(@NonNull Context ctx, @NonNull String searchTerm) {
        Log.i(TAG, "googleNow");
        Intent searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
        searchIntent.setComponent(new ComponentName(PACKAGE_NAME_GOOGLE_NOW,
                GOOGLE_VOICE_SEARCH_PACKAGE_NAME + ACTIVITY_GOOGLE_NOW_SEARCH));
        searchIntent.putExtra(SearchManager.QUERY, searchTerm);
        // FLAG_ACTIVITY_NEW_TASK is required because ctx is a service context, not an activity.
        searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            ctx.startActivity(searchIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "googleNow: ActivityNotFoundException");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "googleNow: Exception");
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {

            // A missing or unsupported language is only logged. speakOut still calls the engine
            // afterwards.
            int result = textToSpeech.setLanguage(Locale.US);

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "This Language is not supported");
            }

        } else {
            Log.e(TAG, "Initilization Failed!");
        }

    }

    private void speakOut(String text) {
        // QUEUE_FLUSH drops whatever is playing or queued, so only the most recent message is
        // heard.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * Reports which of deviceInfo or codeInfo is missing as a failure toast. Otherwise it sends on
     * a new thread so the caller returns without waiting for the send.
     */
    protected void testCode(final DeviceInfo deviceInfo, final CodeInfo codeInfo) {
        if (deviceInfo == null) {
            showToastInMainThread(getString(R.string.validation_please_select_device), false);
        } else if (codeInfo == null) {
            showToastInMainThread(getString(R.string.validation_please_select_valid_code), false);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BaseBroadcastReceiver.send(getBaseContext(), deviceInfo, codeInfo, true, true, false);
                }
            }).start();

        }
    }

    protected void testMacro(final String macroUUID) {
        // The macro is looked up again by UUID. A UUID no longer in DataManager shows the
        // invalid-macro message instead of starting MacroService.
        Macro model = DataManager.getInstance().getMacroByUUID(macroUUID);
        if (model == null) {
            showToastInMainThread(getString(R.string.validation_please_select_valid_macro), true);
        } else {

            String message = getString(R.string.executing_scene, model.name);
            showToastInMainThread(message, true);
            Intent intent = new Intent(this, MacroService.class);
            intent.putExtra(MacroService.EXTRA_MACRO_UUID, macroUUID);
            intent.putExtra(MacroService.EXTRA_EXECUTED_BY,
                    getClass().getSimpleName());
            startService(intent);
        }
    }

    protected void testTaskerTask(final String taskerTaskUUID) {
        TaskerTask model = DataManager.getInstance().getTaskerTaskByUUID(taskerTaskUUID);
        if (model == null) {
            showToastInMainThread(getString(R.string.validation_please_select_valid_tasker_task), false);
        } else {

            // The toast is formatted with the task's UUID, not its name.
            String message = getString(R.string.executing_tasker_task, taskerTaskUUID);
            showToastInMainThread(message, true);

            // A null state means the broadcast carries only the %requester variable.
            executeTaskerTask(taskerTaskUUID, null);
        }
    }

    /**
     * Returns true only when a TaskerIntent was broadcast. It returns false when testStatusString
     * reports a problem or when the UUID has no stored task; both cases show the message as a
     * failure. A true result means the broadcast was sent, not that the task ran.
     */
    public boolean executeTaskerTask(String taskerTaskUUID, DeviceState state) {
        boolean executed = false;
        // The application context is used both for the status check and for sending the broadcast.
        Context context = PluginApplication.getAppContext();

        String statusString = TaskerIntent.testStatusString(context);

        if (statusString != null) {
            Logger.e(statusString);
            showToastInMainThread(statusString, false);
        } else {

            TaskerTask taskerTask = DataManager.getInstance().getTaskerTaskByUUID(taskerTaskUUID);

            if (taskerTask == null) {
                statusString = context.getString(R.string.invalid_tasker_task, taskerTaskUUID);
                Logger.e(statusString);
                showToastInMainThread(statusString, false);
            } else {

                TaskerIntent i = new TaskerIntent(taskerTaskUUID);
                i.addLocalVariable("%requester", "RM Plugin");

                // %bri, %bri_normalized and %bri_percent all receive the same getBri value.
                if (state != null) {
                    i.addLocalVariable("%on", String.valueOf(state.isOn()));
                    i.addLocalVariable("%bri", String.valueOf(state.getBri()));
                    i.addLocalVariable("%bri_normalized", String.valueOf(state.getBri()));
                    i.addLocalVariable("%bri_percent", String.valueOf(state.getBri()));
                    i.addLocalVariable("%hue", String.valueOf(state.getHue()));
                    i.addLocalVariable("%sat", String.valueOf(state.getSat()));
                    i.addLocalVariable("%ct", String.valueOf(state.getCt()));

                    // Optional string fields are added only when set, so a missing one leaves its
                    // variable out entirely.
                    if (state.getEffect() != null) {
                        i.addLocalVariable("%effect", state.getEffect());
                    }

                    if (state.getAlert() != null) {
                        i.addLocalVariable("%alert", state.getAlert());
                    }

                    if (state.getColormode() != null) {
                        i.addLocalVariable("%colormode", state.getColormode());
                    }
                }
                context.sendBroadcast(i);
                executed = true;
            }
        }


        return executed;
    }

    /**
     * Reads the toast and notification settings once, on the calling thread. Success messages are
     * shown only where a setting allows it. Failures pass the outer gate regardless, but still
     * need one setting to be displayed. For example, with both settings off, a failure posts a
     * runnable that shows nothing.
     */
    private void showToastInMainThread(final String message, final boolean isSuccess) {
        final Context context = getBaseContext();
        final boolean settingsToast = SettingsManager.getInstance(context).getToastSetting();
        final boolean wearNotify = SettingsManager.getInstance(context).getNotifySetting();

        if (settingsToast || !isSuccess || wearNotify) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A Handler on the main looper runs the display code on the main thread,
                    // whichever thread called this method.
                    Handler mainHandler = new Handler(context.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {

                            if (isSuccess) {
                                if (settingsToast) {
                                    ToastUtil.showToastMessageWithSuperToast(context, message);
                                }

                                if (wearNotify) {
                                    ToastUtil.showNotification(context, message);
                                }
                            } else {
                                if (settingsToast) {
                                    ToastUtil.showErrorMessageWithSuperToast(context, message, null);
                                }

                                if (wearNotify) {
                                    ToastUtil.showErrorNotification(context, message);
                                }
                            }

                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }).start();
        }
    }


}
