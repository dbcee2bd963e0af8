/*
 * Runs a seven-page setup pager: four instruction pages, a self-check of the local Alexa emulation
 * service, a live test that watches a real Alexa device talk to that service, and a pass/fail
 * result page. Selecting a page runs that page's step method, and events from the service set the
 * didPassed flags, but only while the live-test page is showing. A 20-second countdown, started by
 * the continue event, moves the pager to the result page when it runs out, and stepResultStep
 * reads the flags to pick the text and analytics event. The activity gets the page fragments back
 * through the adapter's instantiateItem and writes straight into their views.
 */
package us.renlavex.tasker.activities;

import android.animation.ArgbEvaluator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.broadlinksdkdemo.DeviceInfo;
import com.wang.avi.AVLoadingIndicatorView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import us.renlavex.tasker.R;
import us.renlavex.tasker.customviews.CustomViewPager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.AlexaApiGetEventBus;
import us.renlavex.tasker.models.AlexaDescriptionXML;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.AlexaDiscovery.MSearch;
import us.renlavex.tasker.models.AlexaDiscovery.MSearchResponse;
import us.renlavex.tasker.models.AlexaDiscovery.NumAlexaWebServer;
import us.renlavex.tasker.upnp.AlexaService;
import us.renlavex.tasker.utils.AppUtils;
import us.renlavex.tasker.utils.NetworkUtils;
import us.renlavex.tasker.utils.ToastUtil;

/**
 * Alexa wizard activity allowing the user to setup an Alexa enabled device.
 */
public class WizardActivity extends BaseActivity
{
	/** The tag. */
	final static String TAG = "WizardActivity";

	/**
	 * Page indices run 0 to 6: pages 0 to 3 are instructions, 4 is the self-check, 5 is the live
	 * test and 6 is the result. Seven pages match the seven indicator views and the seven entries
	 * in each fragment resource array.
	 */
	private final static int STEP_INDEX_LAST = 5;
	private final static int STEP_INDEX_RESULT = STEP_INDEX_LAST + 1;
	private final static int STEP_INDEX_SELF_CHECK = 4;

	/**
	 * The countdown is measured from the most recent continue event, not from when the page was
	 * entered.
	 */
	private final static int TIMER_COUNTDOWN_SECONDS = 20;

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide fragments for each of the sections. We use a
	 * {@link FragmentPagerAdapter} derivative, which will keep every loaded fragment in memory. If this becomes too
	 * memory intensive, it may be best to switch to a {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * The Next button advances this index, and onPageSelected writes it back after swipes, so it
	 * always follows the shown page.
	 */
	private int mCurrentPageIndex = 0;

	/**
	 * Host address of the latest search request seen from port 50000. The 5c, 5d and 5e checks
	 * only count traffic from this same address, so while it is null none of them can pass.
	 */
	private String mFromAddress = null;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private CustomViewPager mViewPager;

	private ImageButton mNextBtn;
	private Button mFinishBtn;
	private TextView tvCountdown;

	/**
	 * One dot per page, in page order, so array index equals page index.
	 */
	private ImageView[] indicators;

	/**
	 * These check results are cleared each time the self-check starts, set by the event handlers
	 * below, and read once by stepResultStep.
	 */
	private boolean didPassed4 = false;
	private boolean didPassed5b = false;
	private boolean didPassed5c = false;
	private boolean didPassed5d = false;
	private boolean didPassed5e = false;
	
	/**
	 * Counts web-server events handled on the self-check page. Only the first one, while this is
	 * still 0, rebuilds the device data; nothing in this class sets it back.
	 */
	int flagNumEventReturn = 0;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// On Lollipop and later, content is laid out behind the status bar, which is drawn in a
		// translucent black.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black_trans80));
		}

		setContentView(R.layout.wizard_main);

		// Create the adapter that will return a fragment for each of the sections
		// of the activity.
		this.mSectionsPagerAdapter = new SectionsPagerAdapter(this.getSupportFragmentManager());

		// init UI
		this.mNextBtn = this.findViewById(R.id.wizard_btn_next);
		this.mFinishBtn = this.findViewById(R.id.wizard_btn_finish);
		this.tvCountdown = this.findViewById(R.id.wizard_countdown);
		final Button exitBtn = this.findViewById(R.id.wizard_btn_exit);
		final ImageView indicator_0 = WizardActivity.this.findViewById(R.id.intro_indicator_0);
		final ImageView indicator_1 = WizardActivity.this.findViewById(R.id.intro_indicator_1);
		final ImageView indicator_2 = WizardActivity.this.findViewById(R.id.intro_indicator_2);
		final ImageView indicator_3 = WizardActivity.this.findViewById(R.id.intro_indicator_3);
		final ImageView indicator_4 = WizardActivity.this.findViewById(R.id.intro_indicator_4);
		final ImageView indicator_5 = WizardActivity.this.findViewById(R.id.intro_indicator_5);
		final ImageView indicator_6 = WizardActivity.this.findViewById(R.id.intro_indicator_6);
		this.indicators = new ImageView[] { indicator_0, indicator_1, indicator_2, indicator_3, indicator_4, indicator_5, indicator_6 };

