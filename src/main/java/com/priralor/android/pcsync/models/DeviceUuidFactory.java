package com.priralor.android.pcsync.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceUuidFactory {

	private static final String PREFS_FILE = "device_id.xml";
	private static final String PREFS_DEVICE_ID = "device_id";

	  /**
	   * Returns a per-device UUID: name-based from ANDROID_ID, else from the telephony device ID,
	   * else random. Only the random one is stored, so the other two are recomputed on each call.
	   */
	  public static UUID getDeviceUuid(Context context)
	{
		UUID uuid;
		// The class lock keeps concurrent first calls from each storing a different random UUID.
		synchronized (DeviceUuidFactory.class) {
			final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			final String id = prefs.getString(PREFS_DEVICE_ID, null);

			if (id != null) {
				// Use the ids previously computed and stored in the prefs file
				uuid = UUID.fromString(id);

			} else {

				final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

				// Use the Android ID unless it's broken, in which case fallback on deviceId,
				// unless it's not available, then fallback on a random number which we store to a prefs file
				try {
					if (!"9774d56d682e549c".equals(androidId) && androidId != null) {
						uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
					} else {
						String deviceId = null;
						try {
							// Any failure here, such as a missing permission, leaves deviceId null
							// and falls through to a random UUID.
							deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
						} catch (Exception ignored) {
						}
						if(deviceId!=null) {
							uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
						}
						else
						{
							uuid = UUID.randomUUID();
							prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
						}
					}
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}

			}
		}
		return uuid;
	}
}
