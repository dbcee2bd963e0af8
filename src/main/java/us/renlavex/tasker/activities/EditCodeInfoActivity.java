/*
 * Shows the details of one stored code, looked up by a "codeId" string extra in the launching
 * intent, and lets the user delete it, edit its name and remote name, or start a test with it.
 * onCreate binds the views, loads the CodeInfo from the DataManager singleton into mCodeInfo, and
 * only then wires the button listeners through initEvent. displayCodeInfo fills every label from
 * that shared object. The delete and rename dialogs change DataManager and then set RESULT_OK on
 * this activity, or on its parent when it is embedded.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;

public class EditCodeInfoActivity extends BaseActivity
{
    /**
     * Log tag used when the cleaned code string is written to the debug log in displayCodeInfo.
     */
    public static final String TAG = "EditCodeInfoActivity";

    private ImageView imvIcon;

    private IconTextView itvName;
    private IconTextView itvRepeat;
    private IconTextView itvCombo;
    private IconTextView itvLength;
    private IconTextView itvLearnBy;
    private IconTextView itvFullCode;
    private IconTextView itvAnalyzedInfo;

    private IconTextView itvCodeDelete;
    private IconTextView itvCodeEdit;
    private IconTextView itvCodeTest;
    private IconTextView itvID;

    /**
     * Brace tokens are Iconify markup that IconTextView renders as Font Awesome glyphs, placed
     * before each label's text.
     */
    private static final String ICON_LEARNBY = "{fa-link}";
    private static final String ICON_REPEAT = "{fa-repeat}";
    private static final String ICON_ID = "{fa-certificate}";
    private static final String ICON_LENGTH = "{fa-arrows-h}";
    private static final String ICON_COMBO = "{fa-cogs}";
    public static final int SPINNER_INVALID_POS = -1;

    /**
     * Shared by the display code and every click handler; it stays null when the intent has no
     * non-empty codeId, and each handler checks for that.
     */
    private CodeInfo mCodeInfo;

    /**
     * Rebuilt each time the edit dialog opens, so it reflects the remote names stored in
     * DataManager at that moment.
     */
    private ArrayList<String> remoteNames;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_codeinfo);
        // Views must be bound before initEvent runs, because initEvent writes to them and sets
        // listeners on them.
        initUI();

        Intent intent = getIntent();
        if(intent != null && intent.hasExtra("codeId"))
        {
            String codeId = intent.getStringExtra("codeId");
            // A missing or empty id skips both loading and listener setup, so the screen keeps the
            // layout's default text and the buttons do nothing.
            if(codeId != null && codeId.isEmpty() == false)
            {
                mCodeInfo = DataManager.getInstance().getCodeInfoWithId(codeId);
                // Needs mCodeInfo assigned on the line above, since displayCodeInfo and the click
                // handlers all read it.
                initEvent();
            }
        }
    }

    public void initUI()
    {
        imvIcon = findViewById(R.id.txtCodeDebugIcon);

        itvName = findViewById(R.id.txtCodeNameTitle);
        itvID = findViewById(R.id.txtCodeID);
        itvLength = findViewById(R.id.txtCodeLength);
        itvRepeat = findViewById(R.id.txtCodeRepeat);
        itvCombo = findViewById(R.id.txtCodeCombo);
        itvLearnBy = findViewById(R.id.txtCodeLearnedBy);
        itvFullCode = findViewById(R.id.txtCodeDebug);
        itvAnalyzedInfo = findViewById(R.id.txtAnalyzedInfo);

        itvCodeDelete = findViewById(R.id.btnDeleteCode);
        itvCodeEdit = findViewById(R.id.btnEditCode);
        itvCodeTest = findViewById(R.id.btnTestCode);
    }

    public void initEvent()
    {
        displayCodeInfo(mCodeInfo);

        itvCodeDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBtnDeleteClicked();
            }
        });

        itvCodeEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBtnRenameCodeClicked();
            }
        });

        itvCodeTest.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads mCodeInfo at click time, so it passes the object as it stands after any
                // edits.
                promptSelectDeviceForTestCode(mCodeInfo);
            }
        });
    }

    /**
     * Does nothing for a null code; otherwise it rebuilds every label, so it is also called again
     * after an edit to refresh the screen.
     */
    private void displayCodeInfo(CodeInfo codeInfo)
    {
        if(codeInfo != null)
        {
            // Combo codes get a magic-wand glyph after the title; a code whose toString gives
            // "Power" would show as "Power {fa-magic}".
            boolean isComboCode = codeInfo.checkComboCode();
            String strTitle = codeInfo.toString();
            if(isComboCode)
            {
                strTitle += " {fa-magic}";
            }
            itvName.setText(strTitle);

            String id = ICON_ID + " ID: " + codeInfo.id;
            itvID.setText(id);

            // Stays null when no MAC was recorded, and the row is then hidden a few lines below.
            String learnedBy = null;
            if(codeInfo.learnedByMac != null && codeInfo.learnedByMac.isEmpty()==false)
            {
                // Prefers the learning device's name; when DataManager knows no device with that
                // MAC, the raw MAC string is shown instead.
                DeviceInfo learntByDevice =
                        DataManager.getInstance().getDeviceInfoWithMac(codeInfo.learnedByMac);
                if(learntByDevice != null)
                {
                    learnedBy = ICON_LEARNBY + " Learnt By: " + learntByDevice.name;
                }
                else
                {
                    learnedBy = ICON_LEARNBY + " Learnt By: " + codeInfo.learnedByMac;
                }
            }

            itvLearnBy.setText(learnedBy);
            itvLearnBy.setVisibility(learnedBy==null? View.GONE : View.VISIBLE);

            updateCodeTypeIcon(codeInfo);

            // Counts characters of the cleaned string, not the raw code; a null code shows
            // "Length: 0".
            int length = 0;
            if(codeInfo.code != null)
            {
                length = codeInfo.cleanedCodeString().length();
            }
            String lengthString = ICON_LENGTH + " Length: " + length;
            itvLength.setText(lengthString);

            // The repeat row is only made visible for a repeat of 2 or more; repeat 3 gives
            // "{fa-repeat} Repeat: 3".
            if(codeInfo.repeat > 1)
            {
                String repeat = ICON_REPEAT + " Repeat: " + codeInfo.repeat;
                itvRepeat.setVisibility(View.VISIBLE);
                itvRepeat.setText(repeat);
            }

            // Shows how many codes the combo holds, for example "Combo: 4" for a list of four
            // entries.
            if(codeInfo.comboCodes != null && codeInfo.comboCodes.isEmpty() == false)
            {
                String combo = ICON_COMBO + " Combo: " + codeInfo.comboCodes.size();
                itvCombo.setVisibility(View.VISIBLE);
                itvCombo.setText(combo);
            }

            itvFullCode.setText(codeInfo.cleanedCodeString());
            Log.d(TAG, codeInfo.cleanedCodeString());

            updateAnalyzedInfo(codeInfo);
        }
    }

    /**
     * Hides the icon first, then runs the IR, 433 MHz and 315 MHz checks in that order. A later
     * match replaces the image, so a code that passes several checks shows the last matching icon,
     * and a code that passes none stays hidden.
     */
    private void updateCodeTypeIcon(CodeInfo codeInfo)
    {
        if(codeInfo != null && codeInfo.code != null && codeInfo.code.isEmpty()==false)
        {
            imvIcon.setVisibility(View.GONE);
            if(codeInfo.checkIRCode())
            {
                imvIcon.setVisibility(View.VISIBLE);
                imvIcon.setImageResource(R.drawable.ic_ir);
            }

            if(codeInfo.check433MhzCode())
            {
                imvIcon.setVisibility(View.VISIBLE);
                imvIcon.setImageResource(R.drawable.ic_rf_433);
            }

            if(codeInfo.check315MhzCode())
            {
                imvIcon.setVisibility(View.VISIBLE);
                imvIcon.setImageResource(R.drawable.ic_rf_315);
            }
        }
        else
        {
            imvIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the analysis text that was displayed, or null when there is no code, in which case
     * the row is hidden.
     */
    private String updateAnalyzedInfo(CodeInfo codeInfo)
    {
        String analysisString = null;

        if(codeInfo == null)
        {
            itvAnalyzedInfo.setVisibility(View.GONE);
        }
        else
        {
            analysisString = codeInfo.analyzedInfoString();
            itvAnalyzedInfo.setVisibility(View.VISIBLE);
            itvAnalyzedInfo.setText(analysisString);
        }

        return analysisString;
    }

    /**
     * Opens a confirmation dialog; only the positive button removes the code, and cancelling
     * leaves everything unchanged.
     */
    private void onBtnDeleteClicked()
    {
        if(mCodeInfo != null)
        {
            new MaterialDialog.Builder(this)
                    .title(R.string.delete_code)
                    .content(R.string.txt_delete_code_confirmation)
                    .positiveText(R.string.delete)
                    .onPositive(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            // The code is removed from DataManager before the result is set and
                            // the screen closes.
                            DataManager.getInstance().removeCodeInfo(mCodeInfo);

                            Intent data = new Intent();
                            // When this activity is embedded in a parent activity, the result goes
                            // to the parent, so the caller that started the parent receives it.
                            if(getParent() == null)
                            {
                                setResult(RESULT_OK, data);
                            }
                            else
                            {
                                getParent().setResult(RESULT_OK, data);
                            }

                            returnResult();

                            // Closes the screen, because its code no longer exists in DataManager.
                            finish();
                        }
                    })
                    .negativeText(R.string.cancel)
                    .show();
        }
    }

    /**
     * Opens a dialog that edits the code's name and remote name, with the remote name field
     * suggesting names already used by stored codes.
     */
    protected void onBtnRenameCodeClicked()
    {
        // The final local copy lets the anonymous dialog callbacks capture the code.
        final CodeInfo codeInfo = mCodeInfo;

        if(codeInfo != null)
        {
            // Collects distinct, non-null remote names in first-seen order; codes named "TV",
            // "TV", "Fan" give ["TV", "Fan"].
            remoteNames = new ArrayList<>();
            ArrayList<CodeInfo> codeInfos = DataManager.getInstance().getCodeInfoArrayList();
            for(CodeInfo tempCodeInfo : codeInfos)
            {
                if(tempCodeInfo.remoteName!=null && remoteNames.contains(tempCodeInfo.remoteName)==false)
                {
                    remoteNames.add(tempCodeInfo.remoteName);
                }
            }
            // Feeds the remote name suggestions to the AutoCompleteTextView further down.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                                        android.R.layout.simple_list_item_single_choice, remoteNames);

            View view = getLayoutInflater().inflate(R.layout.dialog_edit_code_name, null);
            final EditText edtCodeName = view.findViewById(R.id.edt_code_name);
            final AutoCompleteTextView acRemoteName = view.findViewById(R.id.ac_edit_remote_name);

            // Pre-fills both fields with the current values, so a confirm with no edits keeps them
            // as they were.
            if(codeInfo.name != null)
            {
                edtCodeName.setText(codeInfo.name);
            }

            if(codeInfo.remoteName != null)
            {
                acRemoteName.setText(codeInfo.remoteName);
            }

            acRemoteName.setAdapter(adapter);

            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            // The false argument tells MaterialDialogs not to wrap the custom view in a scroll
            // view.
            builder.customView(view,false);
            builder.title(R.string.edit_code);
            builder.positiveText(R.string.ok);
            builder.negativeText(R.string.cancel);
            builder.onNegative(new MaterialDialog.SingleButtonCallback()
            {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                {
                    dialog.dismiss();
                }
            });

            builder.onPositive(new MaterialDialog.SingleButtonCallback()
            {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                {
                    // getText().toString() never yields null, so a cleared field is stored as an
                    // empty string rather than null.
                    codeInfo.name = edtCodeName.getText().toString();
                    codeInfo.remoteName = acRemoteName.getText().toString();

                    // The change is saved to DataManager before the screen is redrawn, so the
                    // screen shows the stored values.
                    DataManager.getInstance().addOrUpdateCodeInfo(codeInfo);
                    dialog.dismiss();

                    returnResult();

                    displayCodeInfo(codeInfo);

                    Intent data = new Intent();
                    if(getParent() == null)
                    {
                        setResult(RESULT_OK, data);
                    }
                    else
                    {
                        getParent().setResult(RESULT_OK, data);
                    }
                }
            });

            builder.build().show();
        }
    }

    /**
     * Sets RESULT_OK with an empty intent, on the parent activity when there is one, so the caller
     * learns the code changed.
     */
    public void returnResult()
    {
        Intent data = new Intent();
        if(getParent() == null)
        {
            setResult(RESULT_OK, data);
        }
        else
        {
            getParent().setResult(RESULT_OK, data);
        }
    }
}
