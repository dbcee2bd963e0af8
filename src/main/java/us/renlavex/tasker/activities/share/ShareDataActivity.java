/*
 * Lets the user pick a nearby peer from a list kept current by EventBus join and leave events,
 * then send that peer an image, a home-screen widget, Alexa devices, macros or codes, and stores
 * whatever peers send in return. Each outgoing item is serialized with Gson into a
 * SocketDataWrapper carrying the sender and target UUIDs and posted on EventBus, usually from a
 * fresh background thread. Incoming objects arrive as BlaubotDataReceivedEvent and are dispatched
 * by runtime type to handlers that persist them through DataManager, write files to external
 * storage or broadcast a shortcut-install intent. The peer list is shared between event callbacks
 * and the UI and is guarded by one lock. Events are only received between onResume and onPause,
 * and sends carry a null sender ID until CurrentDeviceConnetedEvent has arrived.
 */
package us.renlavex.tasker.activities.share;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import de.greenrobot.event.EventBus;

import io.filepicker.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

import us.renlavex.tasker.AppWidget;
import us.renlavex.tasker.R;
import us.renlavex.tasker.activities.BaseActivity;
import us.renlavex.tasker.activities.TransparentShortcutActivity;
import us.renlavex.tasker.apdaters.ShareDeviceListAdapter;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.BlaubotDataReceivedEvent;
import us.renlavex.tasker.models.CurrentDeviceConnetedEvent;
import us.renlavex.tasker.models.DeviceJoinedEvent;
import us.renlavex.tasker.models.DeviceLeftEvent;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.SocketDataWrapper;
import us.renlavex.tasker.models.share.ShareAlexaDeviceList;
import us.renlavex.tasker.models.share.ShareCodeList;
import us.renlavex.tasker.models.share.ShareDevice;
import us.renlavex.tasker.models.share.ShareFile;
import us.renlavex.tasker.models.share.ShareMacroList;
import us.renlavex.tasker.models.share.ShareMessage;
import us.renlavex.tasker.models.share.ShareWidget;
import us.renlavex.tasker.service.BlaubotService;
import us.renlavex.tasker.upnp.AlexaService;
import us.renlavex.tasker.utils.AppUtils;
import us.renlavex.tasker.utils.ToastUtil;

/**
 * Screen for sharing data between peers; the tapped row in the peer list becomes the target that
 * every later share call reads.
 */
public class ShareDataActivity extends BaseActivity
{
	/** Private constants */
	private static final String SYNCHRONIZE_DATA_ARRAY = "SYNCHRONIZE_DATA_ARRAY";
	/**
	 * Request codes for the picker screens; onActivityResult tells results apart by these values
	 * and by the literal 14271 used for the image picker.
	 */
	private static final int PICK_WIDGET_REQUEST_CODE = 77;
	private static final int PICK_ALEXA_DEVICE_REQUEST_CODE = 78;
	private static final int PICK_MACRO_REQUEST_CODE = 79;
	private static final int PICK_CODE_INFO_REQUEST_CODE = 80;

