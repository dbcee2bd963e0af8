/*
 * Runs a small HTTP server (NanoHTTPD) that poses as a networked lighting bridge, so that a voice
 * assistant can discover it and switch devices through it. A UPnP description XML answers
 * discovery, and the /api paths answer user creation, light listing, single-light lookup and state
 * changes. Each instance is built with a shared device list and a portIndex, and it exposes only
 * its own page of that list. A PUT that turns a light on or off is checked and then carried out on
 * a background thread: it sends an IR code, starts a macro service or broadcasts a task intent.
 * Progress and errors are posted as EventBus events and shown as toasts or notifications.
 */
package us.renlavex.tasker.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import de.greenrobot.event.EventBus;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import us.renlavex.tasker.R;
import us.renlavex.tasker.models.AlexaApiGetEventBus;
import us.renlavex.tasker.models.AlexaDescriptionXML;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.AlexaDiscovery.AlexaLogModel;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.hue.DeviceResponse;
import us.renlavex.tasker.models.hue.DeviceState;
import us.renlavex.tasker.models.hue.HueApiResponse;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.plugin.TaskerIntent;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.service.MacroService;
import us.renlavex.tasker.upnp.AlexaService;
import us.renlavex.tasker.utils.ToastUtil;

/**
 * Binds to all interfaces on the given port. serve() is synchronized, so one instance handles one
 * request at a time, while separate instances on other ports run independently.
 */
public class AmazonEchoWebServer extends NanoHTTPD
{
    public static final String LOG_TAG = "AlexaWebServer";

    public static final String MIME_JSON = "application/json";

    /**
     * Placeholders for replaceIntensityValue: the byte form is replaced with the raw 0-255 value
     * and the percent form with that value scaled to 0-100.
     */
    private static final String INTENSITY_BYTE = "${intensity.byte}";
    private static final String INTENSITY_PERCENT = "${intensity.percent}";

    /**
     * Username returned by every POST to /api, and the default key for GET paths under /lights
     * when no account segment can be split out.
     */
    private static final String HUE_USERNAME = "1028d66426293e821ecfd9ef1a0731df";

    /**
     * Used only as a lock object. Equal string literals are interned, so any code that
     * synchronizes on this same literal shares one monitor with getDevicesListWithPageIndex.
     */
    private static final String SYNCHRONIZE_DEVICE_LIST_ARRAY = "SYNCHRONIZE_DEVICE_LIST_ARRAY";

    /**
     * Host written into the URLBase of the discovery XML. It stays null until updateIpAddress is
     * called, and String.format then prints "null".
     */
    private String ipAddress;

    private Gson mGson = new Gson();
    /**
     * The list reference passed to the constructor is kept as is, so changes the caller makes to
     * it show up in the next listing.
     */
    private ArrayList<Object> allDevicesArrayList = null;

    /**
     * Page number that picks this server's slice of allDevicesArrayList. It also ends the
     * friendlyName in the discovery XML.
     */
    private int portIndex;

    public AmazonEchoWebServer(int port, int portIndex, ArrayList<Object> allDevicesArrayList)
    {
        // The server does not listen until the inherited NanoHTTPD start() is called.
        super("0.0.0.0", port);

        this.portIndex = portIndex;
        this.allDevicesArrayList = allDevicesArrayList;
    }

    /**
     * Every reply built here is 200 with a JSON MIME type, plus a wildcard CORS header so browser
     * pages from any origin can read it.
     */
    public static Response newFixedLengthResponse(String msg) {
        Response r = newFixedLengthResponse(Response.Status.OK, MIME_JSON, msg);
        r.addHeader("Access-Control-Allow-Origin", "*");
        return r;
    }

    public void updateIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void updateListener(EchoWebServerCallbackInterface listener) {
        this.listener = listener;
    }

    /**
     * Callback contract a host can register through updateListener. Each method receives this
     * server and a light count, and some also receive the light id.
     */
    public interface EchoWebServerCallbackInterface
    {
        void didHandleGetAllLights(AmazonEchoWebServer webServer, int lightCount);
        void didHandleGetLight(AmazonEchoWebServer webServer, int lightCount, String lightId);
        void didHandleControlLight(AmazonEchoWebServer webServer, int lightCount, String lightId);
        void didHandleSetupXml(AmazonEchoWebServer webServer, int lightCount);
    }

    private EchoWebServerCallbackInterface listener;

    public String friendlyName() {
        return "Hue Bridge";
    }

    public String modelName() {
        return "Emulated Socket";
    }

    /**
     * Unique per port, for example port 8080 gives "221517K018080". getDiscoveryResponseXML uses
     * this value as both the serial number and the UDN, so each port looks like a separate bridge.
     */
    private String serialNumber() {
        return "221517K01" + getListeningPort();
    }

    @Override
    public synchronized Response serve(IHTTPSession session)
    {
        Context context = PluginApplication.getAppContext();
        String uri = session.getUri();
        Response re;

        boolean appExpired = SettingsManager.getInstance(context).isTrialExpired();

        if (appExpired) {
            String errorMessage = "Thanks for trying out " + context.getString(R.string.app_name) + ". It has now expired.";

            // create params
            Map<String, String> params = session.getParms();
            // The request's own query parameters are reused as the reply body, with "msg" and
            // "status" added, and sent as a 403.
            params.put("msg", errorMessage);
            params.put("status", "failed");

            re = newFixedLengthResponse(Response.Status.FORBIDDEN, "text/html", mGson.toJson(params));
        }
        else if (uri.startsWith("/alive"))
        {
            re = handleKeepAlive();
        }
        else if (uri.endsWith(".xml"))
        {
            re = handleAmazonEchoDiscoveryXML(session);
        }
        else if (uri.startsWith("/api") && session.getMethod() == Method.POST)
        {
            re = handleAmazonEchoHueApiPost(session);
        }
        else if (uri.startsWith("/api") && session.getMethod() == Method.PUT)
        {
            re = handleAmazonEchoHueApiPut(session);
        }
        else if (uri.startsWith("/api") && session.getMethod() == Method.GET)
        {
            re = handleAmazonEchoHueApiGet(session);
        }
        else
        {
            String errorMessage = "Unknown request: " + uri;

            // Level 0 is the normal log level here (PUT uses 4 for a missing device). Every asset
            // request, such as icons or index.html, also passes through this branch and is logged
            // as unknown.
            AlexaLogModel alexaLogModel = new AlexaLogModel(0, errorMessage);
            EventBus.getDefault().post(alexaLogModel);

            // Anything not matched above is looked up as a file in the app's assets.
            re = handleFileCommand(session);
        }

        return re;
    }

