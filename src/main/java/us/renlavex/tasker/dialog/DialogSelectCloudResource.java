/*
 * Shows a custom-layout MaterialDialog with five cloud-storage buttons and routes a tap to the
 * matching abstract hook that a subclass supplies. show builds a fresh dialog on each call, binds
 * the buttons from the inflated custom view, wires each click to call its hook and then dismiss,
 * and only then displays the dialog.
 */
package us.renlavex.tasker.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;

import us.renlavex.tasker.R;

public abstract class DialogSelectCloudResource {

    /**
     * Used to build every dialog and kept for the life of this object.
     */
    private Context mContext;

    /**
     * These fields are overwritten on each show call, so they refer only to the buttons of the
     * most recently built dialog.
     */
    private Button btnGoogleDrive;
    private Button btnOneDrive;
    private Button btnDropbox;
    private Button btnAmazonCloudDrive;
    private Button btnBox;

    public DialogSelectCloudResource(Context context) {
        mContext = context;
    }

    public void show() {

        // Show dialog for selecting a cloud resource
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        // The layout becomes the dialog's custom view; true wraps it in a scroll view.
        builder.customView(R.layout.dialog_choose_cloud_resource, true);
        // Turns off the library's automatic close on action presses; each button handler below
        // closes the dialog itself.
        builder.autoDismiss(false);
        builder.backgroundColorRes(R.color.gradient_bg_end);

        final MaterialDialog materialDialog = builder.build();

        // Connect dialog's UI elements to class objects
        View view = materialDialog.getCustomView();

        // Without a custom view, no listeners are set and the dialog is never shown, so show has
        // no visible effect.
        if (view != null) {
            btnGoogleDrive = view.findViewById(R.id.btn_google_drive);
            btnOneDrive = view.findViewById(R.id.btn_one_drive);
            btnDropbox = view.findViewById(R.id.btn_dropbox);
            btnAmazonCloudDrive = view.findViewById(R.id.btn_amazon_cloud_drive);
            btnBox = view.findViewById(R.id.btn_box);

            btnGoogleDrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hook runs before dismiss, while the dialog is still open; materialDialog
                    // is final so these anonymous listeners can capture it.
                    onGoogleDriveClick();
                    materialDialog.dismiss();
                }
            });

            btnOneDrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOneDriveClick();
                    materialDialog.dismiss();
                }
            });

            btnDropbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDropboxClick();
                    materialDialog.dismiss();
                }
            });

            btnAmazonCloudDrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAmazonCloudDriveClick();
                    materialDialog.dismiss();
                }
            });

            btnBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBoxClick();
                    materialDialog.dismiss();
                }
            });

            // Displayed only after all five listeners are attached.
            materialDialog.show();
        }
    }

    /**
     * To be overriden in inherited classes and instantiated.
     */
    public abstract void onGoogleDriveClick();
    public abstract void onOneDriveClick();
    public abstract void onDropboxClick();
    public abstract void onAmazonCloudDriveClick();
    public abstract void onBoxClick();
}
