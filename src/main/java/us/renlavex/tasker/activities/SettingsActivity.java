/*
 * Edits settings kept in SettingsManager. The MQTT broker fields and a per-device 3G bridge flag
 * reach storage only when Save is pressed. The Alexa web-server port and default IP address are
 * written as soon as their dialog returns. onCreate fills the fields from the current settings and
 * builds one checkbox per known device. Save then writes everything back and either connects to
 * the broker or disconnects from it, depending on whether an address was entered.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.broadlinksdkdemo.DeviceInfo;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.dialog.DialogSelectDefaultIpAddress;
import us.renlavex.tasker.dialog.DialogSelectPortNumber;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.upnp.AlexaService;
import us.renlavex.tasker.utils.AppUtils;
import us.renlavex.tasker.utils.MQTTUtils;
import us.renlavex.tasker.utils.NetworkUtils;

/**
 * The settings nothing else sets: the MQTT broker and the 3G bridge per device, saved and connected
 * with the Save button, and the Alexa web server's port and address, stored as each is picked (a
 * running Alexa service is restarted to serve on them).
 */
public class SettingsActivity extends BaseActivity {
    private SettingsManager mSettings;
    private EditText mEdtBrokerIP, mEdtPort, mEdtUsername, mEdtPassword;
    private CheckBox mChkAuth;
    /**
     * Read once in onCreate. It is parallel to mBridgeCheckBoxes: the checkbox at index i belongs
     * to the device at index i, and the save loop depends on this pairing.
     */
    private ArrayList<DeviceInfo> mDevices;
    private final ArrayList<CheckBox> mBridgeCheckBoxes = new ArrayList<>();
    private TextView mTxtWebServerPort, mTxtDefaultIpAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mSettings = SettingsManager.getInstance(this);

        mEdtBrokerIP = findViewById(R.id.edtMQTTBrokerIP);
        mEdtPort = findViewById(R.id.edtMQTTPort);
        mChkAuth = findViewById(R.id.chkMQTTAuth);
        mEdtUsername = findViewById(R.id.edtMQTTUsername);
        mEdtPassword = findViewById(R.id.edtMQTTPassword);
        mTxtWebServerPort = findViewById(R.id.txtWebServerPortValue);
        mTxtDefaultIpAddress = findViewById(R.id.txtDefaultIpAddressValue);

        mEdtBrokerIP.setText(mSettings.getMQTTBrokerIP());
        // The port is an int setting, shown as text and parsed back on Save.
        mEdtPort.setText(String.valueOf(mSettings.getMQTTPort()));
        mChkAuth.setChecked(mSettings.isMQTTAuthenticationEnabled());
        mEdtUsername.setText(mSettings.getMQTTUsername());
        mEdtPassword.setText(mSettings.getMQTTPassword());

        LinearLayout grp3GBridge = findViewById(R.id.grp3GBridge);
        mDevices = DataManager.getInstance().getDeviceArrayList();
        // One checkbox is added for each device, in list order, and it starts with that device's
        // stored bridge flag.
        for (DeviceInfo deviceInfo : mDevices) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(deviceInfo.name);
            checkBox.setChecked(mSettings.get3GBridgeEnabledForDevice(deviceInfo));
            grp3GBridge.addView(checkBox);
            mBridgeCheckBoxes.add(checkBox);
        }

        findViewById(R.id.btnSaveMQTT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnSaveMQTTClicked();
            }
        });
        findViewById(R.id.grpWebServerPortRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The port is stored the moment the dialog completes, independently of the MQTT
                // Save button.
                new DialogSelectPortNumber(SettingsActivity.this) {
                    @Override
                    public void onComplete(int number) {
                        mSettings.setWebServerPort(number);
                        onAlexaSettingPicked();
                    }
                }.show();
            }
        });
        findViewById(R.id.grpDefaultIpAddressRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is offered the addresses NetworkUtils reports at the moment the row
                // is tapped.
                new DialogSelectDefaultIpAddress(SettingsActivity.this, NetworkUtils.getIpAddresses()) {
                    @Override
                    public void onSelected(String ipAddress) {
                        mSettings.setDefaultIpAddress(ipAddress);
                        onAlexaSettingPicked();
                    }
                }.show();
            }
        });
        // Fills both Alexa rows from the stored values when the screen opens.
        updateAlexaRows();
    }

    /**
     * Shows the pick and restarts a running Alexa service, which reads the port and address as it starts.
     */
    private void onAlexaSettingPicked() {
        updateAlexaRows();
        // A stopped service is left alone; it picks up the new values whenever it is next started.
        if (AppUtils.isServiceRunning(this, AlexaService.class)) {
            stopService(new Intent(this, AlexaService.class));
            startService(new Intent(this, AlexaService.class));
        }
    }

    private void updateAlexaRows() {
        mTxtWebServerPort.setText(String.valueOf(mSettings.getWebServerPort()));
        String ipAddress = mSettings.getDefaultIpAddress();
        // When no default address is stored, the row shows the address reported by
        // NetworkUtils.getIPAddress instead.
        mTxtDefaultIpAddress.setText(ipAddress != null ? ipAddress : NetworkUtils.getIPAddress(this));
    }

    /**
     * Stores the MQTT fields and connects with them; an empty address stores none, so MQTT stays
     * off (and a running connection is closed).
     */
    private void onBtnSaveMQTTClicked() {
        int port;
        try {
            // Empty text, non-digits or a value beyond int range abort the whole save with a
            // toast, so nothing is stored; for example "abc" stores no setting at all.
            port = Integer.parseInt(mEdtPort.getText().toString());
        } catch (NumberFormatException e) {
            showToastErrorMessage(getString(R.string.err_invalid_port_number));
            return;
        }
        String brokerIP = mEdtBrokerIP.getText().toString().trim();
        // The text is trimmed first, so an address of only spaces is stored as null.
        mSettings.setMQTTBrokerIP(brokerIP.isEmpty() ? null : brokerIP);
        mSettings.setMQTTPort(port);
        mSettings.setMQTTAuthenticationEnabled(mChkAuth.isChecked());
        mSettings.setMQTTUsername(mEdtUsername.getText().toString());
        mSettings.setMQTTPassword(mEdtPassword.getText().toString());
        // The bridge flags are saved by index, relying on the two parallel lists built in
        // onCreate.
        for (int i = 0; i < mDevices.size(); i++) {
            mSettings.set3GBridgeEnabledForDevice(mDevices.get(i), mBridgeCheckBoxes.get(i).isChecked());
        }

        // The trimmed text, not the stored value, decides whether to connect or disconnect.
        if (brokerIP.isEmpty()) {
            MQTTUtils.disconnectFromMQTTBroker();
        } else {
            MQTTUtils.connectToMQTTBroker(getApplicationContext(), true);
        }
    }
}