    private Response handleKeepAlive() {
        return newFixedLengthResponse("{\"status\":\"ok\"}");
    }

    /**
     * Posts the request as an AlexaDescriptionXML event and as a log entry, and marks setup step
     * "5d" as passed before replying.
     */
    private Response handleAmazonEchoDiscoveryXML(IHTTPSession session)
    {
        String uri = session.getUri();

        String logMessage = "echoDiscoveryXML() " + uri + " (port " + getListeningPort() + ")";
        Logger.t(LOG_TAG).d(logMessage);

        AlexaDescriptionXML alexaDescriptionXML = new AlexaDescriptionXML(session);
        EventBus.getDefault().post(alexaDescriptionXML);

        AlexaLogModel alexaLogModel = new AlexaLogModel(0, logMessage);
        EventBus.getDefault().post(alexaLogModel);

        Context context = PluginApplication.getAppContext();
        SettingsManager.getInstance(context).setAlexaStepResult("5d", true);

        String resp = getDiscoveryResponseXML();
        Response r = newFixedLengthResponse(Response.Status.OK, "application/xml", resp);
        // The connection is closed after the reply and gzip is turned off, so the XML goes out as
        // a plain fixed-length body. The two headers are constant values.
        r.closeConnection(true);
        r.setGzipEncoding(false);
        r.addHeader("LAST-MODIFIED", "Sat, 01 Jan 2016 00:01:15 GMT");
        r.addHeader("SERVER", "Unspecified, UPnP/1.0, Unspecified");
        return r;
    }

    /**
     * The body is never read. Any POST under /api gets the same success array with HUE_USERNAME,
     * so user creation always succeeds.
     */
    private Response handleAmazonEchoHueApiPost(IHTTPSession session)
    {
        String uri = session.getUri();

        String logMessage = "HueApiPost() " + uri + " (port " + getListeningPort() + ")";
        Logger.t(LOG_TAG).d(logMessage);

        AlexaLogModel alexaLogModel = new AlexaLogModel(0, logMessage);
        EventBus.getDefault().post(alexaLogModel);

        String jsonResponse = "[{\"success\":{\"username\":\"" + HUE_USERNAME + "\"}}]";

        return newFixedLengthResponse(jsonResponse);
    }

