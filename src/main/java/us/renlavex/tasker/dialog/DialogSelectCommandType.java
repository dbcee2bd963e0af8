/*
 * Offers a dialog of command kinds and forwards the chosen one to an abstract callback that a
 * subclass implements. show inflates a custom layout into a new MaterialDialog and finds five
 * buttons in it. Each button calls its hook and then dismisses the dialog. The Alexa button is
 * made visible only when the two-argument constructor passes true.
 */
package us.renlavex.tasker.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;

import us.renlavex.tasker.R;

public abstract class DialogSelectCommandType {

    private Context mContext;
    /**
     * The single-argument constructor leaves this false, so the Alexa button keeps the visibility
     * declared in the layout.
     */
    private boolean isAlexaEnabled = false;

    public DialogSelectCommandType(Context context) {
        mContext = context;
    }

    public DialogSelectCommandType(Context context, boolean alexaEnabled) {
        mContext = context;
        isAlexaEnabled = alexaEnabled;
    }

    public void show() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        builder.customView(R.layout.dialog_choose_command_type, true);
        // The dialog closes only through the button handlers below, which dismiss after their hook
        // runs.
        builder.autoDismiss(false);
        builder.backgroundColorRes(R.color.gradient_bg_end);

        final MaterialDialog materialDialog = builder.build();

        // Connect dialog's UI elements to class objects
        View view = materialDialog.getCustomView();

        // If the custom view is missing, nothing is wired and the dialog is not shown.
        if (view != null) {
            Button btnDeviceControl = view.findViewById(R.id.btn_cmd_type_device_control);
            Button btnMacro = view.findViewById(R.id.btn_cmd_type_macro);
            Button btnTaskerTask = view.findViewById(R.id.btn_cmd_type_tasker_task);
            Button btnHttpRequest = view.findViewById(R.id.btn_cmd_type_http);
            Button btnAlexa = view.findViewById(R.id.btn_cmd_type_alexa);


            // Visibility is only ever raised here, never lowered; when the flag is false the
            // layout's own setting stands.
            if (isAlexaEnabled) {
                btnAlexa.setVisibility(View.VISIBLE);
            }

            btnDeviceControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeviceControlClick();
                    materialDialog.dismiss();
                }
            });

            btnMacro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMacroClick();
                    materialDialog.dismiss();
                }
            });

            btnTaskerTask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTaskerTaskClick();
                    materialDialog.dismiss();
                }
            });

            btnHttpRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onHttpRequestClick();
                    materialDialog.dismiss();
                }
            });


            // This listener is attached whether or not the Alexa button is visible.
            btnAlexa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAlexaDeviceClick();
                    materialDialog.dismiss();
                }
            });

            // Shown last, once every button has its listener.
            materialDialog.show();
        }
    }

    /**
     * To be overriden in inherited classes and instantiated.
     */
    public abstract void onDeviceControlClick();
    public abstract void onMacroClick();
    public abstract void onTaskerTaskClick();
    public abstract void onHttpRequestClick();
    public abstract void onAlexaDeviceClick();
}
