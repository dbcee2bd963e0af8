/*
 * Captures a CastRemoteDisplayLocalService and its notification settings so that the static
 * CastRemoteDisplayLocalService.zza call can run later, on whichever thread executes this
 * Runnable.
 */
package com.google.android.gms.cast;

final class zzy implements Runnable {
    private CastRemoteDisplayLocalService service;
    private CastRemoteDisplayLocalService.NotificationSettings notificationSettings;

    zzy(CastRemoteDisplayLocalService castRemoteDisplayLocalService, CastRemoteDisplayLocalService.NotificationSettings notificationSettings) {
        this.service = castRemoteDisplayLocalService;
        this.notificationSettings = notificationSettings;
    }

    @Override
    public final void run() {
        // The pair given to the constructor is passed unchanged on every run, so repeated runs
        // repeat the same call.
        CastRemoteDisplayLocalService.zza(this.service, this.notificationSettings);
    }
}