		// Set up the ViewPager with the sections adapter.
		this.mViewPager = this.findViewById(R.id.wizard_container);
		this.mViewPager.setAdapter(this.mSectionsPagerAdapter);
		this.mViewPager.setPageTransformer(false, new ViewPager.PageTransformer()
		{
			@Override
			public void transformPage(final View page, final float position)
			{
			}
		});

		this.mViewPager.setCurrentItem(this.mCurrentPageIndex);
		this.updateIndicators(this.mCurrentPageIndex);

		// Background colour per page, indexed like the pages. The live-test and self-check pages
		// override theirs with pink in their step methods, and the result page uses green or red.
		final int color0 = ContextCompat.getColor(this, R.color.cyan);
		final int color1 = ContextCompat.getColor(this, R.color.cyan);
		final int color2 = ContextCompat.getColor(this, R.color.gray);
		final int color3 = ContextCompat.getColor(this, R.color.gray);
		final int color4 = ContextCompat.getColor(this, R.color.gray);
		final int color5 = ContextCompat.getColor(this, R.color.gray);
		final int color6 = ContextCompat.getColor(this, R.color.cyan);
		final int[] colorList = new int[] { color0, color1, color2, color3, color4, color5, color6 };
		final ArgbEvaluator evaluator = new ArgbEvaluator();
		this.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
			{
				// Blends the background while dragging between pages below the live test. For
				// example, halfway from page 1 to page 2 (offset 0.5), cyan and gray are mixed
				// evenly.
				if (position < WizardActivity.STEP_INDEX_LAST)
				{
					// add a colorful transition
					final int colorUpdate = (Integer) evaluator.evaluate(positionOffset, colorList[position], colorList[Math.min(WizardActivity.STEP_INDEX_LAST, position + 1)]);
					WizardActivity.this.mViewPager.setBackgroundColor(colorUpdate);
				}
			}

			@Override
			public void onPageSelected(final int position)
			{
				// Kept in sync here so a swipe and the Next button agree on the current page.
				WizardActivity.this.mCurrentPageIndex = position;

				WizardActivity.this.updateIndicators(WizardActivity.this.mCurrentPageIndex);

				switch (position)
				{
				case 0:
					WizardActivity.this.mViewPager.setBackgroundColor(color0);
					break;
				case 1:
					WizardActivity.this.mViewPager.setBackgroundColor(color1);
					break;
				case 2:
					WizardActivity.this.mViewPager.setBackgroundColor(color2);
					break;
				case 3:
					WizardActivity.this.mViewPager.setBackgroundColor(color3);
					break;
				// From the self-check on, paging is switched off so the user cannot swipe back or
				// ahead. After that only code moves the pager, and nothing in this class switches
				// paging back on.
				case STEP_INDEX_SELF_CHECK:
					WizardActivity.this.mViewPager.setPagingEnabled(false);
					WizardActivity.this.stepSelfChecking();
					break;
				case STEP_INDEX_LAST:
					WizardActivity.this.mViewPager.setPagingEnabled(false);
					WizardActivity.this.stepLastStep();
					break;
				case STEP_INDEX_RESULT:
					WizardActivity.this.mViewPager.setPagingEnabled(false);
					WizardActivity.this.stepResultStep();
					break;
				default:
					; // do nothing
				}

				// Next shows only on pages 0 to 3. Finish shows only on the result page, and Exit
				// is hidden there.
				WizardActivity.this.mNextBtn.setVisibility(position < STEP_INDEX_SELF_CHECK ? View.VISIBLE : View.GONE);
				WizardActivity.this.mFinishBtn.setVisibility(position >= STEP_INDEX_RESULT ? View.VISIBLE : View.GONE);
				exitBtn.setVisibility(position >= STEP_INDEX_RESULT ? View.GONE : View.VISIBLE);
			}

