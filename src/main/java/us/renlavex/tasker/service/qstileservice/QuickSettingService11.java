/*
 * Separate tile service whose class name keys its tile entry and stored state.
 */
package us.renlavex.tasker.service.qstileservice;

import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.N)
public class QuickSettingService11 extends BaseQuickSettingsService {


}
