/*
 * Offers a choice of icon source (built-in icon, camera, gallery, local file or cloud storage) in
 * a custom-view dialog and reports the choice through one abstract callback per source. In Quick
 * Settings tile mode the camera and gallery buttons are hidden, so only the other three can be
 * chosen. Each click runs its callback and then dismisses the dialog.
 */
package us.renlavex.tasker.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;

import us.renlavex.tasker.R;

public abstract class DialogSelectWidgetIconResource {


    private Context mContext ;
    /**
     * False unless set through the two-argument constructor.
     */
    private boolean mIsQSTileSelectIcon;

    public DialogSelectWidgetIconResource(Context context){
        mContext = context ;
    }

    public DialogSelectWidgetIconResource(Context context,boolean isQSTileSelectIcon){
        mContext = context ;
        mIsQSTileSelectIcon = isQSTileSelectIcon;
    }

    public abstract void onBuiltIconClick() ;
    public abstract void onCameraClick() ;
    public abstract void onGalleryClick() ;
    public abstract void onLocalFileClick() ;
    public abstract void onCloudStorageClick() ;



    public void show(){
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext) ;
        builder.customView(R.layout.dialog_choose_widget_icon_resource,true);
        // Dismissal is done explicitly by each button listener.
        builder.autoDismiss(false);
        builder.backgroundColorRes(R.color.gradient_bg_end);

        // Final so the click listeners below can capture it and dismiss it.
        final MaterialDialog materialDialog = builder.build();

        View v = materialDialog.getCustomView() ;
        // Without the custom view no button is wired and the dialog is not shown.
        if (v == null)return ;

        Button btnIcon = v.findViewById(R.id.btn_built_in_icon) ;
        Button btnCamera = v.findViewById(R.id.btn_camera) ;
        Button btnGallery = v.findViewById(R.id.btn_gallery) ;
        Button btnLocal = v.findViewById(R.id.btn_local_file) ;
        Button btnCloud = v.findViewById(R.id.btn_cloud_storage) ;

        // Hidden buttons still get listeners below but cannot be clicked while gone.
        if (mIsQSTileSelectIcon){
            btnCamera.setVisibility(View.GONE);
            btnGallery.setVisibility(View.GONE);
        }

        btnIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismissal, so it executes while the dialog is still
                // showing.
                onBuiltIconClick();
                materialDialog.dismiss();
            }
        });

        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGalleryClick();
                materialDialog.dismiss();
            }
        });

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCameraClick();
                materialDialog.dismiss();
            }
        });

        btnLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLocalFileClick();
                materialDialog.dismiss();
            }
        });

        btnCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloudStorageClick();
                materialDialog.dismiss();
            }
        });

        materialDialog.show();
    }
}
