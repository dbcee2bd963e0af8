/*
 * Lists quick-settings tiles, each row showing a name, a summary, an icon and an Enabled or
 * Disabled label. A tile counts as on only when its uuid names a loadable class whose component
 * the package manager reports as explicitly enabled. Both getItemViewType and getView ask for this
 * state, so it is looked up more than once per row, and rows are split into two view types by it.
 * configureWithData fills a row, may generate and save a summary on the model, and loads the icon
 * from a file path or from a mipmap resource name.
 */
package us.renlavex.tasker.apdaters;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.models.QSTile;

public class QSTileListAdapter extends ArrayAdapter<QSTile> {

    private Context mContext;

    public QSTileListAdapter(Context context, ArrayList<QSTile> objects) {
        super(context, R.layout.item_qs_tile, objects);
        mContext = context;
    }

    /**
     * Two types, matching 0 for off and 1 for on from getItemViewType, so the list reuses a row
     * only for an item in the same state.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        boolean isOn = false;
        QSTile model = getItem(position);

        if (model != null) {
            String componentString = model.uuid;

            isOn = getTileStatus(componentString);
        }

        return (isOn ? 1 : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_qs_tile, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.tvTitle.setText("");
        holder.tvSubtitle.setText("");
        holder.tvSubtitle.setVisibility(View.INVISIBLE);

        // Any exception from getItem, such as one for an out-of-range position, leaves model null
        // and the row blank.
        QSTile model = null;
        try {
            model = getItem(position);
        } catch (Exception e) {}
        if (model != null) {
            String componentString = model.uuid;

            boolean isOn = getTileStatus(componentString);

            configureWithData(model, holder, isOn);
        }

        return convertView;
    }

    /**
     * The uuid is resolved as a class name, and a class that can't be loaded prints its stack
     * trace and yields false. Only COMPONENT_ENABLED_STATE_ENABLED yields true, so a component
     * still in its default state counts as off even when its manifest enables it.
     */
    public boolean getTileStatus(String componentString) {
        Class<?> classObject = null;
        try {
            classObject = Class.forName(componentString);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (classObject != null) {
            ComponentName componentName = new ComponentName(mContext, classObject);
            int stateCode = mContext.getPackageManager().getComponentEnabledSetting(componentName);

            if (stateCode == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    public void configureWithData(QSTile model, ViewHolder holder, boolean isOn) {
        String strTitle = model.name;

        // When the model reports itself as full, a summary is generated and saved before it is
        // read below.
        if (model.checkIsFullModel()) {
            model.generateSummaryStringAndSave(mContext);
        }

        String strSubtitle = "";
        if (model.summary != null) {
            strSubtitle = model.summary;
        }

        // Green-free styling: enabled uses the settings_title colour and disabled uses red, and
        // both are set every time because rows are reused.
        if (isOn) {
            holder.tvStatus.setText(mContext.getResources().getString(R.string.txt_enabled));
            holder.tvStatus.setTextColor(mContext.getResources().getColor(R.color.settings_title));
        } else {
            holder.tvStatus.setText(mContext.getResources().getString(R.string.txt_disabled));
            holder.tvStatus.setTextColor(mContext.getResources().getColor(R.color.red));
        }

        // a recycled row drops the previous tile's icon first.
        holder.imgIcon.setImageDrawable(null);
        if (model.iconId != null && model.iconId.length() > 0) {

            try {
                if (model.iconId.startsWith("/") || model.iconId.startsWith("file://")) {
                    Bitmap bitmap = BitmapFactory.decodeFile(model.iconId.startsWith("file://")
                            ? Uri.parse(model.iconId).getPath() : model.iconId);
                    holder.imgIcon.setImageBitmap(bitmap);
                } else {
                    Class res = R.mipmap.class;
                    Field field = res.getDeclaredField(model.iconId);
                    int drawableId = field.getInt(null);
                    holder.imgIcon.setImageResource(drawableId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        holder.tvTitle.setText(strTitle);
        holder.tvSubtitle.setText(strSubtitle);
        // A null or empty summary collapses the subtitle with GONE.
        holder.tvSubtitle.setVisibility(strSubtitle.length() > 0 ? View.VISIBLE : View.GONE);
    }

    static class ViewHolder {

        TextView tvTitle;
        TextView tvSubtitle;
        ImageView imgIcon;
        TextView tvStatus;

        ViewHolder(View view) {

            tvTitle = view.findViewById(R.id.lblTitle);
            tvSubtitle = view.findViewById(R.id.lblSubtitle);
            imgIcon = view.findViewById(R.id.imgQSTileIcon);
            tvStatus = view.findViewById(R.id.tvQSTileEnable);
        }
    }
}
