/*
 * Converts dp to whole pixels with the display density, rounded to nearest: 8 dp at density 1.5
 * gives 12.
 */
package us.renlavex.tasker.utils;

import android.content.Context;
import android.util.TypedValue;

public class ViewUtils {
    public static int convertDPtoPixel(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
