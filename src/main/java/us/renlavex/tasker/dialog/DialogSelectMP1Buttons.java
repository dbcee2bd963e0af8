/*
 * Shows a dialog of fifteen selectable buttons, an "All" row and four socket rows S1 to S4, each
 * with Off, On and Toggle, and turns the chosen buttons into a CodeInfo for the subclass. show()
 * builds the view, wires every button and preselects buttons from the CodeInfo passed in. The View
 * selected flag on each button is the only state the selection logic keeps. Clicks go through
 * onBtnAll or onBtn, which use changeButtonState to keep at most one button per row selected and
 * clear the other kind of row. The OK button reads the flags in onBtnOk, passes the result to onOK
 * and dismisses the dialog.
 */
package us.renlavex.tasker.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;
import com.example.broadlinksdkdemo.CodeInfo;

import us.renlavex.tasker.R;

public abstract class DialogSelectMP1Buttons {
    /**
     * Button fields are assigned in show() and read by the click handlers, so onBtnAll, onBtn and
     * onBtnOk need show() to have run past the null-view check first.
     */
    private Button btnAllOff;
    private Button btnAllOn;
    private Button btnAllToggle;
    private Button btnS1Off;
    private Button btnS1On;
    private Button btnS1Toggle;
    private Button btnS2Off;
    private Button btnS2On;
    private Button btnS2Toggle;
    private Button btnS3Off;
    private Button btnS3On;
    private Button btnS3Toggle;
    private Button btnS4Off;
    private Button btnS4On;
    private Button btnS4Toggle;

    private Context        mContext;
    /**
     * Set in show() and set to null after OK dismisses it.
     */
    private MaterialDialog materialDialog;
    /**
     * Selection to preload; may be null, in which case every button starts unselected.
     */
    private CodeInfo        mCodeInfo;

    public DialogSelectMP1Buttons(Context context, CodeInfo codeInfo) {
        mContext = context;
        mCodeInfo = codeInfo;
    }

    public void show() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        builder.customView(R.layout.dialog_choose_mp1_buttons, true);
        // Closing is left to onBtnOk, after the result has been delivered.
        builder.autoDismiss(false);
        builder.backgroundColorRes(R.color.gradient_bg_end);

        materialDialog = builder.build();

        View view = materialDialog.getCustomView();
        // Without a custom view nothing is wired and the dialog is never shown.
        if (view == null) {
            return;
        }

