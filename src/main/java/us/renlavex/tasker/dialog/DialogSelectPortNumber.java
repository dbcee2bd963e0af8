/*
 * Asks for a web server port in a number-only input prefilled with the port SettingsManager
 * currently returns, and hands a valid entry to onComplete. The dialog stays open until the input
 * passes validateInput.
 */
package us.renlavex.tasker.dialog;

import android.content.Context;
import android.text.InputType;

import com.afollestad.materialdialogs.MaterialDialog;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.utils.ToastUtil;

public abstract class DialogSelectPortNumber {
    private final String TAG = getClass().getSimpleName();
    private Context mContext ;

    public DialogSelectPortNumber(Context context){
        mContext = context;
    }

    public void show(){
        int portNumber = SettingsManager.getInstance(mContext).getWebServerPort();
        String prefill = String.valueOf(portNumber);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        builder.title(mContext.getString(R.string.txt_choose_web_server_port))
                .autoDismiss(false)
                .cancelable(true)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input(null, prefill, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        boolean validInput = validateInput(input);
                        // autoDismiss is off, so an invalid entry leaves the dialog open for
                        // another try.
                        if (validInput) dialog.dismiss();
                    }
                }).show();
    }

    private boolean validateInput(CharSequence input) {
        int port;
        try {
            // Empty or non-numeric text, including values too large for an int, falls to -1 and is
            // rejected below.
            port = Integer.parseInt(input.toString());
        } catch (NumberFormatException e) {
            port = -1;
            e.printStackTrace();
        }

        // Accepted range is 1 to 65534; 65535 itself is rejected. A valid port reaches onComplete
        // before the dialog is dismissed.
        if (port <= 0 || port >= 65535) {
            ToastUtil.showErrorMessageWithSuperToast(mContext, mContext.getString(R.string.err_invalid_port_number), TAG);
            return false;
        } else {
            onComplete(port);
            return true;
        }

    }

    public abstract void onComplete(int number);

}
