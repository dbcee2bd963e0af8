package com.google.android.gms.cast;

final class zzy implements Runnable {
    private CastRemoteDisplayLocalService zzepo;
    private CastRemoteDisplayLocalService.NotificationSettings zzepr;

    zzy(CastRemoteDisplayLocalService castRemoteDisplayLocalService, CastRemoteDisplayLocalService.NotificationSettings notificationSettings) {
        this.zzepo = castRemoteDisplayLocalService;
        this.zzepr = notificationSettings;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.zza(this.zzepo, this.zzepr);
    }
}
