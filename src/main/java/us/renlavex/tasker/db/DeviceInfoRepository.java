package us.renlavex.tasker.db;

import android.content.Context;

import com.example.broadlinksdkdemo.DeviceInfo;

import java.sql.SQLException;

/**
 * A repository for the DeviceInfo model.
 */
public class DeviceInfoRepository extends BaseRepository<DeviceInfo, String> {
    private static DeviceInfoRepository instance;

    private DeviceInfoRepository(Context context) throws SQLException {
        super(DeviceInfo.class, context);
    }

    /**
     * Creates the shared instance on first call; if construction throws, the error is only printed
     * and null is returned, and later calls will try again.
     */
    public static DeviceInfoRepository getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new DeviceInfoRepository(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return instance;
    }

    /**
     * Check for a device info object with the same MAC address,
     * update that object's instance if it exists.
     */
    @Override
    public boolean createOrUpdate(DeviceInfo newModel) {
        // Looks up by MAC address, so a second device with the same MAC merges into the stored row
        // rather than adding one.
        DeviceInfo existingModel = getById(newModel.mac);

        boolean success;

        if (existingModel == null) {
            success = super.createOrUpdate(newModel);
        } else {
            // Copies the new values onto the loaded object, which is then saved in place of
            // newModel.
            existingModel.update(newModel);
            success = super.createOrUpdate(existingModel);
        }

        return success;
    }
}