        btnAllOff = view.findViewById(R.id.btnMP1AllOff);
        btnAllOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument is the action code used throughout: 0 for Off, 1 for On, -1
                // for Toggle.
                onBtnAll(v, 0);
            }
        });

        btnAllOn = view.findViewById(R.id.btnMP1AllOn);
        btnAllOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnAll(v, 1);
            }
        });

        btnAllToggle = view.findViewById(R.id.btnMP1AllToggle);
        btnAllToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnAll(v, -1);
            }
        });

        btnS1Off = view.findViewById(R.id.btnMP1S1Off);
        btnS1Off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arguments are the socket index (0 to 3 for S1 to S4) and the action code.
                onBtn(v, 0, 0);
            }
        });

        btnS1On = view.findViewById(R.id.btnMP1S1On);
        btnS1On.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtn(v, 0, 1);
            }
        });

        btnS1Toggle = view.findViewById(R.id.btnMP1S1Toggle);
        btnS1Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtn(v, 0, -1);
            }
        });

        btnS2Off = view.findViewById(R.id.btnMP1S2Off);
        btnS2Off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtn(v, 1, 0);
            }
        });

        btnS2On = view.findViewById(R.id.btnMP1S2On);
        btnS2On.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtn(v, 1, 1);
            }
        });

        btnS2Toggle = view.findViewById(R.id.btnMP1S2Toggle);
        btnS2Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtn(v, 1, -1);
            }
        });

        btnS3Off = view.findViewById(R.id.btnMP1S3Off);
        btnS3Off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtn(v, 2, 0);
            }
        });

        btnS3On = view.findViewById(R.id.btnMP1S3On);
        btnS3On.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtn(v, 2, 1);
            }
        });

        btnS3Toggle = view.findViewById(R.id.btnMP1S3Toggle);
        btnS3Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtn(v, 2, -1);
            }
        });

        btnS4Off = view.findViewById(R.id.btnMP1S4Off);
        btnS4Off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtn(v, 3, 0);
            }
        });

        btnS4On = view.findViewById(R.id.btnMP1S4On);
        btnS4On.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtn(v, 3, 1);
            }
        });

        btnS4Toggle = view.findViewById(R.id.btnMP1S4Toggle);
        btnS4Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtn(v, 3, -1);
            }
        });

        // Preload only when a CodeInfo is present and checkMP1Code accepts it. A set All bit
        // selects that All button and forces the same column's socket buttons off, while the other
        // columns still follow their own bits.
        if (mCodeInfo != null && mCodeInfo.checkMP1Code()) {
            boolean isAllOff = mCodeInfo.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_ALL_OFF);
            boolean isAllOn = mCodeInfo.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_ALL_ON);
            boolean isAllToggle = mCodeInfo.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_ALL_TOGGLE);
            btnAllOff.setSelected(isAllOff);
            btnAllOn.setSelected(isAllOn);
            btnAllToggle.setSelected(isAllToggle);

            // For example, with the all-off bit and the S1-on bit set, All Off and S1 On are
            // selected but S1 Off is not, whatever its own bit says.
            btnS1Off.setSelected(!isAllOff && mCodeInfo.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_S1_OFF));
            btnS1On.setSelected(!isAllOn && mCodeInfo.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_S1_ON));
            btnS1Toggle.setSelected(!isAllToggle && mCodeInfo.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_S1_TOGGLE));

            btnS2Off.setSelected(!isAllOff && mCodeInfo.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_S2_OFF));
            btnS2On.setSelected(!isAllOn && mCodeInfo.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_S2_ON));
            btnS2Toggle.setSelected(!isAllToggle && mCodeInfo.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_S2_TOGGLE));

            btnS3Off.setSelected(!isAllOff && mCodeInfo.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_S3_OFF));
            btnS3On.setSelected(!isAllOn && mCodeInfo.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_S3_ON));
            btnS3Toggle.setSelected(!isAllToggle && mCodeInfo.checkMP1CodeInfoBit(
                CodeInfo.MASK_BIT_S3_TOGGLE));

            btnS4Off.setSelected(!isAllOff && mCodeInfo.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_S4_OFF));
            btnS4On.setSelected(!isAllOn && mCodeInfo.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_S4_ON));
            btnS4Toggle.setSelected(!isAllToggle && mCodeInfo.checkMP1CodeInfoBit(
                CodeInfo.MASK_BIT_S4_TOGGLE));
        }


        // OK is the only path that delivers a result.
        Button btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnOk(v);
            }
        });

        materialDialog.show();
    }

    /**
     * Handles a click in the All row. Clicking an already selected button just deselects it,
     * leaving the row empty; otherwise the pressed action becomes the only selected All button and
     * every socket button is cleared, so All and per-socket choices never mix through clicks.
     */
    private void onBtnAll(View view, int buttonPressed) {
        if (view instanceof Button) {
            Button button = (Button) view;
            if (button.isSelected()) {
                button.setSelected(false);
            } else {
                // Argument order is On, Toggle, Off, matching the parameters of changeButtonState.
                changeButtonState(btnAllOn, btnAllToggle, btnAllOff, buttonPressed);

                //reset other buttons
                btnS1Off.setSelected(false);
                btnS1On.setSelected(false);
                btnS2Off.setSelected(false);
                btnS2On.setSelected(false);
                btnS3Off.setSelected(false);
                btnS3On.setSelected(false);
                btnS4Off.setSelected(false);
                btnS4On.setSelected(false);

                btnS1Toggle.setSelected(false);
                btnS2Toggle.setSelected(false);
                btnS3Toggle.setSelected(false);
                btnS4Toggle.setSelected(false);
            }
        }
    }

    /**
     * socketIndex is 0 to 3 for S1 to S4. Any other value selects nothing, but
     * still clears the "All" row.
     */
    private void onBtn(View v, int socketIndex, int buttonPressed) {
        if (v instanceof Button) {
            Button button = (Button) v;
            // Same deselect-on-second-click rule as onBtnAll; a fresh choice replaces the socket's
            // row selection and then clears the All row.
            if (button.isSelected()) {
                button.setSelected(false);
            } else {
                switch (socketIndex) {
                    case 0:
                        changeButtonState(btnS1On, btnS1Toggle, btnS1Off, buttonPressed);
                     
                        break;

                    case 1:
                        changeButtonState(btnS2On, btnS2Toggle, btnS2Off, buttonPressed);
                    
                        break;

                    case 2:
                        changeButtonState(btnS3On, btnS3Toggle, btnS3Off, buttonPressed);
                    
                        break;

                    case 3:
                        changeButtonState(btnS4On, btnS4Toggle, btnS4Off, buttonPressed);
                       break;
                }

                //reset all button
                btnAllOff.setSelected(false);
                btnAllOn.setSelected(false);
                btnAllToggle.setSelected(false);
            }
        }
    }

    /**
     * Selects exactly one of the three buttons for action code -1, 0 or 1 and clears the other
     * two; any other code leaves all three unchanged. With code 0, for instance, Off becomes
     * selected and On and Toggle are cleared.
     */
    public void changeButtonState(Button btnOn, Button btnToggle, Button btnOff ,int buttonPressed) {
        if (buttonPressed == -1) {
            btnToggle.setSelected(true);
            btnOff.setSelected(false);
            btnOn.setSelected(false);
        }
        if (buttonPressed == 0) {
            btnOff.setSelected(true);
            btnToggle.setSelected(false);
            btnOn.setSelected(false);
        }
        if (buttonPressed == 1) {
            btnOn.setSelected(true);
            btnOff.setSelected(false);
            btnToggle.setSelected(false);
        }
    }

    /**
     * Turns the selection into four per-socket codes, where null means the socket was left
     * unselected.
     */
    private void onBtnOk(View v) {
        Number S1 = null;
        Number S2 = null;
        Number S3 = null;
        Number S4 = null;
        if (btnS1Off.isSelected()) {
            S1 = 0;
        }
        if (btnS1On.isSelected()) {
            S1 = 1;
        }
        // If more than one button in a row is selected, later checks win, so Toggle overrides On
        // and On overrides Off.
        if (btnS1Toggle.isSelected()) {
            S1 = -1;
        }

        if (btnS2Off.isSelected()) {
            S2 = 0;
        }
        if (btnS2On.isSelected()) {
            S2 = 1;
        }
        if (btnS2Toggle.isSelected()) {
            S2 = -1;
        }

        if (btnS3Off.isSelected()) {
            S3 = 0;
        }
        if (btnS3On.isSelected()) {
            S3 = 1;
        }
        if (btnS3Toggle.isSelected()) {
            S3 = -1;
        }

        if (btnS4Off.isSelected()) {
            S4 = 0;
        }
        if (btnS4On.isSelected()) {
            S4 = 1;
        }
        if (btnS4Toggle.isSelected()) {
            S4 = -1;
        }

        // A selected All button overrides every socket value, since it is checked after the socket
        // rows.
        if (btnAllOff.isSelected()) {
            S1 = S2 = S3 = S4 = 0;
        }
        if (btnAllOn.isSelected()) {
            S1 = S2 = S3 = S4 = 1;
        }
        if (btnAllToggle.isSelected()) {
            S1 = S2 = S3 = S4 = -1;
        }

        // Fallback when nothing at all is selected: all four sockets get code 1.
        CodeInfo codeInfo = new CodeInfo(1, 1, 1, 1);

        // Any single chosen socket is enough to use the selection; for example, S2 On alone gives
        // CodeInfo(null, 1, null, null).
        if (S1 != null || S2 != null || S3 != null || S4 != null) {
            codeInfo = new CodeInfo(S1, S2, S3, S4);
        }

        // The result is delivered before the dialog closes and the reference is dropped.
        onOK(codeInfo);
        materialDialog.dismiss();
        materialDialog = null;
    }

    /**
     * Receives the built CodeInfo once per OK press; subclasses decide what to do with it.
     */
    protected abstract void onOK(CodeInfo result);
}
