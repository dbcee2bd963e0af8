/*
 * Lists tasks by title with a play icon beside each one, reusing rows through a ViewHolder kept in
 * the view's tag. The subtitle is never filled, so it is hidden on every row that has a task.
 */
package us.renlavex.tasker.apdaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.models.tasker.TaskerTask;

public class TaskerTaskListAdapter extends ArrayAdapter<TaskerTask> {

    private Context mContext;

    public TaskerTaskListAdapter(Context context, ArrayList<TaskerTask> objects) {
        super(context, R.layout.title_subtitle_list_item, objects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.title_subtitle_list_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Reset first so that a reused row keeps no text from its earlier task when this item is
        // null.
        holder.tvTitle.setText("");
        holder.tvSubtitle.setText("");
        holder.tvSubtitle.setVisibility(View.INVISIBLE);

        TaskerTask model = getItem(position);

        if (model != null) {

            // A non-null alexa_name replaces the original name, even when it is empty.
            String strTitle = model.original_name;
            if (model.alexa_name != null) {
                strTitle = model.alexa_name;
            }

            String strSubtitle = "";
            holder.tvTitle.setText(strTitle);
            holder.tvSubtitle.setText(strSubtitle);
            // strSubtitle is always empty here, so the subtitle is GONE for each non-null task.
            holder.tvSubtitle.setVisibility(strSubtitle.length() > 0 ? View.VISIBLE : View.GONE);
            // The play icon is only ever made visible, never hidden, so a reused row keeps its
            // earlier icon visibility when the item is null.
            holder.imgPlayIcon.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    static class ViewHolder {

        TextView tvTitle;
        TextView tvSubtitle;
        ImageView imgPlayIcon;

        ViewHolder(View view) {

            tvTitle = view.findViewById(R.id.lblTitle);
            tvSubtitle = view.findViewById(R.id.lblSubtitle);
            imgPlayIcon = view.findViewById(R.id.lblPlayIcon);
        }
    }
}
