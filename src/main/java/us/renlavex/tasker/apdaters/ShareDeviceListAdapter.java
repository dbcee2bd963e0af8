/*
 * Lists the devices that data can be shared with, one row each, labelled with the share_with text
 * around the manufacturer and model. Rows are reused through a ViewHolder kept in the view's tag,
 * and mContext and getItem come from the base adapter.
 */
package us.renlavex.tasker.apdaters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.models.share.ShareDevice;

public class ShareDeviceListAdapter extends MyBaseArrayListAdapter<ShareDevice> {

    public ShareDeviceListAdapter(Context context, ArrayList<ShareDevice> dataArray) {
        super(context, dataArray);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_share_button, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        ShareDevice device = getItem(position);

        // The label is only set when both manufacturer and model are present; otherwise the row,
        // recycled or not, is blank.
        if (device != null && !TextUtils.isEmpty(device.manufacturer) && !TextUtils.isEmpty(device.model)) {
            // Manufacturer M and model Z1 pass "M Z1" into the share_with string.
            String label = mContext.getString(R.string.share_with, device.manufacturer + " " + device.model);
            holder.btnShareData.setText(label);
        } else {
            holder.btnShareData.setText("");
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView btnShareData;

        ViewHolder(View view) {
            btnShareData = view.findViewById(R.id.btn_send_data);
            // The text view is made non-focusable and non-clickable so it doesn't take the touch
            // itself, which leaves the click to the list row.
            btnShareData.setFocusable(false);
            btnShareData.setClickable(false);
        }
    }
}