			@Override
			public void onPageScrollStateChanged(final int state)
			{
			}
		});

		this.mNextBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The index is bumped first; onPageSelected then stores the same value once the
				// page changes.
				WizardActivity.this.mCurrentPageIndex += 1;
				WizardActivity.this.mViewPager.setCurrentItem(WizardActivity.this.mCurrentPageIndex, true);
			}
		});

		exitBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				WizardActivity.this.showExitConfirmationPrompt();
			}
		});

		this.mFinishBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Logs completion before closing; finishing triggers onPause and onDestroy, which
				// unregister the bus and stop the countdown.
				WizardActivity.this.createFirebaseAnalyticsEvents("Alexa Wizard Completed");
				WizardActivity.this.finish();
			}
		});
		this.createFirebaseAnalyticsEvents("Alexa Wizard Started");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Events are received only between onResume and onPause. Non-sticky events posted while
		// the activity is paused are not delivered to it.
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
		// a countdown still running when the wizard is left stops with it.
		this.stopTimer();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Back goes through the same confirmation as the Exit button instead of closing right
		// away.
		this.showExitConfirmationPrompt();
	}

	/**
	 * Updates the position indicators.
	 * 
	 * @param position
	 *            The new page position.
	 */
	void updateIndicators(final int position)
	{
		// Exactly one indicator, the one matching the position, gets the selected drawable.
		for (int i = 0; i < this.indicators.length; i++)
		{
			this.indicators[i].setBackgroundResource(i == position ? R.drawable.indicator_selected : R.drawable.indicator_unselected);
		}
	}

	// Init Prompt
	private void showExitConfirmationPrompt()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Cancel only closes the dialog; Exit logs an analytics event and finishes the activity.
		builder.setTitle(this.getString(R.string.wizard_exit_title)).setMessage(this.getString(R.string.wizard_exit_message)).setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.dismiss();
			}
		}).setPositiveButton(this.getString(R.string.exit), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				WizardActivity.this.createFirebaseAnalyticsEvents("Alexa Wizard Exit");
				WizardActivity.this.finish();
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Initializes step 5 of the wizard.
	 */
	private void stepLastStep()
	{
		// The live-test page only sets its colour here. Its progress is driven by the search and
		// HTTP events handled further down.
		final int color = ContextCompat.getColor(this, R.color.pink);
		this.mViewPager.setBackgroundColor(color);
	}

	/**
	 * Starts the self checking step.
	 */
	@SuppressWarnings("deprecation")
	private void stepSelfChecking()
	{
		final int color = ContextCompat.getColor(this, R.color.pink);
		this.mViewPager.setBackgroundColor(color);

		// Next is disabled and dimmed until updateSelfCheckingUIText confirms the service. It is
		// already hidden from this page on, so this mostly affects its state if it is shown again.
		this.mNextBtn.setEnabled(false);
		this.mNextBtn.setAlpha(0.2f);

		// Clearing every flag makes a repeated run start from failure rather than reuse old
		// results.
		this.didPassed4 = false;
		this.didPassed5b = false;
		this.didPassed5c = false;
		this.didPassed5d = false;
		this.didPassed5e = false;

		// FragmentPagerAdapter.instantiateItem returns the fragment already added for this page,
		// so the activity can reach the views it bound. For page 4 this is a PlaceholderFragment,
		// whose loadingIcon is bound only on that page.
		final PlaceholderFragment fragment = (PlaceholderFragment) this.mSectionsPagerAdapter.instantiateItem(this.mViewPager, this.mViewPager.getCurrentItem());
		if (fragment != null)
		{
			fragment.txtSubtitle.setText(this.getString(R.string.wizard_step_4));
			fragment.checkmark.setVisibility(View.GONE);
			fragment.loadingIcon.setVisibility(View.VISIBLE);
		}

		// Check if the Alexa service is running
		final boolean isAlexaServiceRunning = AppUtils.isServiceRunning(null, AlexaService.class);
		if (isAlexaServiceRunning)
		{
			this.initializeAlexaDevicesData();
		}
		else if (!NetworkUtils.hasValidInterfaceWithIpAddress())
		{
			this.createFirebaseAnalyticsEvents("Alexa Wizard No network");
			ToastUtil.showErrorMessageWithSuperToast(this, "Not connected to any network! Please connect to a network and try again.", TAG);
			this.stopService(new Intent(this, AlexaService.class));
		}
		else
		{
			SettingsManager.getInstance(this).setEnableAlexaKeepAlive(true);
			this.startService(new Intent(this, AlexaService.class));
			this.createFirebaseAnalyticsEvents("Alexa Wizard Service not running");
		}
	}

	/**
	 * Starts the result step calculating which fragment to show based on the wizard results.
	 */
	private void stepResultStep()
	{
		// The green pass requires all four live-test checks. didPassed4 only chooses the failure
		// message; a self-check failure skips the live test, so those four flags stay false
		// anyway.
		final boolean pass = this.didPassed5b && this.didPassed5c && this.didPassed5d && this.didPassed5e;
		final int color = ContextCompat.getColor(this, pass ? R.color.green : R.color.red);
		this.mViewPager.setBackgroundColor(color);
		this.mFinishBtn.setEnabled(true);
		this.mFinishBtn.setAlpha(1);

		String message = "Unknown error"; 
		String thisEventName = "Alexa Wizard Success"; 
		// The first failing check, in the order 4, 5b, 5c, 5d, 5e, picks the message and the
		// analytics name. Because pass is false only when one of the 5x flags is false, a failed
		// run always matches one of these branches.
		if (!didPassed4)
		{
			message = this.getString(R.string.wizard_result_not_4);
			thisEventName = "Alexa Wizard Failure 4"; 
		} else if (!this.didPassed5b)
		{
			message = this.getString(R.string.wizard_result_not_5b); 
			message += "\n\n"; 
			message += this.getString(R.string.wizard_step_3);
			message += "\n\n"; 
			message += this.getString(R.string.wizard_step_1);
			thisEventName = "Alexa Wizard Failure 5b"; 	
		} else if (!this.didPassed5c)
		{
			message = this.getString(R.string.wizard_result_not_5c); 
			thisEventName = "Alexa Wizard Failure 5c"; 	
		} else if (!this.didPassed5d)
		{
			message = this.getString(R.string.wizard_result_not_5d); 
			thisEventName = "Alexa Wizard Failure 5d"; 	
		} else if (!this.didPassed5e)
		{
			message = this.getString(R.string.wizard_result_not_5e); 
			thisEventName = "Alexa Wizard Failure 5e"; 	
		} 
		this.createFirebaseAnalyticsEvents(thisEventName);
		
		// update UI
		PlaceholderLastFragment fragment = (PlaceholderLastFragment) this.mSectionsPagerAdapter.instantiateItem(this.mViewPager, this.mViewPager.getCurrentItem());
		if (fragment != null) {
			if (fragment.cont != null)
				fragment.cont.setVisibility(View.GONE);
			if (pass)
			{
				if (fragment.img != null)
					fragment.img.setBackgroundResource(R.drawable.ic_all_tick);
				if (fragment.label != null)
					fragment.label.setText(this.getString(R.string.wizard_step_title_6_success));
				if (fragment.txt != null)
					fragment.txt.setText(this.getString(R.string.wizard_step_6_success));
			}
			else
			{
				if (fragment.img != null)
					fragment.img.setBackgroundResource(R.drawable.ic_error_face);
				if (fragment.label != null)
					fragment.label.setText(this.getString(R.string.wizard_step_title_6_failure));
				if (fragment.txt != null)
					fragment.txt.setText(message);
			}
		}
		
	}

	/**
	 * Moves the pager to the result page after a delay. A one-shot Timer waits on a background
	 * thread, and a Handler created here on the UI thread posts the page change back to it. This
	 * Timer is not kept in mTimer, so stopTimer does not cancel it.
	 */
	private void showResultScreen()
	{
		this.stopTimer();

		// switch almost immediately when the countdown ran out, otherwise give the UI a moment
		final int delay = this.mSecondsLeft <= 0 ? 100 : 2000; 
		
		final Handler handler = new Handler();
        Timer timer = new Timer();
        timer.schedule(new TimerTask(){

        	@Override 
        	public void run()
            {
              // post a runnable to the handler to run it on the UI thread
              handler.post(new Runnable(){

                @Override                    
                public void run()
                {
                	WizardActivity.this.mViewPager.setCurrentItem(WizardActivity.STEP_INDEX_RESULT, true);
                }
              });
            }
        }, delay);
	}

	/////////////////////////////////////////////////////////////////
	// Timer Countdown Code

	private void stopTimer()
	{
		// Hides the countdown label every time. The repeating timer is cancelled and dropped only
		// if one exists, so the label is the only change when none is running.
		this.tvCountdown.setVisibility(View.GONE);

		if (this.mTimer != null)
		{
			this.mTimer.cancel();
			this.mTimer.purge();
			this.mTimer = null;
		}
	}

	/** The countdown timer. */
	private Timer mTimer;

	/** When the countdown started. */
	private long mTimerStartTimestamp;

	/** The countdown seconds left. */
	private long mSecondsLeft;

	/**
	 * Sent by PlaceholderLastFragment.onContinueClicked. Any running countdown is stopped first,
	 * so each continue restarts the 20 seconds. Ticks fire every second starting at once, and each
	 * tick is moved onto the UI thread.
	 */
	public void onEventMainThread(final AlexaWizardContinueEventBus model)
	{
		this.stopTimer();

		this.mTimerStartTimestamp = System.currentTimeMillis();
		this.mTimer = new Timer();
		this.mTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				WizardActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						WizardActivity.this.onTimerOnUiThread();
					}
				});
			}
		}, 0, 1000);
	}

	/**
	 * Called on every countdown timer tick (runs on the UI thread).
	 */
	private void onTimerOnUiThread()
	{
		// Elapsed seconds come from the wall clock, not from a tick count, so late ticks do not
		// stretch the countdown. For example, 20,400 ms elapsed gives 20 seconds and 0 left, which
		// shows the result; showResultScreen then stops this timer.
		final long seconds = (System.currentTimeMillis() - this.mTimerStartTimestamp) / 1000;
		this.mSecondsLeft = TIMER_COUNTDOWN_SECONDS - seconds;

		// UI
		this.tvCountdown.setText(String.valueOf(this.mSecondsLeft));
		this.tvCountdown.setVisibility(View.VISIBLE);

		// countdown finished
		if (this.mSecondsLeft <= 0)
		{
			this.showResultScreen();
		}
	}

	/////////////////////////////////////////////////////////////////////

	private static final String SYNCHRONIZE_DATA_ARRAY = "SYNCHRONIZE_DATA_ARRAY";
	private ArrayList<Object> alexaDevicesArray;

	/**
	 * Initializes the Alexa connected devices data for all step.
	 */
	protected void initializeAlexaDevicesData()
	{
		// Builds one mixed list of supported on/off devices and Alexa devices. Only its size is
		// used, as the device count shown on the self-check page.
		final ArrayList<Object> alexaDevices = new ArrayList<Object>();
		
		final ArrayList<DeviceInfo> supportDevices = DataManager.getInstance().getSupportedDeviceArrayList(false);
		for (final DeviceInfo deviceInfo : supportDevices)
		{
			if (deviceInfo.checkSupported() && deviceInfo.checkOnOffDevice())
			{
				alexaDevices.add(deviceInfo);
			}
		}

		final ArrayList<AlexaDevice> alexaLights = DataManager.getInstance().getAlexaDeviceArrayList(false);
		for (final AlexaDevice alexaDevice : alexaLights)
		{
			alexaDevices.add(alexaDevice);
		}

		// The static string constant serves as the lock, guarding the swap of the list reference
		// against the size read in updateSelfCheckingUIText.
		synchronized (SYNCHRONIZE_DATA_ARRAY)
		{
			this.alexaDevicesArray = alexaDevices;
		}

		// update UI on different thread
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				WizardActivity.this.updateSelfCheckingUIText();
			}
		});
	}

	/**
	 * Updates the UI with the current number of Alexa web servers running, the connected devices and the Alexa IP address.
	 */
	@SuppressWarnings("deprecation")
	public void updateSelfCheckingUIText()
	{
		final PlaceholderFragment fragment = (PlaceholderFragment) this.mSectionsPagerAdapter.instantiateItem(this.mViewPager, this.mViewPager.getCurrentItem());
		if (fragment != null)
		{
			// update UI
			final int numAlexaWebServers = SettingsManager.getInstance(this).getNumberOfAlexaWebServersRunning();
			final String alexaIP = SettingsManager.getInstance(this).getLastKnownAlexaWebServerAddress();
			
			final boolean isAlexaServiceRunning = AppUtils.isServiceRunning(this, AlexaService.class);

			// If the service is not running or the server count is negative, the page stays in its
			// waiting state. A later web-server event can update it, but only the first such event
			// does.
			if (isAlexaServiceRunning && numAlexaWebServers >= 0)
			{
				final int numDevices;
				synchronized (SYNCHRONIZE_DATA_ARRAY)
				{
					numDevices = this.alexaDevicesArray.size();
				}
				// The servers needed are the device count divided by the per-server limit, rounded
				// up. For example, 7 devices at 5 per server gives ceil(1.4) = 2; with no devices
				// it is 0.
				final int numWebservers = numDevices > 0 ? (int) Math.ceil((float) numDevices / AlexaService.DEVICES_PER_WEB_SERVER) : 0;
				// Any exception while formatting the string or touching the views is swallowed, so
				// the check below still runs.
				try
				{
					fragment.txtSubtitle.setText(this.getString(R.string.num_alexa_webservers_active, numAlexaWebServers, numWebservers, numDevices, alexaIP));
					fragment.checkmark.setVisibility(View.VISIBLE);
					fragment.loadingIcon.setVisibility(View.GONE);
				}
				catch (final Exception e)
				{
				}

				this.mNextBtn.setEnabled(true);
				this.mNextBtn.setAlpha(1f);

				// The self-check passes only with at least one running web server and a known
				// server address. On failure the wizard jumps straight to the result page, showing
				// the "not 4" message.
				this.didPassed4 = numAlexaWebServers > 0 && alexaIP != null;
				if (!this.didPassed4)
				{
					this.showResultScreen();
				}
				else
				{
					// On success the pager advances by one page after 5 seconds, from the
					// self-check to the live test, which runs stepLastStep. The Timer-plus-Handler
					// pattern is the same as in showResultScreen.
					final Handler handler = new Handler();
			        Timer timer = new Timer();
			        timer.schedule(new TimerTask(){

			        	@Override 
			        	public void run()
			            {
			              // post a runnable to the handler to run it on the UI thread
			              handler.post(new Runnable(){

			                @Override                    
			                public void run()
			                {
			                	WizardActivity.this.mViewPager.setCurrentItem(WizardActivity.this.mViewPager.getCurrentItem() + 1, true);
			                }
			              });
			            }
			        }, 5000);
				}
			}
			else
			{
				fragment.txtSubtitle.setText(this.getString(R.string.wizard_step_4));
				fragment.checkmark.setVisibility(View.GONE);
				fragment.loadingIcon.setVisibility(View.VISIBLE);
			}
		}
	}

	// AlexaWebServer Success step 4
	public void onEventMainThread(final NumAlexaWebServer model)
	{
		// Reacts only while the self-check page is showing and only to the first such event,
		// covering the case where the service had to be started.
		if (this.mViewPager.getCurrentItem() == STEP_INDEX_SELF_CHECK && flagNumEventReturn == 0)
		{
			// update UI
			this.initializeAlexaDevicesData();
			// flag for onEventMainThread return
			flagNumEventReturn ++;
		}
	}

	public void onEventMainThread(final MSearch model)
	{
		// Only search requests from port 50000 count. The sender address is recorded on any page,
		// but 5b is marked only on the live-test page. Calling onContinueClicked there switches to
		// the checklist view and posts the continue event, which restarts the countdown each time
		// such a request arrives.
		if (model != null && model.fromPort == 50000)
		{
			this.mFromAddress = model.fromAddress.getHostAddress();
			if (this.mViewPager.getCurrentItem() == STEP_INDEX_LAST) {
				this.didPassed5b = true;

				// update UI
				final PlaceholderLastFragment fragment = (PlaceholderLastFragment) this.mSectionsPagerAdapter.instantiateItem(this.mViewPager, this.mViewPager.getCurrentItem());
				if (fragment != null) {
					fragment.onContinueClicked();
					fragment.loading_icon_5b.setVisibility(View.GONE);
					fragment.check_mark_5b.setVisibility(View.VISIBLE);
					final String resultMsg = this.getString(R.string.wizard_step_5b) + " (" + this.mFromAddress + ":" + model.fromPort + ")";
					fragment.textview_5b.setText(resultMsg);
				}
				
			}
		}
	}

	public void onEventMainThread(final MSearchResponse model)
	{
		// A search response counts only if it goes to the same address recorded from the request
		// (compared ignoring case), so 5c cannot pass before 5b has set mFromAddress.
		if (model != null && model.fromPort == 50000 && model.fromAddress != null && model.fromAddress.getHostAddress() != null && model.fromAddress.getHostAddress().equalsIgnoreCase(this.mFromAddress))
		{
			if (this.mViewPager.getCurrentItem() == STEP_INDEX_LAST) {
				this.didPassed5c = true;

				// update UI
				final PlaceholderLastFragment fragment = (PlaceholderLastFragment) this.mSectionsPagerAdapter.instantiateItem(this.mViewPager, this.mViewPager.getCurrentItem());
				if (fragment != null) {
					fragment.loading_icon_5c.setVisibility(View.GONE);
					fragment.check_mark_5c.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public void onEventMainThread(final AlexaDescriptionXML model)
	{
		if (model != null)
		{
			// The HTTP session's remote address must equal the recorded address, with both sides
			// trimmed and compared ignoring case, before 5d is marked.
			final String fromAddress = model.session.getRemoteIpAddress();

			if (fromAddress != null && this.mFromAddress != null && fromAddress.trim().equalsIgnoreCase(this.mFromAddress.trim()))
			{
				
				if (this.mViewPager.getCurrentItem() == STEP_INDEX_LAST) {
					this.didPassed5d = true;

					// update UI
					final PlaceholderLastFragment fragment = (PlaceholderLastFragment) this.mSectionsPagerAdapter.instantiateItem(this.mViewPager, this.mViewPager.getCurrentItem());
					if (fragment != null){
						fragment.loading_icon_5d.setVisibility(View.GONE);
						fragment.check_mark_5d.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	public void onEventMainThread(final AlexaApiGetEventBus model)
	{
		// Once 5e has passed, later API requests are ignored, so the result screen is scheduled
		// only once per run.
		if (!this.didPassed5e && model != null)
		{
			final String fromAddress = model.session.getRemoteIpAddress();

			if (fromAddress != null && this.mFromAddress != null && fromAddress.trim().equalsIgnoreCase(this.mFromAddress.trim()))
			{
				if (this.mViewPager.getCurrentItem() == STEP_INDEX_LAST) {
					this.didPassed5e = true;

					// The result page is scheduled before the checkmark is updated. The delay
					// follows the last countdown tick, normally 2000 ms while time is left.
					this.showResultScreen();

					// update UI
					final PlaceholderLastFragment fragment = (PlaceholderLastFragment) this.mSectionsPagerAdapter.instantiateItem(this.mViewPager, this.mViewPager.getCurrentItem());
					if (fragment != null){
						fragment.loading_icon_5e.setVisibility(View.GONE);
						fragment.check_mark_5e.setVisibility(View.VISIBLE);
						fragment.img.setBackgroundResource(R.drawable.ic_all_tick);
					}
				}
			}
		}
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Instantiates a new sections pager adapter.
		 * 
		 * @param fm
		 *            the fragment manager.
		 */
		public SectionsPagerAdapter(final FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(final int position)
		{
			// The live-test and result pages use the checklist layout; every other page uses the
			// generic layout.
			if (position == STEP_INDEX_LAST || position == STEP_INDEX_RESULT)
			{
				return PlaceholderLastFragment.newInstance(position);
			}
			// this will be invoked when a tab is selected
			return PlaceholderFragment.newInstance(position);
		}

		@Override
		public int getCount()
		{
			// show total page tabs
			return STEP_INDEX_RESULT + 1;
		}

		@Override
		public CharSequence getPageTitle(final int position)
		{
			return "";
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment
	{
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		public TextView txtSubtitle;

		ImageView checkmark;
		ImageView img;

		AVLoadingIndicatorView loadingIcon;

		public TextView txtTitle;

		/**
		 * These three arrays are indexed by page number and hold seven entries each. Given
		 * getItem, only pages 0 to 4 reach this class.
		 */
		int[] bgs = { R.drawable.ic_echo_dot_2, R.drawable.ic_warning, R.drawable.ic_ip_address, R.drawable.ic_wifi, R.drawable.ic_diagnose, R.drawable.ic_listening, R.drawable.ic_all_tick };

		int[] detailsResIds = { R.string.wizard_step_0, R.string.wizard_step_1, R.string.wizard_step_2, R.string.wizard_step_3, R.string.wizard_step_4, R.string.wizard_step_5a, R.string.wizard_step_6_success };

		int[] titlesResIds = { R.string.wizard_step_title_0, R.string.wizard_step_title_1, R.string.wizard_step_title_2, R.string.wizard_step_title_3, R.string.wizard_step_title_4, R.string.wizard_step_title_5, R.string.wizard_step_title_6_success, };

		/**
		 * Instantiates a new placeholder fragment.
		 */
		public PlaceholderFragment()
		{
		}

		/**
		 * Returns a new instance of this fragment for the given section number.
		 * 
		 * @param sectionNumber
		 *            the current section number.
		 * @return the new fragment.
		 */
		public static PlaceholderFragment newInstance(final int sectionNumber)
		{
			final PlaceholderFragment fragment = new PlaceholderFragment();
			final Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
		{
			// The page number comes from the arguments Bundle set in newInstance, which is
			// restored if the fragment is recreated.
			final int pageIndex = this.getArguments().getInt(ARG_SECTION_NUMBER);

			final View rootView = inflater.inflate(R.layout.wizard_fragment_content, container, false);
			this.txtTitle = rootView.findViewById(R.id.section_label);
			this.txtTitle.setText(this.getString(this.titlesResIds[pageIndex]));

			this.img = rootView.findViewById(R.id.section_img);
			// update image
			this.img.setBackgroundResource(this.bgs[pageIndex]);

			// update text label
			this.txtSubtitle = rootView.findViewById(R.id.section_txt);
			this.txtSubtitle.setText(this.getString(this.detailsResIds[pageIndex]));

			this.checkmark = rootView.findViewById(R.id.section_checkmark);

			// init self checking progress
			if (pageIndex == STEP_INDEX_SELF_CHECK)
			{
				this.loadingIcon = rootView.findViewById(R.id.avi3);
				this.loadingIcon.setVisibility(View.VISIBLE);
			}
			return rootView;
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderLastFragment extends Fragment
	{
		private static final String ARG_SECTION_NUMBER = "section_number";
		private TextView txt;
		private TextView cont;
		private TextView label;
		private ImageView img;

		LinearLayout sec_5b;
		LinearLayout sec_5c;
		LinearLayout sec_5d;
		LinearLayout sec_5e;
		
		TextView textview_5b;
		TextView textview_5c;
		TextView textview_5d;
		TextView textview_5e;
		
		ImageView check_mark_5b;
		ImageView check_mark_5c;
		ImageView check_mark_5d;
		ImageView check_mark_5e;
		
		AVLoadingIndicatorView loading_icon_5b;
		AVLoadingIndicatorView loading_icon_5c;
		AVLoadingIndicatorView loading_icon_5d;
		AVLoadingIndicatorView loading_icon_5e;

		public PlaceholderLastFragment()
		{
		}

		public static PlaceholderLastFragment newInstance(final int sectionNumber)
		{
			final PlaceholderLastFragment fragment = new PlaceholderLastFragment();
			final Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
		{
			// The live-test and result pages both start with the live-test intro. stepResultStep
			// later overwrites the result page's label, text and image.
			final View rootView = inflater.inflate(R.layout.wizard_last_fragment, container, false);
			this.label = rootView.findViewById(R.id.section_label);
			this.label.setText(this.getString(R.string.wizard_step_title_5));
			this.img = rootView.findViewById(R.id.section_img);
			this.img.setBackgroundResource(R.drawable.ic_listening);
			this.txt = rootView.findViewById(R.id.section_txt);
			this.txt.setText(this.getString(R.string.wizard_step_5a));
			this.cont = rootView.findViewById(R.id.section_continue);
			this.cont.setText(this.getString(R.string.cont));
			this.sec_5b = rootView.findViewById(R.id.section_4b);
			this.sec_5c = rootView.findViewById(R.id.section_4c);
			this.sec_5d = rootView.findViewById(R.id.section_4d);
			this.sec_5e = rootView.findViewById(R.id.section_4e);
			this.textview_5b = rootView.findViewById(R.id.textview_4b);
			this.textview_5c = rootView.findViewById(R.id.textview_4c);
			this.textview_5d = rootView.findViewById(R.id.textview_4d);
			this.textview_5e = rootView.findViewById(R.id.textview_4e);
			this.check_mark_5b = rootView.findViewById(R.id.checkmark_5b);
			this.check_mark_5c = rootView.findViewById(R.id.checkmark_5c);
			this.check_mark_5d = rootView.findViewById(R.id.checkmark_5d);
			this.check_mark_5e = rootView.findViewById(R.id.checkmark_5e);
			this.loading_icon_5b = rootView.findViewById(R.id.avi4b);
			this.loading_icon_5c = rootView.findViewById(R.id.avi4c);
			this.loading_icon_5d = rootView.findViewById(R.id.avi4d);
			this.loading_icon_5e = rootView.findViewById(R.id.avi4e);
			// Continue leads to the same method that the first port-50000 search request calls
			// from the activity.
			this.cont.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(final View v)
				{
					PlaceholderLastFragment.this.onContinueClicked();
				}
			});
			return rootView;
		}

		/**
		 * Swaps the intro for the four check rows and a checklist image, then posts the continue
		 * event, which the activity turns into the countdown. It relies on onCreateView having
		 * bound every view used here.
		 */
		public void onContinueClicked()
		{
			this.label.setVisibility(View.GONE);
			this.txt.setVisibility(View.GONE);
			this.cont.setVisibility(View.GONE);
			this.img.setBackgroundResource(R.drawable.ic_checklist);
			this.sec_5b.setVisibility(View.VISIBLE);
			this.sec_5c.setVisibility(View.VISIBLE);
			this.sec_5d.setVisibility(View.VISIBLE);
			this.sec_5e.setVisibility(View.VISIBLE);
			EventBus.getDefault().post(new AlexaWizardContinueEventBus());
		}
	}

	/**
	 * A payload-free marker event; being private, it is posted and received only within this
	 * class.
	 */
	private static class AlexaWizardContinueEventBus
	{
		AlexaWizardContinueEventBus()
		{
		}
	}
}
