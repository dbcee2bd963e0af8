/*
 * Lets the user pick one entry from a list of string pairs, each drawn as a two-line row with
 * first as title and second as subtitle, and passes the chosen pair's first string to the abstract
 * onSelected. show builds a titled MaterialDialog backed by a custom ArrayAdapter over the same
 * list. The adapter reuses recycled rows through a ViewHolder stored in each row's tag.
 */
package us.renlavex.tasker.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import us.renlavex.tasker.R;

public abstract class DialogSelectDefaultIpAddress {

    private Context mContext;
    /**
     * The first string is what onSelected receives; the second is only displayed. The adapter
     * reads this same list, so row positions map directly onto its indices.
     */
    private List<Pair<String, String>> mIpAddresses;

    public DialogSelectDefaultIpAddress(Context context, List<Pair<String, String>> ipAddresses) {
        mContext = context;
        mIpAddresses = ipAddresses;
    }

    public void show() {

        // Show dialog for selecting an IP address
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        // getView below inflates its own two-line layout, so the framework layout passed here is
        // not used for these rows.
        IPMacAddressAdapter adapter = new IPMacAddressAdapter(mContext, android.R.layout.simple_selectable_list_item, mIpAddresses);
        builder.title(R.string.dialog_configure_network_interface)
                .adapter(adapter, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int location, CharSequence text) {
                        // Closes first, then reports; for example, tapping the second row passes
                        // mIpAddresses.get(1).first.
                        dialog.dismiss();
                        onSelected(mIpAddresses.get(location).first);
                    }
                });

        builder.show();
    }

    /**
     * To be overriden in inherited classes and instantiated.
     */
    public abstract void onSelected(String ipAddress);

    private static class IPMacAddressAdapter extends ArrayAdapter<Pair<String, String>> {

        public IPMacAddressAdapter(Context context, int resource, List<Pair<String, String>> objects) {
            super(context, resource, objects);
        }

        /**
         * Overrides default adapter implementation so we can change the dialogs' ListViews
         * to use a custom list view.
         */
        @Override
        @NonNull
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only newly inflated rows get a ViewHolder; recycled rows come from this method and
            // already carry one in their tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.title_subtitle_list_item, parent, false);

                ViewHolder viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }

            // Both texts are rebound on every call because a recycled row still shows the previous
            // item's values.
            Pair<String, String> interfaceInfo = getItem(position);

            ViewHolder viewHolder = (ViewHolder)convertView.getTag();
            viewHolder.tvTitle.setText(interfaceInfo.first);
            viewHolder.tvSubtitle.setText(interfaceInfo.second);

            return convertView;
        }
    }

    /**
     * Caches the two TextViews so findViewById runs once per inflated row rather than on every
     * bind.
     */
    private static class ViewHolder {
        TextView tvTitle;
        TextView tvSubtitle;

        ViewHolder(View view) {
            tvTitle = view.findViewById(R.id.lblTitle);
            tvSubtitle = view.findViewById(R.id.lblSubtitle);
        }
    }
}
