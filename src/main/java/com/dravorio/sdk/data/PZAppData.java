package com.dravorio.sdk.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dravorio.sdk.utils.PZUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app and device attributes that go with every server request and tracking event.
 */
public class PZAppData {

    private static Map<String, Object> baseAttrs;
    private static String firInstanceId;

    public static synchronized void init(Context context) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("package_name", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            attrs.put("app_version", info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        attrs.put("device_id", PZUtils.getDeviceUUID(context));
        attrs.put("os", "android");
        attrs.put("os_version", Build.VERSION.RELEASE);
        attrs.put("device_model", Build.MODEL);
        baseAttrs = attrs;
    }

    public static synchronized void setFirInstanceId(String id) {
        firInstanceId = id;
    }

    /**
     * @return a new map of the attributes on each call, or null before init
     */
    public static synchronized Map<String, Object> getAPFBaseAttrs() {
        if (baseAttrs == null) {
            return null;
        }
        Map<String, Object> attrs = new HashMap<>(baseAttrs);
        if (firInstanceId != null) {
            attrs.put("fir_instance_id", firInstanceId);
        }
        return attrs;
    }

    /**
     * @return a new object on each call, so callers may put into it
     */
    public static JSONObject toJSON() {
        Map<String, Object> attrs = getAPFBaseAttrs();
        return attrs == null ? new JSONObject() : new JSONObject(attrs);
    }
}