    private Response handleAmazonEchoHueApiGet(IHTTPSession session)
    {
        String uri = session.getUri();

        String logMessage = "HueApiGet() " + uri + " (port " + getListeningPort() + ")";
        Logger.t(LOG_TAG).d(logMessage);

        AlexaLogModel alexaLogModel = new AlexaLogModel(0, logMessage);
        EventBus.getDefault().post(alexaLogModel);

        // Strips the prefix, for example "/api/abc/lights/xyz" becomes "abc/lights/xyz", so
        // segment 0 is the account key.
        String path = uri.replace("/api/", "");
        Logger.t(LOG_TAG).d("path: " + path + " (port " + getListeningPort() + ")");

        Response r;

        // With no devices at all, every GET, including the root listing, answers 404 with an empty
        // body.
        if (allDevicesArrayList == null || allDevicesArrayList.isEmpty()) {
            r = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "");
        } else {
            // Needs a slash before "lights". A path of just "lights", from "/api/lights", skips
            // this branch and gets the full root listing.
            if (path != null && path.contains("/lights")) {
                String key = HUE_USERNAME;
                try {
                    // For "abc/lights" the split is ["abc","lights"], so the key is "abc". For a
                    // bare "/lights" the split is ["","lights"] and the key becomes the empty
                    // segment.
                    if (path.split("/").length > 1) {
                        key = path.split("/")[0];
                    }
                } catch (Exception ex) {
                    // fall back to the default username
                }

                // The light list is a map from light id to name, built only from this server's
                // page, so each port lists its own devices.
                if (path.endsWith("/lights")) {
                    Logger.t(LOG_TAG).d("Hue API /lights request on port " + getListeningPort());

                    // the response for /lights will be a map<uuid, device name>
                    Map<String, String> hueApiLightsResponseMap = new HashMap<>();

                    // Tells listeners that a light listing was requested and marks setup step "5e"
                    // as passed.
                    AlexaApiGetEventBus alexaApiGetEventBus = new AlexaApiGetEventBus(session);
                    EventBus.getDefault().post(alexaApiGetEventBus);

                    Context context = PluginApplication.getAppContext();
                    SettingsManager.getInstance(context).setAlexaStepResult("5e", true);

                    Map<String, DeviceResponse> deviceResponseMap = getHashMapResponseForHueApi(portIndex);

                    for (Map.Entry<String, DeviceResponse> kvpair : deviceResponseMap.entrySet()) {
                        String uuid = kvpair.getKey();
                        DeviceResponse deviceResponse = kvpair.getValue();

                        hueApiLightsResponseMap.put(uuid, deviceResponse.getName());
                    }

                    String contents = mGson.toJson(hueApiLightsResponseMap);
                    r = newFixedLengthResponse(contents);

                } else if (path.contains("/lights/")){
                    // For "abc/lights/xyz" the split gives ["abc","lights","xyz"], so index 2 is
                    // the light id.
                    String lightId = path.split("/")[2];

                    Logger.t(LOG_TAG).d("Hue API /lights/" + lightId + " request on port " + getListeningPort());

                    // /api/<account>/lights/<light id>
                    // Eg: /api/1028d66426293e821ecfd9ef1a0731df/lights/kXn4aIVc0fk

                    Object deviceObj = getFullDeviceWithId(lightId);

                    // device not found
                    if (deviceObj == null) {
                        r = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "");
                    } else {
                        // we found the device. now let's get some data for it
                        String name = null;
                        String uuid = null;

                        // An AlexaDevice is identified by its uuid, a DeviceInfo by its mac. If
                        // the object is neither type, both values stay null and the next check
                        // answers 404.
                        if (deviceObj instanceof AlexaDevice) {
                            AlexaDevice alexaDevice = (AlexaDevice) deviceObj;

                            name = alexaDevice.name;
                            uuid = alexaDevice.uuid;
                        }

                        if (deviceObj instanceof DeviceInfo) {
                            DeviceInfo deviceInfo = (DeviceInfo) deviceObj;

                            name = deviceInfo.name;
                            uuid = deviceInfo.mac;
                        }

                        if (uuid == null || name == null) {
                            r = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "");
                        } else {
                            // if we get here, it means we found some data
                            // so now let's send back in json format

                            DeviceResponse deviceResponse = DeviceResponse.createResponse(name, uuid);

                            r = newFixedLengthResponse(mGson.toJson(deviceResponse));
                        }
                    }

                } else {
                    // Reached when the path contains "/lights" but neither ends with it nor has
                    // "/lights/" (for example "abc/lightsx"). It echoes the parsed key as a
                    // success username.
                    String jsonResponse = "[{\"success\":{\"username\":\"" + key + "\"}}]";
                    r = newFixedLengthResponse(jsonResponse);
                }
            } else {
                // Root listing, for example "/api/abc". It returns the full HueApiResponse, with
                // the light map of this page only.
                Logger.t(LOG_TAG).d("Hue API / request on port " + getListeningPort());

                Map<String, DeviceResponse> deviceResponseMap = getHashMapResponseForHueApi(portIndex);

                HueApiResponse hueApiResponse = new HueApiResponse();
                hueApiResponse.setLights(deviceResponseMap);

                r = newFixedLengthResponse(mGson.toJson(hueApiResponse));
            }
        }

        return r;
    }

    /**
     * Parses the body into a DeviceState and resolves the light id from the path. An AlexaDevice
     * must pass the data check, and then the action runs on a new thread. The success reply is
     * sent without waiting for that thread, so it does not report whether the action worked.
     */
    private Response handleAmazonEchoHueApiPut(IHTTPSession session)
    {
        String uri = session.getUri();

        String logMessage = "HueApiPut() " + uri + " (port " + getListeningPort() + ")";
        Logger.t(LOG_TAG).d(logMessage);

        AlexaLogModel alexaLogModel = new AlexaLogModel(0, logMessage);
        EventBus.getDefault().post(alexaLogModel);

        String postBody = AmazonEchoWebServer.getBodyString(session);
        // A missing or blank body, including the null that getBodyString returns when nothing
        // could be read, is a 400.
        if (postBody == null || postBody.trim().length() <= 0) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/html", "");
        } else {
            // get device state from json string
            DeviceState state = null;
            try {
                // Gson throws on malformed JSON and returns null for input that is only whitespace
                // or null. Both cases end in a 400.
                state = mGson.fromJson(postBody, DeviceState.class);
            } catch (Exception ex) {
                Logger.t(LOG_TAG).e("Failed to parse PUT request body to DeviceState class");
                ex.printStackTrace();
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/html", "");
            }

            if (state == null) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/html", "");
            } else {
                Response r;

                // "/api/abc/lights/xyz/state" becomes "abc/lights/xyz/state" and then
                // "abc/lights/xyz", which splits into three parts. Anything shorter is a 400.
                String path = uri.replace("/api/", "");
                path = path.replace("/state", "");

                String[] splitPath = path.split("/");

                if (splitPath.length < 3) {
                    r = newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/html", "");
                } else {
                    // /api/<account>/lights/<light id>
                    // Eg: /api/1028d66426293e821ecfd9ef1a0731df/lights/kXn4aIVc0fk

                    String lightId = splitPath[2];

                    Object deviceDataModel = getFullDeviceWithId(lightId);
                    if (deviceDataModel == null) {
                        logMessage = "Unable to find data model for device with ID " + lightId;
                        // Level 4 marks this as an error entry, unlike the level 0 used for normal
                        // progress.
                        AlexaLogModel notFoundLogModel = new AlexaLogModel(4, logMessage);
                        EventBus.getDefault().post(notFoundLogModel);

                        r = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "");
                    } else {
                        String dataModelName;

                        // grab data from devicedata model (deviceinfo or alexadevice)
                        if (deviceDataModel instanceof AlexaDevice) {
                            AlexaDevice alexa = (AlexaDevice) deviceDataModel;
                            dataModelName = alexa.name;
                        } else if (deviceDataModel instanceof DeviceInfo) {
                            DeviceInfo deviceInfo = (DeviceInfo) deviceDataModel;
                            dataModelName = deviceInfo.name;

                        } else {
                            // bad state. return
                            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html", "");
                        }

                        // log
                        if (state.isOn()) {
                            logMessage = "Alexa is asking to turn On " + dataModelName;
                        } else {
                            logMessage = "Alexa is asking to turn Off " + dataModelName;
                        }

                        AlexaLogModel stateLogModel = new AlexaLogModel(0, logMessage);
                        EventBus.getDefault().post(stateLogModel);
                        Logger.t(LOG_TAG).d(logMessage);

                        // --------------------------
                        // do sanity check on Alexa Device data
                        if (deviceDataModel instanceof AlexaDevice) {
                            AlexaDevice alexaDeviceFromModel = (AlexaDevice) deviceDataModel;
                            // The device is fetched again by uuid from DataManager, and that
                            // fetched instance, not the one found by light id, is checked and then
                            // executed. DeviceInfo devices skip this check and go straight to
                            // execution.
                            AlexaDevice correctAlexaDevice = DataManager.getInstance().getAlexaDeviceByUUID(alexaDeviceFromModel.uuid);

                            if (correctAlexaDevice == null) {
                                String sanityCheckErrorMsg = "Invalid data for Alexa Device with name: " + dataModelName;
                                Logger.t(LOG_TAG).e(sanityCheckErrorMsg);
                                showToastInMainThread(sanityCheckErrorMsg, false);

                                // A failed check answers 500 and nothing is executed. The reasons
                                // have already been logged and shown as a toast.
                                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html", "");
                            } else {
                                boolean sanityCheckResult = sanityCheckAlexaDeviceData(state, correctAlexaDevice);
                                if (!sanityCheckResult) {
                                    String sanityCheckErrorMsg = "Failed data sanity check Alexa Device with name: " + dataModelName;
                                    Logger.t(LOG_TAG).e(sanityCheckErrorMsg);

                                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html", "");
                                } else {
                                    String sanityCheckMsg = "Pass data sanity check Alexa Device with name: " + dataModelName;
                                    Logger.t(LOG_TAG).i(sanityCheckMsg);
                                }

                                // if all passes, then we save deviceDataModel as correctAlexaDevice
                                deviceDataModel = correctAlexaDevice;
                            }
                        }
                        // --------------------------

                        // handle device state
                        final DeviceState finalState = state;
                        final Object finalModel = deviceDataModel;
                        new Thread(new Runnable() {
                            @Override
                            public void run()
                            {
                                handleDeviceState(finalModel, finalState);
                            }
                        }).start();

                        // prepare success response
                        String body;

                        // Echoes the requested on value under the key "/lights/<id>/state/on". For
                        // id "xyz" and on=true the body is
                        // [{"success":{"/lights/xyz/state/on":true}}].
                        if (state.isOn()) {
                            body = "[{\"success\":{\"/lights/" + lightId + "/state/on\":true}}]";
                        } else {
                            body = "[{\"success\":{\"/lights/" + lightId + "/state/on\":false}}]";
                        }

                        r = newFixedLengthResponse(body);
                    }
                }

                return r;
            }
        }
    }

    /**
     * Returns true only if all of these hold. A command is set for the requested direction. Any
     * macro it names for that direction still exists. The task bridge reports ready whenever the
     * device has a task in either direction. Any task it names for that direction still exists.
     * Each failure logs, shows an error toast and returns false at once.
     */
    private boolean sanityCheckAlexaDeviceData(DeviceState state, AlexaDevice alexaDevice) {
        boolean result = false;

        // Any of the code, the macro uuid or the task uuid counts as a configured command. If all
        // three are null for the requested direction, the check fails.
        if (state.isOn() && alexaDevice.onCodeInfo == null && alexaDevice.onMacroUUID == null && alexaDevice.onTaskerTaskUUID == null) {

            String sanityCheckErrorMsg = "ON command is null for Alexa Device " + alexaDevice.name;
            Logger.t(LOG_TAG).e(sanityCheckErrorMsg);
            showToastInMainThread(sanityCheckErrorMsg, false);

        } else if (!state.isOn() && alexaDevice.offCodeInfo == null && alexaDevice.offMacroUUID == null && alexaDevice.offTaskerTaskUUID == null) {

            String sanityCheckErrorMsg = "OFF command is null for Alexa Device " + alexaDevice.name;
            Logger.t(LOG_TAG).e(sanityCheckErrorMsg);
            showToastInMainThread(sanityCheckErrorMsg, false);

        } else {

            // --------------------------
            // check for valid macro
            {
                if (state.isOn() && alexaDevice.onMacroUUID != null) {
                    Macro macro = DataManager.getInstance().getMacroByUUID(alexaDevice.onMacroUUID);
                    if (macro == null) {
                        String sanityCheckErrorMsg = "Invalid Macro for ON command in Alexa Device " + alexaDevice.name + "\nDid you delete this Macro?";
                        Logger.t(LOG_TAG).e(sanityCheckErrorMsg);
                        showToastInMainThread(sanityCheckErrorMsg, false);

                        return result;
                    }
                }

                if (!state.isOn() && alexaDevice.offMacroUUID != null) {
                    Macro macro = DataManager.getInstance().getMacroByUUID(alexaDevice.offMacroUUID);
                    if (macro == null) {
                        String sanityCheckErrorMsg = "Invalid Macro for OFF command in Alexa Device " + alexaDevice.name + "\nDid you delete this Macro?";
                        Logger.t(LOG_TAG).e(sanityCheckErrorMsg);
                        showToastInMainThread(sanityCheckErrorMsg, false);

                        return result;
                    }
                }
            }
            // --------------------------

            // test tasker task
            {
                // Either direction counts. A device with only an OFF task still runs the
                // availability test when an ON request arrives.
                boolean isTaskerMode = alexaDevice.onTaskerTaskUUID != null || alexaDevice.offTaskerTaskUUID != null;

                if (isTaskerMode) {
                    Context context = PluginApplication.getAppContext();
                    String testStatusString = TaskerIntent.testStatusString(context);
                    // A non-null status string is treated as an error message, and null as ready.
                    if (testStatusString != null) {
                        Logger.t(LOG_TAG).e(testStatusString);
                        showToastInMainThread(testStatusString, false);

                        return result;
                    }
                }
            }
            // --------------------------

            // check tasker task
            {
                if (state.isOn() && alexaDevice.onTaskerTaskUUID != null) {
                    TaskerTask taskerTask = DataManager.getInstance().getTaskerTaskByUUID(alexaDevice.onTaskerTaskUUID);
                    if (taskerTask == null) {
                        String sanityCheckErrorMsg = "Invalid Tasker task '" + alexaDevice.onTaskerTaskUUID + "' for ON command in Alexa Device " + alexaDevice.name + "\nDid you disable Tasker or rename this task in Tasker?";
                        Logger.t(LOG_TAG).e(sanityCheckErrorMsg);
                        showToastInMainThread(sanityCheckErrorMsg, false);

                        return result;
                    }
                }

                if (!state.isOn() && alexaDevice.offTaskerTaskUUID != null) {
                    TaskerTask taskerTask = DataManager.getInstance().getTaskerTaskByUUID(alexaDevice.offTaskerTaskUUID);
                    if (taskerTask == null) {
                        String sanityCheckErrorMsg = "Invalid Tasker task '" + alexaDevice.offTaskerTaskUUID + "' for OFF command in Alexa Device " + alexaDevice.name + "\nDid you disable Tasker or rename this task in Tasker?";
                        Logger.t(LOG_TAG).e(sanityCheckErrorMsg);
                        showToastInMainThread(sanityCheckErrorMsg, false);

                        return result;
                    }
                }
            }
            // --------------------------

            result = true;
        }

        return result;
    }

    /**
     * Maps the request path to an asset name by dropping the leading slash. The MIME type comes
     * from the suffix: "/index.html" gives "index.html" with text/html, and unknown suffixes fall
     * back to text/plain. The asset stream is sent as a chunked response.
     */
    private Response handleFileCommand(IHTTPSession session)
    {
        String path = session.getUri().substring(1); // Remove leading /
        Logger.t(LOG_TAG).d("handleFileCommand() " + path + " (port " + getListeningPort() + ")");

        String mime = "text/plain";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            mime = "image/jpeg";
        } else if (path.endsWith(".png")) {
            mime = "image/png";
        } else if (path.endsWith(".ico")) {
            mime = "image/x-icon";
        } else if (path.endsWith(".css")) {
            mime = "text/css";
        } else if (path.endsWith(".js")) {
            mime = "application/javascript";
        } else if (path.endsWith(".json")) {
            mime = "application/json";
        } else if (path.endsWith(".xml")) {
            mime = "application/xml";
        } else if (path.endsWith(".ttf")) {
            mime = "application/x-font-ttf";
        } else if (path.endsWith(".otf")) {
            mime = "application/x-font-otf";
        } else if (path.endsWith(".woff")) {
            mime = "application/font-woff";
        } else if (path.endsWith(".woff2")) {
            // ".woff2" never matches the ".woff" test above, because the string comparison is on
            // the whole suffix.
            mime = "application/font-woff2";
        } else if (path.endsWith(".eot")) {
            mime = "application/vnd.ms-fontobject";
        } else if (path.endsWith(".svg")) {
            mime = "image/svg+xml";
        } else if (path.endsWith(".html")) {
            mime = "text/html";
        }

        Response r;

        try {
            Context context = PluginApplication.getAppContext();
            InputStream is = context.getAssets().open(path);
            r = newChunkedResponse(Response.Status.OK, mime, is);
        } catch (FileNotFoundException e) {
            String msg = "404 - File not found\n<br/><br/>\n" + e.getMessage();
            // The error bodies reuse the MIME type chosen from the suffix, so a missing .png still
            // answers with image/png.
            r = newFixedLengthResponse(Response.Status.NOT_FOUND, mime, msg);
        } catch (Exception e) {
            String msg = "500 - Internal server error\n<br/><br/>\n" + e.getMessage();
            r = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, mime, msg);
        }

        return r;
    }

    /**
     * The lowercase header is read first and the capitalized one second, so the second wins if
     * both exist. With neither present the result is 0, and a non-numeric value throws
     * NumberFormatException.
     */
    private static int getContentLength(IHTTPSession session)
    {
        int contentLength = 0;

        if (session.getHeaders().containsKey("content-length")) {
            contentLength = Integer.parseInt(session.getHeaders().get("content-length"));
        }

        if (session.getHeaders().containsKey("Content-Length")) {
            contentLength = Integer.parseInt(session.getHeaders().get("Content-Length"));
        }

        return contentLength;
    }

    /**
     * Tries body sources in a fixed order and returns the first that is not blank: the query
     * string, the parsed "postData" field, the file named by the "content" field, and finally the
     * raw input stream. A null session returns null.
     */
    private static String getBodyString(IHTTPSession session)
    {
        String postBody = null;

        if (session == null) {
            return postBody;
        }

        HashMap<String, String> map = new HashMap<>();
        try {
            // parseBody fills the map, and for some requests it writes the body to a temporary
            // file whose path ends up under "content". A failure is only printed, and the method
            // goes on with whatever the map holds.
            session.parseBody(map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String query = session.getQueryParameterString();
        // The query string comes first, so a PUT that carries query parameters yields them instead
        // of its JSON body.
        if (query != null && query.trim().length() > 0) {
            postBody = query;
        } else {
            // try using get post data
            postBody = map.get("postData");
            if (postBody == null || postBody.trim().length() <= 0) {
                // try to get post data from content
                String content = map.get("content");
                if (content != null && content.trim().length() > 0) {
                    // "content" may be a path to a temporary file holding the post data
                    postBody = getStringFromFile(content);
                    if (postBody != null && postBody.trim().length() > 0) {
                        return postBody;
                    }
                }

                // this happens when body has json data
                int bytesAvailableToRead = 0;
                // available() reports only what is already buffered. If it is 0, the branch below
                // is skipped and the method returns null even when Content-Length is positive.
                try {
                    bytesAvailableToRead = session.getInputStream().available();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                int contentLength = 0;
                if (session.getHeaders().containsKey("content-length")) {
                    contentLength = Integer.parseInt(session.getHeaders().get("content-length"));
                }

                if (session.getHeaders().containsKey("Content-Length")) {
                    contentLength = Integer.parseInt(session.getHeaders().get("Content-Length"));
                }

                Logger.t(LOG_TAG).d("content-length: " + contentLength + " • available: " + bytesAvailableToRead);

                // try to use content-length
                if (contentLength > 0 && bytesAvailableToRead > 0) {
                    try {
                        ByteArrayOutputStream contentBuffer = new ByteArrayOutputStream();
                        byte[] chunk = new byte[1024];
                        int remaining = contentLength;
                        int n;
                        // Reads at most contentLength bytes in 1024-byte chunks. For 2500 bytes,
                        // full reads give 1024, 1024 and 452, and an early -1 stops the loop with
                        // what was read so far.
                        while (remaining > 0 && (n = session.getInputStream().read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
                            contentBuffer.write(chunk, 0, n);
                            remaining -= n;
                        }
                        postBody = new String(contentBuffer.toByteArray());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // then try to read out all the remaining data from inputStream and keep the last content-length bytes
                    try {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                        int nRead;
                        byte[] data = new byte[1024];

                        while ((nRead = session.getInputStream().read(data)) != -1) {
                            buffer.write(data, 0, nRead);
                        }

                        byte[] allDataBytes = buffer.toByteArray();

                        // Takes the last contentLength bytes of whatever remains in the stream. If
                        // fewer remain, the start index is negative and copyOfRange throws. The
                        // exception is printed and the value from the first pass is returned.
                        byte[] postBodyBytes = Arrays.copyOfRange(allDataBytes, allDataBytes.length - contentLength, allDataBytes.length);

                        // new String(byte[]) decodes with the platform default charset.
                        postBody = new String(postBodyBytes);

                        return postBody;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    postBody = null;
                }
            }
        }

        return postBody;
    }

    /**
     * Reads line by line and appends "\n" after each line, so "\r\n" endings become "\n" and
     * non-empty input always ends with a newline. Closing the reader also closes the stream passed
     * in.
     */
    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;

        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }

        reader.close();

        return sb.toString();
    }

    /**
     * Returns null if the file cannot be opened or read. Callers treat that the same as an empty
     * body.
     */
    private static String getStringFromFile(String filePath) {
        String content = null;

        try {
            File fl = new File(filePath);
            FileInputStream fin = new FileInputStream(fl);
            content = convertStreamToString(fin);

            // Make sure you close all streams.
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return content;
    }

    /**
     * Only one kind of placeholder is replaced: if the message has the byte placeholder, any
     * percent placeholder is left as it is. For intensity 128 the percent is round(128/255*100) =
     * round(50.2) = 50, and 255 gives 100. A null message gives "".
     */
    protected String replaceIntensityValue(String message, int intensity)
    {
        String replacementString = "";

        if (message == null) {
            return replacementString;
        }

        replacementString = message;

        if (message.contains(INTENSITY_BYTE))
        {
            // Replace the variable with the raw intensity value in the message
            replacementString = message.replace(INTENSITY_BYTE, String.valueOf(intensity));
        }

        else if (message.contains(INTENSITY_PERCENT))
        {
            // convert from byte value to percentage
            int percentBrightness = (int) Math.round((intensity / 255.0) * 100);

            // Now replace the variable with the actual value in the message
            replacementString = message.replace(INTENSITY_PERCENT, String.valueOf(percentBrightness));
        }

        return replacementString;
    }

    /**
     * Toasts must run on the UI thread, so the work is posted to the main looper. Callers include
     * the background thread started by PUT. The early return applies only to success messages when
     * both toasts and notifications are off. Failure messages are always posted, and the Runnable
     * then shows nothing if both settings are off.
     */
    private void showToastInMainThread(String message, boolean success) {
        Context context = PluginApplication.getAppContext();
        final boolean settingsToast = SettingsManager.getInstance(context).getToastSetting();
        final boolean wearNotify = SettingsManager.getInstance(context).getNotifySetting();

        if (!settingsToast && success && !wearNotify) {
            return;
        }

        Handler handler = new Handler(context.getMainLooper());

        final Runnable myRunnable = new Runnable(){
            public void run(){
                if (success) {
                    if (settingsToast) {
                        ToastUtil.showToastMessageWithSuperToast(context, message);
                    }

                    if (wearNotify) {
                        ToastUtil.showNotification(context, message);
                    }
                } else {
                    if (settingsToast) {
                        ToastUtil.showErrorMessageWithSuperToast(context, message, LOG_TAG);
                    }

                    if (wearNotify) {
                        ToastUtil.showErrorNotification(context, message);
                    }
                }
            }
        };

        handler.post(myRunnable);
    }

    /**
     * @return An Object with a datamodel type of either AlexaDevice or DeviceInfo.
     */
    private Object getFullDeviceWithId(String deviceId) {
        // AlexaDevice uuids are checked before DeviceInfo macs, so an id that matches both
        // resolves to the AlexaDevice.
        AlexaDevice alexaDevice = DataManager.getInstance().getAlexaDeviceByUUID(deviceId);

        if (alexaDevice == null) {
            // it's not an Alexa Device. Let's check devicestore for normal RM device
            DeviceInfo deviceInfo = DataManager.getInstance()
                    .getDeviceInfoWithMac(deviceId);

            if (deviceInfo != null) {
                return deviceInfo;
            } else {
                return null;
            }
        } else {
            return alexaDevice;
        }
    }

    /**
     * Builds the id-to-DeviceResponse map for one page. Entries whose id or name is null are
     * skipped, and a repeated id keeps the last entry. HashMap order is not defined, so the JSON
     * key order can change between calls.
     */
    private Map<String, DeviceResponse> getHashMapResponseForHueApi(int portIndex) {
        Map<String, DeviceResponse> hueApiLightsResponseMap = new HashMap<>();

        // get list
        ArrayList<Object> devicesListWithPageIndex = getDevicesListWithPageIndex(portIndex);
        if (devicesListWithPageIndex == null || devicesListWithPageIndex.isEmpty()) {
            return hueApiLightsResponseMap;
        }

        for (Object object : devicesListWithPageIndex) {
            String deviceName = null;
            String lightId = null;

            // try to get name & mac etc
            if (object instanceof AlexaDevice) {
                AlexaDevice alexaDevice = (AlexaDevice) object;
                deviceName = alexaDevice.name;
                lightId = alexaDevice.uuid;
            }

            if (object instanceof DeviceInfo) {
                DeviceInfo deviceInfo = (DeviceInfo) object;
                deviceName = deviceInfo.name;
                lightId = deviceInfo.mac;
            }

            if (lightId != null && deviceName != null) {
                DeviceResponse deviceResponse = DeviceResponse.createResponse(deviceName, lightId);
                hueApiLightsResponseMap.put(lightId, deviceResponse);
            }
        }

        return hueApiLightsResponseMap;
    }

    /**
     * Copies the page [index*N, index*N+N-1], where N is DEVICES_PER_WEB_SERVER, and cuts it short
     * at the list's end. With N = 10, index 2 takes positions 20 to 29, and a list of 25 gives 5
     * entries. An index past the end gives an empty list.
     */
    private ArrayList<Object> getDevicesListWithPageIndex(int index) {
        ArrayList<Object> result = new ArrayList<>();

        // The copy is taken under the shared string lock, so code that changes the list under the
        // same lock cannot change it halfway through the copy.
        synchronized (SYNCHRONIZE_DEVICE_LIST_ARRAY) {
            int lastIndex = allDevicesArrayList.size();

            int startIndex = index * AlexaService.DEVICES_PER_WEB_SERVER;
            int endIndex = startIndex + AlexaService.DEVICES_PER_WEB_SERVER - 1;

            for (int i = startIndex; i <= endIndex; i++) {
                if (i >= lastIndex) {
                    break;
                }

                Object object = allDevicesArrayList.get(i);
                result.add(object);
            }
        }

        return result;
    }

    /**
     * Picks the on or off path from the parsed state. The returned flag means the action was
     * dispatched, not that the device responded.
     */
    private boolean handleDeviceState(Object deviceLike, DeviceState deviceState) {
        boolean success = false;

        if (deviceState.isOn()) {
            success = turnOnDevice(deviceLike, deviceState);
        } else {
            success = turnOffDevice(deviceLike, deviceState);
        }

        return success;
    }

    /**
     * A plain DeviceInfo gets a new CodeInfo(true). An AlexaDevice uses the first of these that is
     * configured: a code with its target device (both must be set), then a macro, then a task. If
     * none is set, the result is false.
     */
    private boolean turnOnDevice(Object deviceLike, DeviceState deviceState) {
        boolean success = false;

        if (deviceLike instanceof DeviceInfo) {
            DeviceInfo deviceInfo = (DeviceInfo) deviceLike;

            CodeInfo codeInfo = new CodeInfo(true);
            success = sendCode(deviceInfo, codeInfo);
        } else if (deviceLike instanceof AlexaDevice) {
            AlexaDevice alexaDevice = (AlexaDevice) deviceLike;

            boolean isSingleDevice = alexaDevice.onDeviceInfo != null && alexaDevice.onCodeInfo != null;
            boolean isMacroMode = alexaDevice.onMacroUUID != null;
            boolean isTaskerTaskMode = alexaDevice.onTaskerTaskUUID != null;

            if (isSingleDevice) {
                success = sendCode(alexaDevice.onDeviceInfo, alexaDevice.onCodeInfo);
            } else if (isMacroMode) {
                success = executeMacro(alexaDevice.onMacroUUID);
            } else if (isTaskerTaskMode) {
                success = executeTaskerTask(alexaDevice.onTaskerTaskUUID, deviceState);
            }
        }

        return success;
    }

    /**
     * Mirror of turnOnDevice: it reads the off fields and builds CodeInfo(false) for a plain
     * device.
     */
    private boolean turnOffDevice(Object deviceLike, DeviceState deviceState) {
        boolean success = false;

        if (deviceLike instanceof DeviceInfo) {
            DeviceInfo deviceInfo = (DeviceInfo) deviceLike;

            CodeInfo codeInfo = new CodeInfo(false);
            success = sendCode(deviceInfo, codeInfo);
        } else if (deviceLike instanceof AlexaDevice) {
            AlexaDevice alexaDevice = (AlexaDevice) deviceLike;

            boolean isSingleDevice = alexaDevice.offDeviceInfo != null && alexaDevice.offCodeInfo != null;
            boolean isMacroMode = alexaDevice.offMacroUUID != null;
            boolean isTaskerTaskMode = alexaDevice.offTaskerTaskUUID != null;

            if (isSingleDevice) {
                success = sendCode(alexaDevice.offDeviceInfo, alexaDevice.offCodeInfo);
            } else if (isMacroMode) {
                success = executeMacro(alexaDevice.offMacroUUID);
            } else if (isTaskerTaskMode) {
                success = executeTaskerTask(alexaDevice.offTaskerTaskUUID, deviceState);
            }
        }

        return success;
    }

    /**
     * Refuses a null device or code with a logged error and a toast. Otherwise it swaps in the
     * cached DeviceInfo from DataManager before sending, and returns true as soon as the send is
     * handed off.
     */
    private boolean sendCode(DeviceInfo deviceInfo, CodeInfo codeInfo) {
        boolean result = false;

        if (deviceInfo == null) {
            String message = "DeviceInfo is empty in AmazonEchoWebServer.sendCode()";
            Logger.t(LOG_TAG).e(message);

            showToastInMainThread(message, false);
        } else if (codeInfo == null) {
            String message = "CodeInfo is empty in AmazonEchoWebServer.sendCode()";
            Logger.t(LOG_TAG).e(message);

            showToastInMainThread(message, false);
        } else {
            // We have to get the latest version of deviceinfo from devicestore
            DeviceInfo updatedDeviceInfoFromDataStore = DataManager.getInstance().getNewerCachedDeviceInfo(deviceInfo);

            // send codeinfo to device
            Context context = PluginApplication.getAppContext();
            BaseBroadcastReceiver.send(context, updatedDeviceInfoFromDataStore, codeInfo, false, true, false);

            result = true;
        }

        return result;
    }

    /**
     * The macro is looked up again, because it could be deleted after the data check. Execution is
     * left to MacroService, which receives the macro uuid and this class's simple name as the
     * caller, so true only means the service was started.
     */
    private boolean executeMacro(String macroUUID) {
        boolean result = false;

        Macro macro = DataManager.getInstance().getMacroByUUID(macroUUID);

        if (macro == null) {
            String message = "Macro is null in AmazonEchoWebServer.executeMacro()";
            Logger.t(LOG_TAG).e(message);

            showToastInMainThread(message, false);
        } else {
            Context context = PluginApplication.getAppContext();

            Intent macroIntent = new Intent(context, MacroService.class);

            macroIntent.putExtra(MacroService.EXTRA_MACRO_UUID, macroUUID);
            macroIntent.putExtra(MacroService.EXTRA_EXECUTED_BY, this.getClass().getSimpleName());

            context.startService(macroIntent);

            result = true;
        }

        return result;
    }

    /**
     * The availability test is repeated here, because plain DeviceInfo paths and later state
     * changes can reach this method without the data check. The DeviceState fields are passed as
     * local variables of the task.
     */
    private boolean executeTaskerTask(String taskerTaskUUID, DeviceState deviceState) {
        boolean result = false;

        Context context = PluginApplication.getAppContext();

        String testStatusString = TaskerIntent.testStatusString(context);
        if (testStatusString != null) {
            Logger.t(LOG_TAG).e(testStatusString);
            showToastInMainThread(testStatusString, false);

            return result;
        }

        TaskerIntent taskerIntent = new TaskerIntent(taskerTaskUUID);
        taskerIntent.addLocalVariable("%requester", "RM Plugin");

        if (deviceState != null) {
            taskerIntent.addLocalVariable("%on", String.valueOf(deviceState.isOn()));
            taskerIntent.addLocalVariable("%bri", String.valueOf(deviceState.getBri()));
            // %bri_normalized receives the same getBri() value as %bri. Only %bri_percent is
            // scaled.
            taskerIntent.addLocalVariable("%bri_normalized", String.valueOf(deviceState.getBri()));
            taskerIntent.addLocalVariable("%bri_percent", String.valueOf(deviceState.getBriPercent()));
            taskerIntent.addLocalVariable("%hue", String.valueOf(deviceState.getHue()));
            taskerIntent.addLocalVariable("%sat", String.valueOf(deviceState.getSat()));
            taskerIntent.addLocalVariable("%ct", String.valueOf(deviceState.getCt()));

            // Optional text fields are added only when present, so the task sees them as unset
            // instead of the string "null".
            if (deviceState.getEffect() != null) taskerIntent.addLocalVariable("%effect", deviceState.getEffect());
            if (deviceState.getAlert() != null) taskerIntent.addLocalVariable("%alert", deviceState.getAlert());
            if (deviceState.getColormode() != null) taskerIntent.addLocalVariable("%colormode", deviceState.getColormode());
        }

        // A broadcast has no reply, so true means only that the intent was sent.
        context.sendBroadcast(taskerIntent);

        result = true;

        return result;
    }

    private String getDiscoveryResponseXML()
    {
        String serialNumber = serialNumber();
        String uuid = serialNumber;
        String portNumber = Integer.toString(this.getListeningPort());

        Object[] params = new Object[]{ ipAddress, portNumber, portIndex, serialNumber, uuid };

        return String.format(hueTemplate, params);
    }

    /**
     * Holds exactly five %s slots, matching the order of the params array in
     * getDiscoveryResponseXML, so adding a slot needs a matching argument. The relative
     * presentationURL and icon URLs resolve against URLBase, and those requests end up in
     * handleFileCommand, which serves them from assets.
     */
    private static final String hueTemplate =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n" +
                    "<specVersion>\n" +
                        "<major>1</major>\n" +
                        "<minor>0</minor>\n" +
                    "</specVersion>\n" +
                    "<URLBase>http://%s:%s/</URLBase>\n" +
                    "<device>\n" +
                        "<deviceType>urn:schemas-upnp-org:device:basic:1</deviceType>\n" +
                        "<friendlyName>Amazon-Echo-RM-Bridge %s</friendlyName>\n" +
                        "<manufacturer>Royal Philips Electronics</manufacturer>\n" +
                        "<manufacturerURL>http://vendor.example</manufacturerURL>\n" +
                        "<modelDescription>Philips hue Personal Wireless Lighting</modelDescription>\n" +
                        "<modelName>Philips hue bridge 2012</modelName>\n" +
                        "<modelNumber>929000226503</modelNumber>\n" +
                        "<modelURL>http://vendor.example</modelURL>\n" +
                        "<serialNumber>%s</serialNumber>\n" +
                        "<UDN>uuid:%s</UDN>\n" +
                        "<serviceList>\n" +
                            "<service>\n" +
                                "<serviceType>(null)</serviceType>\n" +
                                "<serviceId>(null)</serviceId>\n" +
                                "<controlURL>(null)</controlURL>\n" +
                                "<eventSubURL>(null)</eventSubURL>\n" +
                                "<SCPDURL>(null)</SCPDURL>\n" +
                            "</service>\n" +
                        "</serviceList>\n" +
                        "<presentationURL>index.html</presentationURL>\n" +
                        "<iconList>\n" +
                            "<icon>\n" +
                                "<mimetype>image/png</mimetype>\n" +
                                "<height>48</height>\n" +
                                "<width>48</width>\n" +
                                "<depth>24</depth>\n" +
                                "<url>android-icon-48x48.png</url>\n" +
                            "</icon>\n" +
                            "<icon>\n" +
                                "<mimetype>image/png</mimetype>\n" +
                                "<height>120</height>\n" +
                                "<width>120</width>\n" +
                                "<depth>24</depth>\n" +
                                "<url>apple-icon-120x120.png</url>\n" +
                            "</icon>\n" +
                        "</iconList>\n" +
                    "</device>\n" +
                "</root>\n";
}