	/** Private fields */
	private String mBlaubotDeviceUUID;
	private ArrayList<ShareDevice> mShareDevicesArray;
	private ShareDeviceListAdapter mShareDeviceListAdapter;
	private ListView mListView;
	private View mGrpShareDataInstructions;
	private GridLayout mGridShareOptions;
	/**
	 * Peer chosen by the last list tap; each share method returns without sending while this is
	 * null.
	 */
	private ShareDevice mPendingShareTargetDevice;
	/**
	 * Single-thread scheduler that keeps BlaubotService started; created in onCreate and shut down
	 * in onDestroy.
	 */
	private ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor;
	private Gson mGson;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_data);

		// Starts the service at once and again every minute; calling startService on a running
		// service only delivers another start request, so repeated calls do not create a second
		// instance.
		mScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
		mScheduledThreadPoolExecutor.scheduleAtFixedRate(new Runnable()
		{
			@Override
			public void run()
			{
				Logger.i(getClass().getSimpleName(), "Restarting Blaubot service");
				startService(getBlaubotServiceIntent());
			}
		}, 0, 1, TimeUnit.MINUTES);

		initialiseData();
		initialiseUI();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// EventBus 2 finds the public onEvent methods below by reflection, so peer and data events
		// reach this screen only while it is in the foreground.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onPause()
	{
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		mShareDevicesArray = null;
		mShareDeviceListAdapter = null;
		mListView = null;
		mGrpShareDataInstructions = null;
		mGridShareOptions = null;
		mGson = null;
		mBlaubotDeviceUUID = null;
		mPendingShareTargetDevice = null;
		// shutdownNow cancels the repeating service restart; without it the task would keep
		// running after the activity is gone.
		mScheduledThreadPoolExecutor.shutdownNow();
		mScheduledThreadPoolExecutor = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// The first back press only hides the share options and clears the selected row; the
		// activity closes on a back press made while the grid is hidden.
		boolean isShowingShareUI = mGridShareOptions != null && mGridShareOptions.getVisibility() == View.VISIBLE;
		if(isShowingShareUI == false) super.onBackPressed();
		else
		{
			mGridShareOptions.setVisibility(View.GONE);
			int currentChecked = mListView.getCheckedItemPosition();
			if(currentChecked != ListView.INVALID_POSITION)
			{
				mListView.setItemChecked(currentChecked, false);
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		if(resultCode != Activity.RESULT_OK) return;

		// 14271 is the request code the image button uses; the picker is launched with a limit of
		// 1, so only the first returned image is sent.
		if(requestCode == 14271)
		{
			if(!data.hasExtra("images")) return;
			try
			{
				ArrayList<Image> images = data.getParcelableArrayListExtra("images");
				if(images == null || images.size() <= 0 || images.get(0).path == null) return;

				final String imageFilePath = images.get(0).path;
				ToastUtil.showToastMessageWithSuperToast(ShareDataActivity.this, "Sending file...");
				// Reading and Base64-encoding the file happens off the main thread; the target is
				// read from mPendingShareTargetDevice when the task runs, not when the image was
				// chosen.
				AsyncTask.execute(new Runnable()
				{
					@Override
					public void run()
					{
						shareFile(mPendingShareTargetDevice, imageFilePath);
					}
				});
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		if(requestCode == PICK_WIDGET_REQUEST_CODE)
		{
			if(!data.hasExtra(ShareWidgetActivity.BUNDLE_EXTRA_INT_WIDGET_ID)) return;
			// A missing or non-positive widget ID (the default here is 0) is ignored.
			int widgetId = data.getIntExtra(ShareWidgetActivity.BUNDLE_EXTRA_INT_WIDGET_ID, 0);
			if(widgetId <= 0) return;
			shareWidget(widgetId);
		}

		if(requestCode == PICK_ALEXA_DEVICE_REQUEST_CODE)
		{
			if(data.hasExtra(ShareAlexaDeviceActivity.BUNDLE_EXTRA_SINGLE_ALEXA_DEVICE_UUID))
				onSelectedSingleAlexaDeviceResult(data);
			else
				onSelectedAllAlexaDevicesResult(data);
		}

		if(requestCode == PICK_MACRO_REQUEST_CODE)
		{
			if(data.hasExtra(ShareMacroActivity.BUNDLE_EXTRA_SINGLE_MACRO_UUID))
				onSelectedSingleMacroResult(data);
			else
				onSelectedAllMacrosResult(data);
		}

		if(requestCode == PICK_CODE_INFO_REQUEST_CODE)
		{
			// Any type value other than the single-code marker leads to sharing every stored code.
			if(data.hasExtra(ShareCodeInfoActivity.BUNDLE_EXTRA_SHARE_CODE_INFO_TYPE) == false) return;
			String infoType = data.getStringExtra(ShareCodeInfoActivity.BUNDLE_EXTRA_SHARE_CODE_INFO_TYPE);
			if(infoType.equals(ShareCodeInfoActivity.BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO))
				onSelectedSingleCodeInfoResult(data);
			else
				onSelectedAllCodeInfoResult(data);
		}
	}

	private void onSelectedSingleCodeInfoResult(Intent data)
	{
		if(!data.hasExtra(ShareCodeInfoActivity.BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO)) return;
		Object object = data.getExtras().get(ShareCodeInfoActivity.BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO);
		if(object != null)
		{
			CodeInfo code = (CodeInfo) object;
			shareCodeInfo(code);
		}
	}

	/**
	 * The intent is not consulted; the whole code list from DataManager is shared, and an empty
	 * list is dropped in shareAllCodeInfo.
	 */
	private void onSelectedAllCodeInfoResult(Intent data)
	{
		List<CodeInfo> codeInfoArray = DataManager.getInstance().getCodeInfoArrayList();
		if(codeInfoArray != null) shareAllCodeInfo(codeInfoArray);
	}

	private void onSelectedSingleAlexaDeviceResult(Intent data)
	{
		if(!data.hasExtra(ShareAlexaDeviceActivity.BUNDLE_EXTRA_SINGLE_ALEXA_DEVICE_UUID)) return;
		Object uuid = data.getExtras().get(ShareAlexaDeviceActivity.BUNDLE_EXTRA_SINGLE_ALEXA_DEVICE_UUID);
		if(uuid != null && uuid instanceof String)
		{
			AlexaDevice device = DataManager.getInstance().getAlexaDeviceByUUID((String) uuid);
			if(device != null) shareAlexaDevice(device);
		}
	}

	private void onSelectedAllAlexaDevicesResult(Intent data)
	{
		List<AlexaDevice> devices = DataManager.getInstance().getAlexaDeviceArrayList(true);
		if(devices != null && devices.size() > 0) shareAllAlexaDevices(devices);
	}

	private void onSelectedSingleMacroResult(Intent data)
	{
		if(!data.hasExtra(ShareMacroActivity.BUNDLE_EXTRA_SINGLE_MACRO_UUID)) return;
		Object uuid = data.getExtras().get(ShareMacroActivity.BUNDLE_EXTRA_SINGLE_MACRO_UUID);
		if(uuid != null && uuid instanceof String)
		{
			Macro macro = DataManager.getInstance().getMacroByUUID((String) uuid);
			if(macro != null) shareMacro(macro);
		}
	}

	private void onSelectedAllMacrosResult(Intent data)
	{
		List<Macro> macros = DataManager.getInstance().getMacroList(true);
		if(macros != null && macros.size() > 0) shareAllMacros(macros);
	}

	private void initialiseData()
	{
		mGson = new Gson();
		mShareDevicesArray = new ArrayList<>();
	}

	private void initialiseUI()
	{
		mListView = findViewById(R.id.list_buttons);
		mGrpShareDataInstructions = findViewById(R.id.grpShareDataInstructions);
		initialiseGridShareOptions();

		mShareDeviceListAdapter = new ShareDeviceListAdapter(getApplicationContext(), mShareDevicesArray);
		mListView.setOnItemClickListener(listItemClickListener);
		mListView.setAdapter(mShareDeviceListAdapter);
	}

	/** UI Click Listener */
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Bounds are checked against the live list size because the list can change between
			// rendering and the tap.
			if(position >= 0 && position < getItemCount())
			{
				ShareDevice model;
				synchronized(SYNCHRONIZE_DATA_ARRAY)
				{
					model = mShareDevicesArray.get(position);
				}
				if(model != null)
				{
					mPendingShareTargetDevice = model;
					// When the grid is already visible it is hidden and shown again, so a tap on a
					// second row re-applies the visibility change.
					if(mGridShareOptions.getVisibility() == View.VISIBLE)
						mGridShareOptions.setVisibility(View.INVISIBLE);
					mGridShareOptions.setVisibility(View.VISIBLE);

					int currentChecked = mListView.getCheckedItemPosition();
					if(currentChecked != ListView.INVALID_POSITION)
						mListView.setItemChecked(currentChecked, false);
					mListView.setItemChecked(position, true);
				}
			}
		}
	};

	private void refreshUI()
	{
		boolean hasDevices;
		// Sorting with the ShareDevice comparator happens under the lock, before the UI copy below
		// is taken, so the adapter always receives a sorted snapshot.
		synchronized(SYNCHRONIZE_DATA_ARRAY)
		{
			hasDevices = mShareDevicesArray != null && mShareDevicesArray.size() > 0;
			if(hasDevices)
				Collections.sort(mShareDevicesArray, new ShareDevice());
		}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The runnable may run after the activity has started finishing or after onDestroy
				// has nulled the views, hence this check and the null checks below.
				if(isFinishing()) return;

				if(mGrpShareDataInstructions != null)
					mGrpShareDataInstructions.setVisibility(hasDevices ? View.GONE : View.VISIBLE);

				ArrayList<ShareDevice> arrayCopy;
				// The adapter gets its own copy, so later changes to mShareDevicesArray from other
				// threads do not alter the rows it holds.
				synchronized(SYNCHRONIZE_DATA_ARRAY)
				{
					arrayCopy = new ArrayList<>();
					if(mShareDevicesArray != null)
						arrayCopy.addAll(mShareDevicesArray);
				}
				if(mShareDeviceListAdapter != null)
					mShareDeviceListAdapter.refreshData(arrayCopy);
			}
		});
	}

	private int getItemCount()
	{
		int count;
		synchronized(SYNCHRONIZE_DATA_ARRAY)
		{
			count = mShareDevicesArray == null ? 0 : mShareDevicesArray.size();
		}
		return count;
	}

	/**
	 * Dispatches on the runtime class of the decoded payload; an object of any other type is
	 * dropped without notice.
	 */
	private void handleDataReceived(Object dataObject)
	{
		if(dataObject instanceof ShareDevice)
			handleShareDevice((ShareDevice) dataObject);
		else if(dataObject instanceof ShareMessage)
			handleShareMessages((ShareMessage) dataObject);
		else if(dataObject instanceof ShareFile)
			handleShareFile((ShareFile) dataObject);
		else if(dataObject instanceof ShareWidget)
			handleShareWidget((ShareWidget) dataObject);
		else if(dataObject instanceof AlexaDevice)
			handleAlexaDevice((AlexaDevice) dataObject);
		else if(dataObject instanceof ShareAlexaDeviceList)
			handleAlexaDeviceList((ShareAlexaDeviceList) dataObject);
		else if(dataObject instanceof Macro)
			handleMacro((Macro) dataObject);
		else if(dataObject instanceof ShareMacroList)
			handleMacroList((ShareMacroList) dataObject);
		else if(dataObject instanceof CodeInfo)
			handleCodeInfo((CodeInfo) dataObject);
		else if(dataObject instanceof ShareCodeList)
			handleCodeInfoList((ShareCodeList) dataObject);
	}

	/**
	 * The toast is posted to the UI thread while the code is stored on the calling thread, so the
	 * message can appear before the save finishes.
	 */
	private void handleCodeInfo(final CodeInfo code)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ToastUtil.showToastMessageWithSuperToast(ShareDataActivity.this,
						String.format("Received code named `%1$s` successfully.", code.toString()));
			}
		});
		DataManager.getInstance().addOrUpdateCodeInfo(code);
	}

	private void handleCodeInfoList(final ShareCodeList list)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ToastUtil.showToastMessageWithSuperToast(ShareDataActivity.this,
						String.format("Received %s codes successfully", list.codeList.size()));
			}
		});
		DataManager.getInstance().addOrUpdateCodeInfo(list.codeList);
	}


	private void handleAlexaDevice(final AlexaDevice device)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ToastUtil.showToastMessageWithSuperToast(ShareDataActivity.this,
						String.format("Received Alexa device named `%1$s` successfully.", device.name));
			}
		});
		DataManager.getInstance().addOrUpdateAlexaDevice(device);
		// The Alexa service is restarted only if it was already running, so it rediscovers with
		// the new device; a stopped service stays stopped.
		if(AppUtils.isServiceRunning(this, AlexaService.class))
		{
			stopService(new Intent(this, AlexaService.class));
			startService(new Intent(this, AlexaService.class));
			showToastMessage(getString(R.string.txt_alexa_rediscover_devices));
		}
	}

	private void handleAlexaDeviceList(final ShareAlexaDeviceList list)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ToastUtil.showToastMessageWithSuperToast(ShareDataActivity.this,
						String.format("Received %s Alexa devices successfully", list.devices.size()));
			}
		});
		DataManager.getInstance().addOrUpdateAlexaDevice(list.devices);
		if(AppUtils.isServiceRunning(this, AlexaService.class))
		{
			stopService(new Intent(this, AlexaService.class));
			startService(new Intent(this, AlexaService.class));
			showToastMessage(getString(R.string.txt_alexa_rediscover_devices));
		}
	}

	private void handleMacro(final Macro model)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ToastUtil.showToastMessageWithSuperToast(ShareDataActivity.this,
						String.format("Received Macro named `%1$s` successfully.", model.name));
			}
		});
		DataManager.getInstance().addOrUpdateMacro(model);
	}

	private void handleMacroList(final ShareMacroList list)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ToastUtil.showToastMessageWithSuperToast(ShareDataActivity.this,
						String.format("Received %s Macros successfully", list.macros.size()));
			}
		});
		DataManager.getInstance().addOrUpdateMacro(list.macros);
	}

	/**
	 * Inserts a peer or replaces the entry with the same UUID, compared case-insensitively; for
	 * example, with [A, B], a rejoining "b" removes B and appends the new object, and refreshUI
	 * then re-sorts the list.
	 */
	private void handleShareDevice(ShareDevice newDevice)
	{
		if(getItemCount() <= 0)
		{
			synchronized(SYNCHRONIZE_DATA_ARRAY)
			{
				mShareDevicesArray.add(newDevice);
			}
			refreshUI();
		}
		else
		{
			synchronized(SYNCHRONIZE_DATA_ARRAY)
			{
				// The loop breaks right after remove because continuing a for-each over an
				// ArrayList after removing from it throws ConcurrentModificationException.
				for(ShareDevice tempDevice : mShareDevicesArray)
				{
					if(tempDevice.uuid.equalsIgnoreCase(newDevice.uuid))
					{
						mShareDevicesArray.remove(tempDevice);
						break;
					}
				}
				mShareDevicesArray.add(newDevice);
			}
			refreshUI();
		}
	}

	private void handleShareMessages(ShareMessage message)
	{
		ToastUtil.showToastMessageWithSuperToast(this, message.message);
	}

	private void handleShareFile(ShareFile file)
	{
		// saveFile returns null on missing name or content or on a write or decode failure, and
		// then no toast is shown.
		File result = saveFile(file.file_name, file.file_content);
		if(result != null) runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ToastUtil.showToastMessageWithSuperToast(ShareDataActivity.this, "Received " + result.getName());
			}
		});
	}

	private void handleShareWidget(ShareWidget widget)
	{
		Integer widgetId = widget.widget_id;
		String widgetTitle = widget.widget_title;
		DeviceInfo deviceInfo = widget.device_info;
		CodeInfo codeInfo = widget.code_info;
		String iconName = widget.icon_name;
		String iconData = widget.icon_data;

		// A widget that carries icon bytes gets them saved locally, and iconName becomes the
		// absolute path so createHomescreenShortcutIntent takes its file branch; otherwise
		// iconName is looked up as a mipmap resource name.
		if(!TextUtils.isEmpty(iconData))
		{
			File myIcon = saveFile(iconName, iconData);
			if(myIcon != null) iconName = myIcon.getPath();
		}

		Intent shortcutIntent = createHomescreenShortcutIntent(widgetTitle, iconName, deviceInfo, codeInfo);
		getApplicationContext().sendBroadcast(shortcutIntent);

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ToastUtil.showToastMessageWithSuperToast(ShareDataActivity.this, "Created widget successfully");
			}
		});
	}

	/**
	 * Runs on a background thread from onActivityResult; a missing file or a read error ends it
	 * without sending anything.
	 */
	private void shareFile(ShareDevice targetDevice, String filePath)
	{
		if(targetDevice == null)
		{
			Logger.e(getClass().getSimpleName(), "targetDevice is null");
			return;
		}

		File file = new File(filePath);
		if(file.exists() == false) return;

		// The whole file is held in memory and then Base64 text, which is about four thirds of the
		// byte count; a 3 MB image becomes roughly 4 MB of text plus line breaks.
		byte[] byteArray = new byte[0];
		try
		{
			byteArray = FileUtils.readFileToByteArray(file);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return;
		}
		// Base64.DEFAULT inserts line breaks in the output; saveFile on the receiving side decodes
		// with the same flag.
		String encodedString = Base64.encodeToString(byteArray, Base64.DEFAULT);
		ShareFile shareFile = new ShareFile();
		shareFile.file_content = encodedString;
		shareFile.file_name = file.getName();

		// The wrapper carries the payload class, its JSON, the sender ID and the target ID; a
		// receiver uses the class to rebuild the object before handleDataReceived sees it.
		SocketDataWrapper dataWrapper = new SocketDataWrapper(
				ShareFile.class, mGson.toJson(shareFile),
				mBlaubotDeviceUUID, targetDevice.uuid);
		sendData(dataWrapper);
	}

	private void shareCodeInfo(final CodeInfo code)
	{
		if(mPendingShareTargetDevice == null || code == null) return;
		// Gson serialization and posting run on a new thread; the target UUID is read from the
		// field when the thread runs.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SocketDataWrapper dataWrapper = new SocketDataWrapper(
						CodeInfo.class, mGson.toJson(code),
						mBlaubotDeviceUUID, mPendingShareTargetDevice.uuid);
				sendData(dataWrapper);
			}
		}).start();
	}

	private void shareAllCodeInfo(final List<CodeInfo> codeInfos)
	{
		if(mPendingShareTargetDevice == null || codeInfos == null || codeInfos.size() <= 0) return;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SocketDataWrapper dataWrapper = new SocketDataWrapper(
						ShareCodeList.class, mGson.toJson(new ShareCodeList(codeInfos)),
						mBlaubotDeviceUUID, mPendingShareTargetDevice.uuid);
				sendData(dataWrapper);
			}
		}).start();
	}

	private void shareAlexaDevice(final AlexaDevice device)
	{
		if(mPendingShareTargetDevice == null || device == null) return;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SocketDataWrapper dataWrapper = new SocketDataWrapper(
						AlexaDevice.class, mGson.toJson(device),
						mBlaubotDeviceUUID, mPendingShareTargetDevice.uuid);
				sendData(dataWrapper);
				// The device's on and off macros are looked up and shared separately, each from
				// its own thread started after the device has been posted; shareMacro skips a UUID
				// that finds no macro.
				if(device.onMacroUUID != null && device.onMacroUUID.trim().length() > 0)
				{
					Macro onMacro = DataManager.getInstance().getMacroByUUID(device.onMacroUUID);
					shareMacro(onMacro);
				}
				if(device.offMacroUUID != null && device.offMacroUUID.trim().length() > 0)
				{
					Macro offMacro = DataManager.getInstance().getMacroByUUID(device.offMacroUUID);
					shareMacro(offMacro);
				}
			}
		}).start();
	}

	private void shareAllAlexaDevices(final List<AlexaDevice> alexaDevices)
	{
		if(mPendingShareTargetDevice == null || alexaDevices == null || alexaDevices.size() <= 0) return;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Repeats the caller's checks because the target field may have changed by the
				// time this thread runs.
				if(mPendingShareTargetDevice == null || alexaDevices == null || alexaDevices.size() <= 0) return;
				SocketDataWrapper dataWrapper = new SocketDataWrapper(
						ShareAlexaDeviceList.class, mGson.toJson(new ShareAlexaDeviceList(alexaDevices)),
						mBlaubotDeviceUUID, mPendingShareTargetDevice.uuid);
				sendData(dataWrapper);

				// Keyed by macro UUID so a macro used by several devices is sent once; for
				// example, D1 with on=M1 and off=M2 plus D2 with on=M1 yield one ShareMacroList of
				// two macros.
				HashMap<String, Macro> macrosHashMap = new HashMap<>();
				for(AlexaDevice device : alexaDevices)
				{
					if(device != null)
					{
						if(device.onMacroUUID != null && device.onMacroUUID.trim().length() > 0)
						{
							Macro onMacro = DataManager.getInstance().getMacroByUUID(device.onMacroUUID);
							if(onMacro != null) macrosHashMap.put(onMacro.uuid, onMacro);
						}
						if(device.offMacroUUID != null && device.offMacroUUID.trim().length() > 0)
						{
							Macro offMacro = DataManager.getInstance().getMacroByUUID(device.offMacroUUID);
							if(offMacro != null) macrosHashMap.put(offMacro.uuid, offMacro);
						}
					}
				}
				if(macrosHashMap.size() > 0)
				{
					ArrayList<Macro> macros = new ArrayList<>();
					macros.addAll(macrosHashMap.values());
					shareAllMacros(macros);
				}
			}
		}).start();
	}

	private void shareMacro(final Macro model)
	{
		// Null macros are common here because shareAlexaDevice passes lookup results without
		// checking them.
		if(model == null || mPendingShareTargetDevice == null) return;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SocketDataWrapper dataWrapper = new SocketDataWrapper(
						Macro.class, mGson.toJson(model),
						mBlaubotDeviceUUID, mPendingShareTargetDevice.uuid);
				sendData(dataWrapper);
			}
		}).start();
	}

	private void shareAllMacros(final List<Macro> models)
	{
		if(mPendingShareTargetDevice == null || models == null || models.size() <= 0) return;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SocketDataWrapper dataWrapper = new SocketDataWrapper(
						ShareMacroList.class, mGson.toJson(new ShareMacroList(models)),
						mBlaubotDeviceUUID, mPendingShareTargetDevice.uuid);
				sendData(dataWrapper);
			}
		}).start();
	}

	private void shareWidget(final Integer widgetId)
	{
		if(mPendingShareTargetDevice == null) return;

		// The four widget settings are read on the caller's thread; if any of them is null the
		// share ends quietly before the toast.
		final String widgetTitle = SettingsManager.getInstance(this).getWidgetTitle(widgetId);
		final String iconResourceName = SettingsManager.getInstance(this).getWidgetIcon(widgetId);
		final CodeInfo codeInfo = SettingsManager.getInstance(this).getWidgetCodeInfo(widgetId);
		final DeviceInfo deviceInfo = SettingsManager.getInstance(this).getWidgetDeviceInfo(widgetId);

		if(codeInfo == null || deviceInfo == null || widgetTitle == null || iconResourceName == null) return;
		ToastUtil.showToastMessageWithSuperToast(ShareDataActivity.this, "Creating widget on target device");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				ShareWidget shareWidget = new ShareWidget();
				shareWidget.widget_title = widgetTitle;
				shareWidget.widget_id = widgetId;
				shareWidget.code_info = codeInfo;
				shareWidget.device_info = deviceInfo;
				shareWidget.icon_name = iconResourceName;

				// Icon names that look like paths are embedded as file name plus Base64 data; if
				// the file does not exist the thread ends without sending, and other names are
				// sent unchanged as resource names.
				if(iconResourceName.startsWith("/") || iconResourceName.startsWith("file://"))
				{
					File file = new File(iconResourceName);
					if(file.exists() == false) return;

					byte[] byteArray = new byte[0];
					try
					{
						byteArray = FileUtils.readFileToByteArray(file);
					}
					catch(IOException e)
					{
						e.printStackTrace();
						return;
					}
					String encodedString = Base64.encodeToString(byteArray, Base64.DEFAULT);

					shareWidget.icon_name = file.getName();
					shareWidget.icon_data = encodedString;
				}

				SocketDataWrapper dataWrapper = new SocketDataWrapper(
						ShareWidget.class, mGson.toJson(shareWidget),
						mBlaubotDeviceUUID, mPendingShareTargetDevice.uuid);
				sendData(dataWrapper);
			}
		}).start();
	}

	private void sendData(SocketDataWrapper dataWrapper)
	{
		// Posting a SocketDataWrapper hands it to whichever EventBus subscriber handles that type;
		// a null wrapper is ignored.
		if(dataWrapper != null) EventBus.getDefault().post(dataWrapper);
	}

	/**
	 * Removes the first peer whose UUID matches case-insensitively and refreshes the list even
	 * when nothing matched.
	 */
	private void removeDisconnectedDevice(String deviceUUID)
	{
		if(getItemCount() <= 0) return;
		synchronized(SYNCHRONIZE_DATA_ARRAY)
		{
			ShareDevice deleteDevice = null;
			for(ShareDevice device : mShareDevicesArray)
			{
				if(device.uuid.equalsIgnoreCase(deviceUUID))
				{
					deleteDevice = device;
					break;
				}
			}
			if(deleteDevice != null) mShareDevicesArray.remove(deleteDevice);
		}
		refreshUI();
	}

	private void initialiseGridShareOptions()
	{
		mGridShareOptions = findViewById(R.id.grid_view_share_options);
		// Each option button pulses while focused so keyboard or D-pad navigation shows which
		// option is selected.
		for(int i = 0; i < mGridShareOptions.getChildCount(); i++)
		{
			mGridShareOptions.getChildAt(i).setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if(hasFocus)
						v.startAnimation(AnimationUtils.loadAnimation(ShareDataActivity.this, R.anim.heart_pulse));
					else
						v.clearAnimation();
				}
			});
		}

		mGridShareOptions.findViewById(R.id.btn_share_image).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ShareDataActivity.this, AlbumSelectActivity.class);
				intent.putExtra("limit", 1);
				// The image picker is asked for a single image; its result comes back under
				// request code 14271.
				startActivityForResult(intent, 14271);
			}
		});

		mGridShareOptions.findViewById(R.id.btn_share_widget).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ShareDataActivity.this);
				// Only widgets of this app's AppWidget provider count; with none placed, an error
				// toast is shown instead of opening the picker.
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ShareDataActivity.this, AppWidget.class));
				if(appWidgetIds.length <= 0)
					showToastErrorMessage(getString(R.string.no_widget_to_select));
				else
				{
					Intent intent = new Intent(ShareDataActivity.this, ShareWidgetActivity.class);
					startActivityForResult(intent, PICK_WIDGET_REQUEST_CODE);
				}
			}
		});

		mGridShareOptions.findViewById(R.id.btn_share_alexa_device).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DataManager dm = DataManager.getInstance();
				if(dm.getNumberOfAlexaDevices() <= 0)
					showToastErrorMessage(getString(R.string.no_alexa_device_to_select));
				else
				{
					Intent intent = new Intent(ShareDataActivity.this, ShareAlexaDeviceActivity.class);
					startActivityForResult(intent, PICK_ALEXA_DEVICE_REQUEST_CODE);
				}
			}
		});

		mGridShareOptions.findViewById(R.id.btn_share_macro).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DataManager dm = DataManager.getInstance();
				if(dm.getNumberOfMacros() <= 0)
					showToastErrorMessage(getString(R.string.no_macro_to_select));
				else
				{
					Intent intent = new Intent(ShareDataActivity.this, ShareMacroActivity.class);
					startActivityForResult(intent, PICK_MACRO_REQUEST_CODE);
				}
			}
		});

		mGridShareOptions.findViewById(R.id.btn_share_code).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DataManager dm = DataManager.getInstance();
				// Opens the code picker only when at least one stored code exists, matching the
				// checks on the other buttons.
				if(dm.getNumberOfCodeInfos() == 0)
					showToastErrorMessage(getString(R.string.no_code_to_select));
				else
				{
					Intent intent = new Intent(ShareDataActivity.this, ShareCodeInfoActivity.class);
					startActivityForResult(intent, PICK_CODE_INFO_REQUEST_CODE);
				}
			}
		});
	}

	/**
	 * Decodes Base64 content and writes it under the share folder, overwriting a file of the same
	 * name; returns the written file, or null on null input or any failure.
	 */
	private File saveFile(String name, String content)
	{
		File file = null;
		// The folder is created before the null-input check, so it exists even when nothing is
		// saved.
		File folder = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "RM_Plugin/ShareFile/");
		if(!folder.exists()) folder.mkdirs();
		if(name == null || content == null) return file;
		// Keep only the last path segment so a received name cannot point outside the share folder
		File saveFile = new File(folder, new File(name).getName());
		// The old file is deleted first, and the stream is also opened in non-append mode, so a
		// shorter new file leaves no leftover bytes.
		if(saveFile.exists()) saveFile.delete();
		try
		{
			FileOutputStream outputStream = new FileOutputStream(saveFile, false);
			// Malformed Base64 makes decode throw IllegalArgumentException, which the catch below
			// turns into a null result.
			final byte[] decode = Base64.decode(content, Base64.DEFAULT);
			outputStream.write(decode);
			outputStream.flush();
			outputStream.close();
			file = saveFile;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return file;
	}

	private Intent createHomescreenShortcutIntent(String title, String iconName, DeviceInfo deviceInfo, CodeInfo codeInfo)
	{
		SettingsManager settingManager = SettingsManager.getInstance(this);
		// Stores the device and code under a new shortcut ID; that ID goes into the launch intent
		// so TransparentShortcutActivity can find the setting when the shortcut is tapped.
		long appShortcutId = settingManager.saveShortcutSetting(0L, deviceInfo, codeInfo);

		Intent shortcutIntent = new Intent(getApplicationContext(), TransparentShortcutActivity.class);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.putExtra(TransparentShortcutActivity.EXTRA_LONG_SHORTCUT_ID, appShortcutId);

		Intent intent = new Intent();
		intent.putExtra(TransparentShortcutActivity.EXTRA_LONG_SHORTCUT_ID, appShortcutId);
		// The outer intent is the launcher's install-shortcut broadcast; EXTRA_SHORTCUT_INTENT is
		// what the launcher runs when the icon is tapped.
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

		if(title != null && title.length() > 0)
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		// The duplicate flag asks the launcher to add the shortcut even if one with the same name
		// already exists.
		intent.putExtra("duplicate", true);
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		try
		{
			// File paths become a bitmap icon; any other name is resolved as a field of R.mipmap
			// through reflection.
			if(iconName.startsWith("/") || iconName.startsWith("file://"))
			{
				// The icon is decoded downsampled toward 192 by 192 pixels so the broadcast does
				// not carry a full-size bitmap; if decoding fails, the app launcher icon is used
				// instead.
				Bitmap resizedBitmap = BitmapUtils.decodeSampledBitmapFromFile(iconName, 192, 192);
				if(resizedBitmap != null)
					intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, resizedBitmap);
				else
				{
					Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
					intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
				}
			}
			else
			{
				Class classOfIcon = R.mipmap.class;
				// An unknown name throws NoSuchFieldException, which the catch handles, so the
				// shortcut is then broadcast with no icon extra at all.
				java.lang.reflect.Field field = classOfIcon.getDeclaredField(iconName);
				int resourceId = field.getInt(null);
				// A non-positive resource ID falls back to the launcher icon.
				resourceId = resourceId > 0 ? resourceId : R.drawable.ic_launcher;
				Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, resourceId);
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return intent;
	}

	private Intent getBlaubotServiceIntent()
	{
		return new Intent(this, BlaubotService.class);
	}

	/** Event Bus Callback */
	public void onEvent(CurrentDeviceConnetedEvent event)
	{
		// Must arrive before any share for the wrappers to carry a sender ID.
		mBlaubotDeviceUUID = event.current_device.getUniqueDeviceID();
	}

	public void onEvent(DeviceJoinedEvent event)
	{
		handleShareDevice(event.device);
	}

	public void onEvent(DeviceLeftEvent event)
	{
		removeDisconnectedDevice(event.deviceUUID);
	}

	public void onEvent(BlaubotDataReceivedEvent event)
	{
		// Incoming payloads are handled on whatever thread posted the event, which is why the
		// handlers move UI work onto the main thread themselves.
		handleDataReceived(event.data_object);
	}
}
