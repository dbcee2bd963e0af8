package us.renlavex.tasker.managers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Reads the clipboard's first item as text.
 */
public class CustomClipboardManager {
    /**
     * The clipboard's text, trimmed; an empty string when there is none, never null.
     */
    public String readFromClipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // An absent clipboard service and an empty clipboard both give "".
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return "";
        }

        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }

        // coerceToText also turns URI and intent items into text, so non-text clips still give a
        // string.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString().trim();
    }
}
