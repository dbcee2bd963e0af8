/*
 * Wraps the NetworkAPI device SDK in a lazily created singleton that turns per-device requests
 * into JSON strings, passes them to the SDK's init, probe, pair, firmware, state and dnaControl
 * calls, and parses the JSON replies with Gson. broadlinkInitNetwork has to succeed first: it
 * fills the static mFilepath with the parse-file directory and runs SDKInit, which sets
 * isInitialized. Most device operations go through broadlinkExecuteCommand, which names the .bl
 * and .pat files for the device's display typecode and adds a request object keyed by a request
 * name such as rm_send_req_t. The typed helpers then read their value from response/<name>_res_t.
 * Paired devices are kept in selectedDevices, guarded by a lock on a constant string.
 */
package com.example.broadlinksdkdemo;

import android.content.Context;

import cn.com.broadlink.networkapi.NetworkAPI;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import us.renlavex.tasker.managers.DataManager;

public class BroadlinkAPINew extends BroadlinkAPI
{	
	private static final String typelicense = "YOUR_BROADLINK_TYPE_LICENSE";
	private static final String userlicense = "YOUR_BROADLINK_USER_LICENSE";

	/**
	 * Shared by every instance. setupmFilePath sets it, and createControlJsonString rebuilds it
	 * when it is still null or empty.
	 */
	public static String mFilepath;

	/**
	 * Only mid_SDKInit sets this to true, when SDKInit replies with code 0. A failed init leaves
	 * it false, so the next broadlinkInitNetwork call tries again.
	 */
	private boolean isInitialized = false;
	private Context mContext = null;

	/**
	 * If getInstanceBlNetworkUnit throws, mNetworkAPI stays null but the object is still built.
	 * isInitialized then reports false, and broadlinkExecuteCommand logs and returns null.
	 */
	protected BroadlinkAPINew(Context context)
	{
		this.mContext = context;
		isInitialized = false;		
		
		try {
			mNetworkAPI = NetworkAPI.getInstanceBlNetworkUnit(this.mContext);
		} catch (Exception e) {
			Logger.e(this.getClass().getSimpleName(), "Check app permissions");
			Logger.e(this.getClass().getSimpleName(), ""+e);
		}
	}
	
