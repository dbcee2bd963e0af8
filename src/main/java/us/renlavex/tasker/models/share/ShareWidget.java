package us.renlavex.tasker.models.share;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;

/**
 * A home-screen widget sent to another phone: title, the code it sends to its device, and its
 * icon (name and Base64 image data).
 */
public class ShareWidget {
    public Integer widget_id;
    public String widget_title;
    public DeviceInfo device_info;
    public CodeInfo code_info;
    public String icon_name;
    /**
     * Base64 text, so the icon image can travel inside the JSON payload.
     */
    public String icon_data;

    public ShareWidget() { }
}
