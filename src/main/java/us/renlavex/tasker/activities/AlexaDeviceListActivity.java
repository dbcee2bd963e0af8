package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.AlexaDevice;

/**
 * The stored Alexa devices: a tap opens one in AlexaDeviceActivity, the add button opens a new one.
 */
public class AlexaDeviceListActivity extends BaseActivity {

    protected ArrayList<AlexaDevice> mAlexaDevices = new ArrayList<>();
    protected ArrayAdapter<AlexaDevice> mAdapter;
    protected TextView mTxtEmpty;
    protected View mBtnAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alexa_device_list);
        setTitle(R.string.txt_alexa_devices);

        mTxtEmpty = findViewById(R.id.txtAlexaDeviceListEmpty);
        mBtnAdd = findViewById(R.id.btnAddAlexaDevice);
        mBtnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AlexaDeviceListActivity.this, AlexaDeviceActivity.class));
            }
        });

        mAdapter = new ArrayAdapter<AlexaDevice>(this, android.R.layout.simple_list_item_2, android.R.id.text1, mAlexaDevices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                AlexaDevice alexaDevice = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(alexaDevice.name);
                ((TextView) view.findViewById(android.R.id.text2)).setText(alexaDevice.summary);
                return view;
            }
        };

        ListView listView = findViewById(R.id.lvAlexaDevices);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onAlexaDeviceClicked(mAlexaDevices.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // the editor may have added, changed or removed a device
        mAlexaDevices.clear();
        mAlexaDevices.addAll(DataManager.getInstance().getAlexaDeviceArrayList(true));
        mAdapter.notifyDataSetChanged();
        mTxtEmpty.setVisibility(mAlexaDevices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    protected void onAlexaDeviceClicked(AlexaDevice alexaDevice) {
        Intent intent = new Intent(this, AlexaDeviceActivity.class);
        intent.putExtra("alexaDeviceUUID", alexaDevice.uuid);
        startActivity(intent);
    }
}
