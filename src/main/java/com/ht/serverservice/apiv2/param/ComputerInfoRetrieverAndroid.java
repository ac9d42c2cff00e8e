/*
 * Builds a ComputerInfo on Android from an ID and a device name that the app must first store
 * through the two setters. getComputerInfo throws IllegalStateException until both values are
 * non-blank, and the one ID fills all four Param fields.
 */
package com.ht.serverservice.apiv2.param;

public class ComputerInfoRetrieverAndroid {

	public static ComputerInfo getComputerInfo() {
		if (androidId == null || androidId.trim().isEmpty()) {
			throw new IllegalStateException("Android ID is null or empty");
		}
		if (androidDeviceName == null || androidDeviceName.trim().isEmpty()) {
			throw new IllegalStateException("Android device name is null or empty");
		}

		ComputerInfo cpuInfo = new ComputerInfo();
		cpuInfo.Name = androidDeviceName;
		cpuInfo.Param1 = androidId;
		cpuInfo.Param2 = androidId;
		cpuInfo.Param3 = androidId;
		cpuInfo.Param4 = androidId;
		return cpuInfo;
	}

	/**
	 * Detects Android by whether the class android.os.Build can be loaded.
	 */
	public static boolean isAndroid() {
		try {
			Class.forName("android.os.Build");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * To be used only on Android
	 * 
	 * @param androidId
	 */
	public static void setAndroidId(String androidId) {
		if (!isAndroid()) {
			throw new IllegalStateException("setAndroidId is only available on Android devices");
		}
		// The ID can be set only once; a second call throws even when it passes the same value.
		if (ComputerInfoRetrieverAndroid.androidId != null) {
			throw new IllegalStateException("Android ID is already set");
		}
		if (androidId == null || androidId.trim().isEmpty()) {
			throw new IllegalStateException("Android ID is invalid");
		}
		ComputerInfoRetrieverAndroid.androidId = androidId;
	}

	/**
	 * To be used only on Android
	 * 
	 * @param androidDeviceName
	 */
	public static void setAndroidDeviceName(String androidDeviceName) {
		if (!isAndroid()) {
			throw new IllegalStateException("setAndroidDeviceName is only available on Android devices");
		}
		// Unlike the ID, the name can be replaced and isn't checked here; a null or blank name is
		// only rejected later, in getComputerInfo.
		ComputerInfoRetrieverAndroid.androidDeviceName = androidDeviceName;
	}

	private static String androidId = null;
	private static String androidDeviceName = null;
}
