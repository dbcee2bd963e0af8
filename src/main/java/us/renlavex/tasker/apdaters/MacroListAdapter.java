/*
 * Fills a ListView with macros, one row each, showing the macro's name and its summary when it has
 * one. Rows are reused through a ViewHolder that is stored in the view's tag.
 */
package us.renlavex.tasker.apdaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.models.Macro;

public class MacroListAdapter extends ArrayAdapter<Macro> {

    private Context mContext;

    public MacroListAdapter(Context context, ArrayList<Macro> objects) {
        super(context, R.layout.title_subtitle_list_item, objects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only fresh rows are inflated; reused rows already carry their holder in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.title_subtitle_list_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Reset first so that a reused row keeps nothing from its earlier macro when this item is
        // null.
        holder.tvTitle.setText("");
        holder.tvSubtitle.setText("");
        holder.tvSubtitle.setVisibility(View.INVISIBLE);

        Macro model = getItem(position);

        if (model != null) {

            String strTitle = model.name;
            String strSubtitle = "";
            if (model.summary != null) {
                strSubtitle = model.summary;
            }

            holder.tvTitle.setText(strTitle);
            holder.tvSubtitle.setText(strSubtitle);
            // A null or empty summary collapses the subtitle with GONE so the title gets the
            // space; a null item leaves the subtitle INVISIBLE instead.
            holder.tvSubtitle.setVisibility(strSubtitle.length() > 0 ? View.VISIBLE : View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {

        TextView tvTitle;
        TextView tvSubtitle;

        ViewHolder(View view) {

            tvTitle = view.findViewById(R.id.lblTitle);
            tvSubtitle = view.findViewById(R.id.lblSubtitle);
        }
    }
}