	private static BroadlinkAPINew instance = null;
	/**
	 * The context from the first call is kept. Later calls return the same instance and ignore
	 * their argument.
	 */
	public static BroadlinkAPINew getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new BroadlinkAPINew(context);
		}				
		return instance;
	}
	
	@Override
	public boolean isInitialized()
	{
		if(mNetworkAPI == null)
		{
			return false;
		}
		
		if(instance == null)
		{
			return false;
		}
		
		return isInitialized;
	}
	
    private String broadlinkUserLicense()
    {
        return "YOUR_BROADLINK_USER_LICENSE";
    }
    
    private String broadlinkTypeLicense()
    {
        return "YOUR_BROADLINK_TYPE_LICENSE";
    }

    /**
     * Base parameters for SDKInit. mid_SDKInit adds the filepath key before sending them.
     */
    private JsonObject broadlinkStandardParams()
    {
        JsonObject jsonObjectParams = new JsonObject();
        jsonObjectParams.addProperty("typelicense", broadlinkTypeLicense());
        jsonObjectParams.addProperty("userlicense", broadlinkUserLicense());
        return jsonObjectParams;
    }
    
    /**
     * Used as the lock object. Java interns string literals, so every reference to this constant
     * locks the same monitor.
     */
    private static final String SYNCHRONIZE_SELECTED_DEVICES_ARRAY = "SYNCHRONIZE_SELECTED_DEVICES_ARRAY";
    /**
     * Stays null until broadlinkInitNetwork or addDevice creates it. isDeviceAdded treats null as
     * an empty list.
     */
    private ArrayList<DeviceInfo> selectedDevices;
	
    /**
     * Taken from the "version" field of the SDKInit reply. Stays null when that field is missing
     * or unreadable.
     */
    public String sdkVersionString;    
    
	private NetworkAPI mNetworkAPI;
	
	/**
	 * Builds the control string passed to dnaControl. For example, with a typecode of 123 and
	 * command "refresh" it gives
	 * {"command":"refresh","parsefile":"<mFilepath>/123.bl","patternfile":"<mFilepath>/123.pat","spmini_refresh_req_t":{}}.
	 * A missing file is only logged, and the request is still built.
	 */
	private String createControlJsonString(int intDeviceType, String command, String commandReq, JsonObject extraData) {
		JsonObject in = new JsonObject();

        // Covers calls made before broadlinkInitNetwork has set the directory.
        if(mFilepath == null || mFilepath.length() <= 0)
        {
            setupmFilePath(mContext);
        }
		
		String parseFile = mFilepath + File.separator + intDeviceType + ".bl";
		String patternFile = mFilepath + File.separator + intDeviceType + ".pat";
		
		File f = new File(parseFile);
		if (!f.exists()) {
			Logger.e(parseFile + " does not exist");
		}

		f = new File(patternFile);
		if (!f.exists()) {
			Logger.e(patternFile + " does not exist");
		}

		in.addProperty("command", command);
		in.addProperty("parsefile", parseFile);
		in.addProperty("patternfile", patternFile);

		// A null extraData becomes an empty object, so the request key is always present.
		JsonObject params = extraData;
		if(params == null)
		{
			params = new JsonObject();
		}
		in.add(commandReq, params);

		return in.toString();
	}
	
	private JsonObject broadlinkExecuteCommand(DeviceInfo deviceInfo, String command, String commandReq)
	{		
		return broadlinkExecuteCommand(deviceInfo, command, commandReq, null);
	}
	

	/**
	 * Returns null when the network unit is missing or deviceInfo is null. Otherwise the whole
	 * reply object is returned. Callers such as SPminiStatus read their field inside a try block,
	 * so a null result counts the same as a missing field.
	 */
	private JsonObject broadlinkExecuteCommand(DeviceInfo deviceInfo, String command, String commandReq, JsonObject data)
	{
		JsonObject jsonObjectOut = null;
		
		if(mNetworkAPI == null)
		{
			Logger.e(this.getClass().getSimpleName(), "mNetworkAPI is uninitialized, check app permissions");
		}
		else if(deviceInfo != null)
		{
			String infoStr = deviceInfo.jsonString();
			String controlStr = createControlJsonString(deviceInfo.displayTypecode(), command, commandReq, data);
			String jsonStringOut = mNetworkAPI.dnaControl(infoStr, controlStr);			
			Logger.d("dnaControl infoStr: "+infoStr);
			Logger.d("dnaControl controlStr: "+controlStr);
			Logger.json(""+jsonStringOut);		
			jsonObjectOut = new JsonParser().parse(jsonStringOut).getAsJsonObject();
		}
		
		return jsonObjectOut;
	}

	/**
	 * Both the .bl and the .pat file must exist for this to return true.
	 */
	private Boolean hasDownloadedTheParseLibrary(int devicetype) {		 
		File parseFile = new File(mFilepath + "/" + devicetype + ".bl");
        File patternFile = new File(mFilepath + "/" + devicetype + ".pat");
		return parseFile.exists() && patternFile.exists();
	}
	
	/**
	 * Sends the licenses and the parse-file directory to SDKInit and reports success only when the
	 * reply parses and its code is 0. A non-zero code returns false without logging. The version
	 * and msg fields are optional, and msg defaults to "Unknown msg".
	 */
	private boolean mid_SDKInit()
	{
		boolean status = false;
		JsonObject jsonObjectParams = broadlinkStandardParams();
		jsonObjectParams.addProperty("filepath", mFilepath);		
		String jsonStringParams = jsonObjectParams.toString();
		// Without the network unit there is no response, and init fails.
		String jsonStringOut = mNetworkAPI == null ? null : mNetworkAPI.SDKInit(jsonStringParams);
		Logger.d("SDKInit "+jsonStringOut);
		int code;
		JsonObject jsonObjectOut;
		
		if(jsonStringOut != null && jsonStringOut.length() > 0)
		{
			jsonObjectOut = BroadlinkAPIOld.safeParseResponseString(jsonStringOut);
			if(jsonObjectOut == null)
			{
				Logger.e(this.getClass().getSimpleName(), "NEW BROADLINK INIT: Failed to parse output json\n"+jsonStringOut);				
			}
			else
			{
				code = BroadlinkAPI.safeParseInt(jsonObjectOut.get("code"));				
			
				try
				{
					sdkVersionString = jsonObjectOut.get("version").getAsString();
				}
				catch(Exception e){}
				
				String codeMessage = "Unknown msg";
				if(jsonObjectOut.has("msg") && jsonObjectOut.get("msg") != null)
				{
					codeMessage = jsonObjectOut.get("msg").getAsString();
				}
				if(code == 0)
				{
					isInitialized = true;
					Logger.d("NEW BROADLINK INIT: "+codeMessage);
					status = true;
				}
			}
		}
		else
		{
			Logger.e(this.getClass().getSimpleName(), "NEW BROADLINK INIT: No response\n"+jsonStringParams);			
		}
		return status;
	}
	
	/**
	 * Once init has succeeded, this returns true without calling the SDK again. The file path is
	 * set before mid_SDKInit because that method sends mFilepath in the init parameters.
	 */
	@Override
	public boolean broadlinkInitNetwork()
	{
		boolean status;
		
		if(isInitialized)
		{
			status = true;
		}
		else
		{		
			if (selectedDevices == null)
			{
				selectedDevices = new ArrayList <DeviceInfo>();
			}
            setupmFilePath(mContext);
			isInitialized = mid_SDKInit();			
			status = isInitialized;
		}			
		return status;
	}

    /**
     * Overwrites the static mFilepath on every call. For example, a files dir of
     * /data/data/p/files and a package name of p give /data/data/p/files/p/parseFiles.
     */
    private String setupmFilePath(Context context)
    {
        String packageDir = context.getFilesDir().getPath() + "/" + mContext.getPackageName();
        mFilepath =  packageDir + "/parseFiles";
        return mFilepath;
    }
	
	/**
	 * Returns null when not initialized, when the reply cannot be parsed, when its code is
	 * non-zero, or when it has no "list" array. Otherwise every entry is deserialized into
	 * DeviceInfo and marked with status "lan".
	 */
	@Override
	public ArrayList<DeviceInfo> getProbeList()
	{		
		ArrayList <DeviceInfo> tempDeviceArrayList = null;
		if(isInitialized)
		{			

			JsonObject jsonObjectParams = new JsonObject();
			// scantime and interval are sent as plain numbers; the SDK decides their units.
			jsonObjectParams.addProperty("scantime", 3000);
			jsonObjectParams.addProperty("interval", 1000);
			
			String jsonstring = jsonObjectParams.toString();
			
			String jsonStringOut = mNetworkAPI.deviceProbe(jsonstring);
			Logger.json(""+jsonStringOut);
			
			JsonArray jsonArray = null;
			try
			{
				JsonObject jsonObjectOut = new JsonParser().parse(jsonStringOut).getAsJsonObject();		
			
				if(jsonObjectOut == null)
				{
					return null;
				}
				
				int code = BroadlinkAPI.safeParseInt(jsonObjectOut.get("code"));
				if(code != 0)
				{
					return null;
				}				
												
				jsonArray = jsonObjectOut.get("list").getAsJsonArray();
			}
			catch(Exception e){}
				
			if(jsonArray == null)
			{
				return tempDeviceArrayList;
			}
			else
			{								
				JsonObject deviceObject;
				for(Object element: jsonArray)
				{
					// Elements that are not objects are left as they are and handed to Gson
					// unchanged.
					if( element instanceof JsonObject)
					{
						deviceObject = (JsonObject)element;
						if(deviceObject.has("type"))
						{
							// Renames the key before Gson runs. For example, {"type":123} becomes
							// {"typecode":123}.
							deviceObject.addProperty("typecode",deviceObject.get("type").getAsInt());
							deviceObject.remove("type");
						}
						if(deviceObject.has("lock"))
						{
							// If "lock" cannot be read as a boolean, the entry keeps its original
							// "lock" key.
							try
							{
								boolean isLocked = deviceObject.get("lock").getAsBoolean();
								deviceObject.remove("lock");
								deviceObject.addProperty("locked", isLocked);
							}
							catch(Exception e){}
						}
					}									
				}																			
				Gson gson = new Gson();
				Type arraylistOfDeviceInfo = new TypeToken<ArrayList <DeviceInfo>>(){}.getType();
				
				try
				{
					// If deserialization fails, the result stays null and the method returns null.
					tempDeviceArrayList = gson.fromJson(jsonArray, arraylistOfDeviceInfo);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				if(tempDeviceArrayList != null)
				{
					for(DeviceInfo device: tempDeviceArrayList)
					{
						device.updateStatus("lan");
					}
				}
			}						
		}
		return tempDeviceArrayList;
	}
	
	/**
	 * Matches on MAC address, ignoring case. A null device or MAC returns false. addDevice calls
	 * this while it already holds the same monitor, which works because Java monitors are
	 * reentrant.
	 */
	@Override
	public boolean isDeviceAdded(DeviceInfo deviceInfo)
	{
		boolean found = false;
		if(selectedDevices != null)
    	{
	    	synchronized(SYNCHRONIZE_SELECTED_DEVICES_ARRAY)
	    	{
	    		if(selectedDevices.size() > 0 && deviceInfo != null && deviceInfo.mac != null)
	    		{
	    			for(DeviceInfo currDevice: selectedDevices)
	    			{
	    				if(currDevice.mac.equalsIgnoreCase(deviceInfo.mac))
	    				{
	    					found = true;
	    					break;
	    				}
	    			}
	    		}
	    	}
    	}
		return found;
	}
	
	/**
	 * Pairs the device to get its id and key, writes both into the caller's deviceInfo, stores the
	 * device through DataManager and then adds it to selectedDevices at most once per MAC. Returns
	 * null on success and an error string on failure. A null device or MAC returns null without
	 * pairing.
	 */
	@Override
	public String addDevice(DeviceInfo deviceInfo)     // for all devices!
	{		
		String errorMessage = null;
		if(deviceInfo != null && deviceInfo.mac != null)
		{						
			JsonObject jsonObjectParams = new JsonObject();
			jsonObjectParams.addProperty("mac", deviceInfo.mac);
			jsonObjectParams.addProperty("type", deviceInfo.displayTypecode());
			jsonObjectParams.addProperty("subdevice", deviceInfo.subdevice);
			jsonObjectParams.addProperty("password", deviceInfo.password);
			if(deviceInfo.lanaddr != null)
			{
				jsonObjectParams.addProperty("lanaddr", deviceInfo.lanaddr);
			}
			
			String jsonstring = jsonObjectParams.toString();
			final int delay = 1;
			String jsonStringOut = mNetworkAPI.devicePair(jsonstring, delay);	//devicePair is needed to get key		
			Logger.d("devicePair "+jsonstring);
			Logger.d("devicePair "+jsonStringOut);
			try
			{
				JsonObject jsonObjectOut = new JsonParser().parse(jsonStringOut).getAsJsonObject();		
				// A non-empty string from the response handler means the pairing was rejected, and
				// that message is returned unchanged.
				errorMessage = BroadlinkAPIOld.handleResponseReturnErrorString(jsonObjectOut, "addDevice");
				if(errorMessage != null && errorMessage.length() > 0)
				{
					return errorMessage;
				}
				
				// These values are written back onto the caller's object, so later
				// getDeviceFirmware and getDeviceState calls send the same id and key.
				deviceInfo.id = jsonObjectOut.get("id").getAsInt();
				deviceInfo.key = jsonObjectOut.get("key").getAsString();
				DataManager.getInstance().addOrUpdateDevice(deviceInfo);
			}
			catch(Exception e)
			{
				// No reply, an unparsable one, or one without id or key: the device is not added.
				return "addDevice: no id and key in the pairing reply";
			}
			
	    	if (selectedDevices == null)
			{
	    		selectedDevices = new ArrayList <DeviceInfo>();
			}
	    	
	    	// The check runs inside the lock, so two callers cannot both add the same device.
			synchronized(SYNCHRONIZE_SELECTED_DEVICES_ARRAY)
			{
				if(!isDeviceAdded(deviceInfo))
				{
					selectedDevices.add(deviceInfo);	
				}				
				// A device that is already in the list still counts as a success.
				errorMessage = null;
			}
			
		}
		return errorMessage;
	}
	
	/**
	 * Returns the firmware string, or null when the input is unusable, the reply cannot be parsed,
	 * the field is missing, or the value is "fail" in any letter case.
	 */
	@Override
	public String getDeviceFirmware(DeviceInfo deviceInfo)     // for all devices!
	{
		String firmware = null;
		if(deviceInfo == null || deviceInfo.mac == null)
		{
			return null;
		}
		if(deviceInfo.id <= 0)
		{
			// This changes the caller's object, so the id 1 stays on it for later requests.
			deviceInfo.id = 1;	//default id when none is set
		}
		JsonObject jsonObjectParams = new JsonObject();
		jsonObjectParams.addProperty("mac", deviceInfo.mac);
		jsonObjectParams.addProperty("type", deviceInfo.displayTypecode());
		jsonObjectParams.addProperty("subdevice", deviceInfo.subdevice);
		jsonObjectParams.addProperty("password", deviceInfo.password);
		if(deviceInfo.lanaddr != null)
		{
			jsonObjectParams.addProperty("lanaddr", deviceInfo.lanaddr);
		}
		jsonObjectParams.addProperty("id", deviceInfo.id);
		if(deviceInfo.key != null)
		{
			jsonObjectParams.addProperty("key", deviceInfo.key);
		}
		String jsonstring = jsonObjectParams.toString();
		final int delay = 1;
		String jsonStringOut = mNetworkAPI.deviceFirmwareVersion(jsonstring, delay);
		Logger.d("deviceFirmwareInformation "+jsonstring);
		Logger.d("deviceFirmwareInformation "+jsonStringOut);
		try
		{
			JsonObject jsonObjectOut = new JsonParser().parse(jsonStringOut).getAsJsonObject();
			firmware = jsonObjectOut.get("firmware").getAsString();
			if(firmware != null && firmware.equalsIgnoreCase("fail"))
			{
				firmware = null;
			}
		}
		catch(Exception e){}

		Logger.e("Firmware: " + firmware);

		return firmware;
	}

	/**
	 * Picks the request by device type. For the two plug families, a code of "1" switches on and
	 * any other code, null included, switches off. Every other type sends the code as a remote
	 * code. Returns null on success or an error string.
	 */
	@Override
	protected String sendCodeOnce(DeviceInfo deviceInfo, CodeInfo codeInfo)
	{
		if(deviceInfo == null)
		{
			return null;
		}
		if(codeInfo == null)
		{
			return null;
		}
        String response = null;

		int intDeviceType = deviceInfo.displayTypecode();
		// A non-positive display typecode returns null before any request is sent.
		if(intDeviceType <= 0)
		{
			return null;
		}
		// The result is only logged and does not change which request is sent.
		boolean hasParsingFile =  hasDownloadedTheParseLibrary(intDeviceType);
		Logger.d("hasParsingLibrary for "+intDeviceType+": "+hasParsingFile);
		
		if(DeviceType.isSPCC(intDeviceType))
		{
			if(codeInfo.code != null && codeInfo.code.equalsIgnoreCase("1"))
			{
				response = SPCCOn(deviceInfo);
			}
			else
			{
				response = SPCCOff(deviceInfo);
			}
		}
		else if(DeviceType.isSPMini(intDeviceType))
		{
			if(codeInfo.code != null && codeInfo.code.equalsIgnoreCase("1"))
			{
				response = SPminiOn(deviceInfo);
			}
			else
			{
				response = SPminiOff(deviceInfo);
			}
		}
		else
		{
			response = RMSend(deviceInfo, codeInfo);
		}

		if(response == null)
		{
			// on success, send the combo codes one after another
			if(codeInfo.comboCodes != null && codeInfo.comboCodes.size() > 0)
			{
				int delay;
				for(CodeInfo info: codeInfo.comboCodes)
				{
					delay = info.delay;
					if(delay > 0)
					{
						try
						{
							Thread.sleep(delay);
						}
						catch(Exception e){}
					}
					sendCode(deviceInfo, info);
				}
			}
		}
		return response;
	}		
	@Override
	public String studyMode(DeviceInfo deviceInfo)
	{

		// Only the four typecodes listed below enter learning mode. Any other type, or a null
		// device, returns null.
		String response = null;
		if(deviceInfo != null)
		{
			int typeCode = deviceInfo.typecode; 
			if(typeCode == 10026 || typeCode == 10002)
			{				
				response = RMStudyMode(deviceInfo);
			}
			else if(typeCode == 10119 || typeCode == 10123)
			{
				response = RMStudyMode(deviceInfo);
			}
		}
		return response;
	}

	@Override
	public String getStudiedCode(DeviceInfo deviceInfo)
	{		
		// Every non-null device goes to RMGetCode. The typecode branches all end in the same call.
		String code = null;
		if(deviceInfo == null)
		{
			return null;
		}
		else
		{
			int typeCode = deviceInfo.typecode; 
			if(typeCode == 10026 || typeCode == 10002)
			{
				code = RMGetCode(deviceInfo);
			}
			else if(typeCode == 10119 || typeCode == 10123)
			{
				code = RMGetCode(deviceInfo);
			}
			else
			{
				code = RMGetCode(deviceInfo);
			}
		}
		return code;
	}

	@Override
	public float getTemperature(DeviceInfo deviceInfo)
	{
		// -999 is returned for typecodes not listed below. RMTemperature also returns -999 when
		// its read fails.
		float temp = -999; //impossible number
		if(deviceInfo != null)
		{
			int typeCode = deviceInfo.typecode; 
			if(typeCode == 10002 || typeCode == 90002)
			{
				temp = RMTemperature(deviceInfo);
			}
			else if(typeCode == 10026 || typeCode == 90026)
			{
				temp = RMTemperature(deviceInfo);
			}
			else if(typeCode == 10119 || typeCode == 90119)
			{
				temp = RMTemperature(deviceInfo);
			}
			else if(typeCode == 10123 || typeCode == 90123)
			{
				temp = RMTemperature(deviceInfo);
			}
		}
		return temp;
	}

	@Override
	public int getStatus(DeviceInfo deviceInfo)
	{		
		// -1 stays for typecodes not listed. Remote types return their temperature cut to an int,
		// so 23.7 gives 23 and a failed read gives -999. The SPCC branch returns 0 or 1, or the
		// raw status for other values.
		int response  = -1;
		if(deviceInfo != null)
		{
			int typeCode = deviceInfo.typecode; 
			if(typeCode == 10026 || typeCode == 10002)
			{
				response = (int)RMTemperature(deviceInfo);
			}
			else if(typeCode == 10119 || typeCode == 10123)
			{
				response = (int)RMTemperature(deviceInfo);
			}
			else if(typeCode == 10001)
			{
				response = SP2Status(deviceInfo);
			}
			else if(typeCode == 10016 || typeCode == 10024)
			{
				response = SPminiStatus(deviceInfo);
			}
			else if(typeCode == 10038)
			{
				response = SPminiStatus(deviceInfo);
			}
			else if(typeCode == 10035)
			{
				response = SPCCStatus(deviceInfo);
			}
		}
		return response;
	}
	
	@Override
	public int getCCLightStatus(DeviceInfo deviceInfo)
	{
		// Returns 1 when the light is on and 0 when it is off. Any other typecode gets -1.
		int response = -1;
		if(deviceInfo.typecode == 10035) // CC
		{
			response = SPCCLightStatus(deviceInfo);
		}
		return response;
	}

	@Override
	public JsonObject getCurrentPowerCombo(DeviceInfo deviceInfo)
	{
		return null;
	}

	@Override
	public float getCurrentPower(DeviceInfo deviceInfo)
	{
		// Needs both a non-empty getType() and one of the two typecodes listed. Otherwise the
		// result is -1.
		float power = -1;
		if(deviceInfo != null)
		{
			String type = deviceInfo.getType();
			if(type != null && type.length() > 0)
			{
				if(deviceInfo.typecode == 10001 || deviceInfo.typecode == 90001) // sp2
				{
					power = SP2CurrentPower(deviceInfo);
				}
			}
		}		
		return power;
	}

	/**
	 * Polls deviceOnServer up to 10 times, 500 ms apart, while the reported netstate is
	 * "NOT_INIT", and returns the first other netstate. A non-zero code or a missing netstate
	 * returns the reply's msg, which may be null. After 10 "NOT_INIT" replies the method returns
	 * "NOT_INIT".
	 */
	@Override
	protected String getDeviceState(DeviceInfo deviceInfo)
	{
		String state = null;
		if(deviceInfo == null || deviceInfo.mac == null)
		{
			return null;
		}
		if(deviceInfo.id <= 0)
		{
			deviceInfo.id = 1;	//default id when none is set
		}
		
		int count = 0;
		final int attempts = 10;
		while(count < attempts)
		{
			JsonObject jsonObjectParams = new JsonObject();
			jsonObjectParams.addProperty("mac", deviceInfo.mac);
			jsonObjectParams.addProperty("type", deviceInfo.displayTypecode());
			jsonObjectParams.addProperty("subdevice", deviceInfo.subdevice);
			jsonObjectParams.addProperty("password", deviceInfo.password);
			
			jsonObjectParams.addProperty("id", deviceInfo.id);
			if(deviceInfo.lanaddr != null)
			{
				jsonObjectParams.addProperty("lanaddr", deviceInfo.lanaddr);
			}
			if(deviceInfo.key != null)
			{
				jsonObjectParams.addProperty("key", deviceInfo.key);
			}
			String jsonstring = jsonObjectParams.toString();
			
			final int delay = 1;
			String jsonStringOut = mNetworkAPI.deviceOnServer(jsonstring, delay);
			Logger.d("deviceOnServer "+jsonstring);
			Logger.d("deviceOnServer "+jsonStringOut);
			try
			{
				JsonObject jsonObjectOut = new JsonParser().parse(jsonStringOut).getAsJsonObject();	
				
				int code = safeParseInt(jsonObjectOut.get("code"));
				
				String codeMessage = null;
				if(jsonObjectOut.has("msg"))
				{
					codeMessage = jsonObjectOut.get("msg").getAsString();
				}
				
				if(jsonObjectOut.has("netstate"))
				{
					state = jsonObjectOut.get("netstate").getAsString();
				}
				else
				{
					state = null;
				}
				
				// In these cases the caller gets the error message, or null, in place of a state.
				if(code != 0 || state == null)
				{
					return codeMessage;
				}				
				if(!state.equalsIgnoreCase("NOT_INIT"))
				{
					return state;
				}				
			}
			catch(Exception e)
			{
			}
			//if not init, wait 500MS and try again
			count ++;
			try
			{
				Thread.sleep(500L);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}		
		return state;
	}
	
	/**
	 * Reads the light state first so the write keeps the light as it was. The status values carry
	 * main power in bit 0 and the light in bit 1. A failed read (-1) counts as light off.
	 */
	public String SPCCOn(DeviceInfo deviceInfo)
	{
		
		boolean lightIsOn = false;
		int status = SPCCLightStatus(deviceInfo);
		if(status == 1)
		{
			lightIsOn = true;
		}
		
		JsonObject dataJson = new JsonObject();
		if(lightIsOn)
		{
			// 0xFFFC0003 is a negative Java int, so Gson writes it as the signed decimal -262141.
			dataJson.addProperty("status", 0xFFFC0003);	//Main on, Light on
		}
		else
		{
			dataJson.addProperty("status", 0xFFFC0001);	//Main on, Light off
		}
		
		return BroadlinkAPIOld.handleResponseReturnErrorString(broadlinkExecuteCommand(deviceInfo, "control", "spmini_control_req_t", dataJson), "SPCCOn");
	}
	
	public String SPCCOff(DeviceInfo deviceInfo)
	{
		boolean lightIsOn = false;
		int status = SPCCLightStatus(deviceInfo);
		if(status == 1)
		{
			lightIsOn = true;
		}
		
		JsonObject dataJson = new JsonObject();
		if(lightIsOn)
		{
			dataJson.addProperty("status", 0xFFFC0002);	//Main off, Light on
		}
		else
		{
			dataJson.addProperty("status", 0xFFFC0000);	//both off
		}
		
		return BroadlinkAPIOld.handleResponseReturnErrorString(broadlinkExecuteCommand(deviceInfo, "control", "spmini_control_req_t", dataJson), "SPCCOff");
	}
	
	@Override
	public String SPCCLightOn(DeviceInfo deviceInfo)
	{
		
		// Reads the main switch first so that changing the light leaves the main switch as it was.
		boolean mainIsOn = false;
		int status = SPCCStatus(deviceInfo);
		if(status == 1)
		{
			mainIsOn = true;
		}
		
		JsonObject dataJson = new JsonObject();
		if(mainIsOn)
		{
			dataJson.addProperty("status", 0xFFFC0003);	//Main on, Light on
		}
		else
		{
			dataJson.addProperty("status", 0xFFFC0002);	//Main off, Light on
		}
		return BroadlinkAPIOld.handleResponseReturnErrorString(broadlinkExecuteCommand(deviceInfo, "control", "spmini_control_req_t", dataJson), "SPCCLightOn");
	}
	
	@Override
	public String SPCCLightOff(DeviceInfo deviceInfo)
	{
		
		boolean mainIsOn = false;
		int status = SPCCStatus(deviceInfo);
		if(status == 1)
		{
			mainIsOn = true;
		}
	
		JsonObject dataJson = new JsonObject();
		if(mainIsOn)
		{
			dataJson.addProperty("status", 0xFFFC0001);	//Main on, Light off
		}
		else
		{
			dataJson.addProperty("status", 0xFFFC0000);	//both off
		}
		return BroadlinkAPIOld.handleResponseReturnErrorString(broadlinkExecuteCommand(deviceInfo, "control", "spmini_control_req_t", dataJson), "SPCCLightOff");
	}
		
	/**
	 * Maps the four known values to 0 or 1 for main power. For example, 0xFFFC0002 gives 0 because
	 * bit 0 is clear. Any other value, such as the -1 from a failed read, is returned unchanged.
	 */
	private int SPCCStatus(DeviceInfo deviceInfo)
	{
		int status = SPminiStatus(deviceInfo);
		if(status == 0xFFFC0000 || status == 0xFFFC0002)
		{
			//Main is OFF
			return 0;
		}
		else if(status == 0xFFFC0001 || status == 0xFFFC0003)
		{
			//Main is ON
			return 1;
		}
		return status;
	}
	
	/**
	 * Same mapping as SPCCStatus but for bit 1. For example, 0xFFFC0002 gives 1 and 0xFFFC0001
	 * gives 0.
	 */
	public int SPCCLightStatus(DeviceInfo deviceInfo)
	{
		int status = SPminiStatus(deviceInfo);
		if(status == 0xFFFC0000 || status == 0xFFFC0001)
		{
			//Light is OFF
			return 0;
		}
		else if(status == 0xFFFC0003 || status == 0xFFFC0002)
		{
			//Light is ON
			return 1;
		}
		return status;
	}

	/**
	 * Returns null when the read fails. A status outside the four known values sets neither flag,
	 * so both are reported as 1. For example, 0xFFFC0002 gives on_off_status 0 and led_status 1.
	 */
	public HashMap<String, Object> getControsStatus(DeviceInfo deviceInfo)
	{
		
		int status= SPminiStatus(deviceInfo);
		if(status == -1)
		{
			return null;
		}
		
		boolean mainIsOff = false;
		boolean lightIsOff = false;
		if(status == 0xFFFC0000 || status == 0xFFFC0002)
		{
			mainIsOff = true;
		}
		if(status == 0xFFFC0000 || status == 0xFFFC0001)
		{
			lightIsOff = true;
		}

		HashMap<String, Object> newParams = new HashMap<String, Object>();
		newParams.put("on_off_status", mainIsOff ? 0 : 1);
		newParams.put("led_status", lightIsOff ? 0 : 1);
		return newParams;
	}

	private String SPminiOn(DeviceInfo deviceInfo)
	{
		JsonObject dataJson = new JsonObject();
		dataJson.addProperty("status", 1);
		return BroadlinkAPIOld.handleResponseReturnErrorString(broadlinkExecuteCommand(deviceInfo, "control", "spmini_control_req_t", dataJson), "SPminiOn");
	}
	
	private String SPminiOff(DeviceInfo deviceInfo)
	{
		JsonObject dataJson = new JsonObject();
		dataJson.addProperty("status", 0);
		return BroadlinkAPIOld.handleResponseReturnErrorString(broadlinkExecuteCommand(deviceInfo, "control", "spmini_control_req_t", dataJson), "SPminiOff");
	}
		
	/**
	 * Returns -1 when the request returns null or any part of the response path is missing.
	 */
	private int SPminiStatus(DeviceInfo deviceInfo)
	{
		int status= -1;
		JsonObject response = broadlinkExecuteCommand(deviceInfo, "refresh", "spmini_refresh_req_t");
		try
		{
			status = response.get("response").getAsJsonObject().get("spmini_refresh_res_t").getAsJsonObject().get("status").getAsInt();
		}
		catch(Exception e){}
		
		return status;
	}
	
	
	
	/**
	 * Writes status 1 through sp2_control_req_t. The handler's error string, or null, is returned.
	 */
	private String SP2On(DeviceInfo deviceInfo)
	{
		JsonObject dataJson = new JsonObject();
		dataJson.addProperty("status", 1);
		return BroadlinkAPIOld.handleResponseReturnErrorString(broadlinkExecuteCommand(deviceInfo, "control", "sp2_control_req_t", dataJson), "SP2On");
	}
	
	
	private String SP2Off(DeviceInfo deviceInfo)
	{
		JsonObject dataJson = new JsonObject();
		dataJson.addProperty("status", 0);
		return BroadlinkAPIOld.handleResponseReturnErrorString(broadlinkExecuteCommand(deviceInfo, "control", "sp2_control_req_t", dataJson), "SP2Off");
	}
	
	/**
	 * 
	 * @param deviceInfo
	 * @return 0: off
	 * 			1: on
	 * 			-1: error
	 */
	private int SP2Status(DeviceInfo deviceInfo)
	{
		int status= -1;
		JsonObject response = broadlinkExecuteCommand(deviceInfo, "refresh", "sp2_refresh_req_t");
		try
		{
			status = response.get("response").getAsJsonObject().get("sp2_refresh_res_t").getAsJsonObject().get("status").getAsInt();
		}
		catch(Exception e){}
		
		return status;
	}
	
	/**
	 * 
	 * @param deviceInfo
	 * @return current power consumed as float
	 */
	private float SP2CurrentPower(DeviceInfo deviceInfo)
	{
		// -1 stays when the request fails or any part of the response path is missing.
		float power = -1;
		JsonObject response = broadlinkExecuteCommand(deviceInfo, "currentpower", "sp2_curpower_req_t");
		try
		{
			power = response.get("response").getAsJsonObject().get("sp2_curpower_res_t").getAsJsonObject().get("curpower").getAsFloat();
		}
		catch(Exception e){}
		
		return power;
	}
	
	
	/**
	 * Strips one leading and one trailing double quote before sending, so "\"abcd\"" is sent as
	 * abcd. A null or empty code returns "Empty code string" without calling the device.
	 */
	private String RMSend(DeviceInfo deviceInfo, CodeInfo codeInfo)
	{
		String response = null;
		String code = codeInfo.code;
		
		if(code != null && code.length() > 0)
		{
			if(code.startsWith("\""))
			{
				code = code.substring(1);
			}
			if(code.endsWith("\""))
			{
				code = code.substring(0, code.length() - 1);
			}
								
			JsonObject dataJson = new JsonObject();
			dataJson.addProperty("data", code);
			response = BroadlinkAPIOld.handleResponseReturnErrorString(broadlinkExecuteCommand(deviceInfo, "send", "rm_send_req_t", dataJson), "RMSend");
		}
		else
		{
			response = "Empty code string";
		}		
		return response;
	}
	
	private String RMStudyMode(DeviceInfo deviceInfo)
	{
		return BroadlinkAPIOld.handleResponseReturnErrorString(broadlinkExecuteCommand(deviceInfo, "study", "rm_study_req_t"), "RMStudyMode");
	}	
	
	/**
	 * toString on a JSON string keeps its quotes, so they are stripped here. For example, "abcd"
	 * in the reply becomes abcd. Any failure, including a null response, returns null.
	 */
	private String RMGetCode(DeviceInfo deviceInfo)
	{
		String code = null;
		JsonObject response = broadlinkExecuteCommand(deviceInfo, "code", "rm_code_req_t");
		try
		{
			code = response.get("response").getAsJsonObject().get("rm_code_res_t").getAsJsonObject().get("data").toString();
			if(code.startsWith("\""))
			{
				code = code.substring(1);
			}
			if(code.endsWith("\""))
			{
				code = code.substring(0, code.length() - 1);
			}
		}
		catch(Exception e)
		{
			code = null;
		}
		
		return code;
	}
	
	private String RMRefresh(DeviceInfo deviceInfo)
	{
		return BroadlinkAPIOld.handleResponseReturnErrorString(broadlinkExecuteCommand(deviceInfo, "refresh", "rm_refresh_req_t"), "RMRefresh");
	}
	
	/**
	 * Joins the integer and decimal fields with a dot and parses the text. For example,
	 * temp_integer 23 and temp_decimal 5 give "23.5", which is 23.5. -999 is returned on any
	 * failure.
	 */
	private float RMTemperature(DeviceInfo deviceInfo)
	{
		float temperature = -999;
		JsonObject response = broadlinkExecuteCommand(deviceInfo, "refresh", "rm_refresh_req_t");		
		try
		{
			String integerPart = response.get("response").getAsJsonObject().get("rm_refresh_res_t").getAsJsonObject().get("status").getAsJsonObject().get("rm_status_t").getAsJsonObject().get("temp_integer").toString();
			integerPart += ".";
			
			String temperatureText = integerPart + response.get("response").getAsJsonObject().get("rm_refresh_res_t").getAsJsonObject().get("status").getAsJsonObject().get("rm_status_t").getAsJsonObject().get("temp_decimal").toString();
	
			temperature = Float.parseFloat(temperatureText);
		}
		catch(Exception e){}
		
		return temperature;
	}

	/**
	 * Wraps the a1_refresh_res_t object in A1Status. Returns null when the request or any part of
	 * the path fails.
	 */
	@Override
	public A1Status A1Refresh(DeviceInfo deviceInfo)
	{
		JsonObject out = null;
		JsonObject jsonOut = broadlinkExecuteCommand(deviceInfo, "refresh", "a1_refresh_req_t");
		try
		{
			out = jsonOut.get("response").getAsJsonObject().get("a1_refresh_res_t").getAsJsonObject();
			return new A1Status(out);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public S1Status S1CRefresh(DeviceInfo deviceInfo)
	{

		JsonArray sensorArray = null;
		S1Status multiSensor = null;
		try
		{
			// The request and the field access share one try block, so a null reply is caught the
			// same way as a missing field, and null is returned.
			sensorArray = broadlinkExecuteCommand(deviceInfo, "sensorlist", "sensor_list_req_t").get("response").getAsJsonObject().get("sensor_list_res_t").getAsJsonObject().get("sensor").getAsJsonArray();
			multiSensor = new S1Status(sensorArray);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return multiSensor;
	}

	@Override
	public MP1Status MP1Refresh(DeviceInfo deviceInfo)
	{
		return null;
	}

	/**
	 * Returns the switch_refresh_res_t object, or null when the request returns null or the path
	 * is missing.
	 */
	private JsonObject HONYARSwitch2Refresh(DeviceInfo deviceInfo)
	{
		JsonObject jsonObjectOut  = null;
		JsonObject info = broadlinkExecuteCommand(deviceInfo, "refresh", "switch_refresh_req_t");
		try
		{
			jsonObjectOut = info.get("response").getAsJsonObject().get("switch_refresh_res_t").getAsJsonObject();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return jsonObjectOut;
	}



}
