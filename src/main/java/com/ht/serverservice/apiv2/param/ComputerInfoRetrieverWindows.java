/*
 * Gathers the Windows machine identity through a native WMI library loaded when the class
 * initializes, and packs it into a ComputerInfo. The static block registers this class's error
 * types in the BasicType registry. It then searches the directory two levels above the code source
 * for a DLL whose name includes the JVM's bit width, and loads it. getComputerInfo runs call on a
 * single-thread executor. call needs register to return 0 before it uses any getter, and calls
 * unregister after all four reads succeed. An empty or INVALID hardware value falls back to a hash
 * of the MAC addresses.
 */
package com.ht.serverservice.apiv2.param;

import java.io.File;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ComputerInfoRetrieverWindows implements Callable<ComputerInfo> {
	static {
		// Adds codes 300 to 308 to the shared registry; any code already present keeps its earlier
		// type.
		Apiv2Exception.BasicType.addNewType(ExtendedType.GENERAL, ExtendedType.NATIVE_LAUCHCOM, ExtendedType.NATIVE_INITSECURITY,
				ExtendedType.NATIVE_CREATEWBEMLOCATOR, ExtendedType.NATIVE_CONNECTCIMV2);
		Apiv2Exception.BasicType.addNewType(ExtendedType.NATIVE_BASEBOARDSERIALNUMBER, ExtendedType.NATIVE_BIOSSERIALNUMBER,
				ExtendedType.NATIVE_PROCESSORPROCESSORID, ExtendedType.NATIVE_COMPUTERSYSTEMPRODUCTUUID);

		try {
			// Gives "32" or "64" on HotSpot JVMs, so the name searched for becomes e.g.
			// WMIRetriever_x64.dll.
			String archDataModel = System.getProperty("sun.arch.data.model");
			// Only the first matching native library is loaded
			Iterator<String> iterator = searchFileInDirectory(
					Paths.get(new File(URLDecoder.decode(ComputerInfoRetrieverWindows.class.getProtectionDomain()
							.getCodeSource().getLocation().getPath(), "utf-8")).getParentFile().getParentFile().getPath()
							+ "/"),
					"WMIRetriever_x" + archDataModel + ".dll").iterator();
			// When no file matches, nothing is loaded, and the first native call then throws
			// UnsatisfiedLinkError.
			if (iterator.hasNext()) {
				String libPath = iterator.next();
				System.load(libPath);
			}
		} catch (Exception e) {
			// Any failure here, such as a decoding or path error, aborts class initialization.
			throw new RuntimeException(e);
		}
	}

	private static native int register();

	private static native void unregister();

	private static native String getComputerSystemName();

	private static native String getComputerSystemDomain();

	private static native String getBaseBoardSerialNumber();

	private static native String getBiosSerialNumber();

	private static native String getProcessorProcessorId();

	private static native String getComputerSystemProductUuid();

	/**
	 * call treats a getter result equal to this string the same as an empty one.
	 */
	private static final String EXPRESULT_INVALID = "INVALID";

	private enum ExtendedType implements Apiv2Exception.Type {
		GENERAL, NATIVE_LAUCHCOM, NATIVE_INITSECURITY, NATIVE_CREATEWBEMLOCATOR, NATIVE_CONNECTCIMV2, NATIVE_BASEBOARDSERIALNUMBER, NATIVE_BIOSSERIALNUMBER, NATIVE_PROCESSORPROCESSORID, NATIVE_COMPUTERSYSTEMPRODUCTUUID;

		@Override
		public String getMessage() {
			return "Unable to retrive computer info";
		}

		@Override
		public Integer getCode() {
			switch (this) {
			case GENERAL:
				return 300;
			case NATIVE_LAUCHCOM:
				return 301;
			case NATIVE_INITSECURITY:
				return 302;
			case NATIVE_CREATEWBEMLOCATOR:
				return 303;
			case NATIVE_CONNECTCIMV2:
				return 304;
			case NATIVE_BASEBOARDSERIALNUMBER:
				return 305;
			case NATIVE_BIOSSERIALNUMBER:
				return 306;
			case NATIVE_PROCESSORPROCESSORID:
				return 307;
			case NATIVE_COMPUTERSYSTEMPRODUCTUUID:
				return 308;
			default:
				return -1;
			}
		}
	}

	public static ComputerInfo getComputerInfo() throws Apiv2Exception {
		try {
			ExecutorService executor = Executors.newSingleThreadExecutor();
			ComputerInfo result = executor.submit(new ComputerInfoRetrieverWindows()).get();
			executor.shutdown();
			return result;
		} catch (InterruptedException | ExecutionException e) {
			throw new Apiv2Exception(ExtendedType.GENERAL);
		}
	}

	@Override
	public ComputerInfo call() throws Apiv2Exception {
		// Results -1 to -4 map to the four setup error types, and any other nonzero value becomes
		// GENERAL.
		switch (register()) {
		case -1:
			throw new Apiv2Exception(ExtendedType.NATIVE_LAUCHCOM);
		case -2:
			throw new Apiv2Exception(ExtendedType.NATIVE_INITSECURITY);
		case -3:
			throw new Apiv2Exception(ExtendedType.NATIVE_CREATEWBEMLOCATOR);
		case -4:
			throw new Apiv2Exception(ExtendedType.NATIVE_CONNECTCIMV2);
		case 0:
			ComputerInfo cpuInfo = new ComputerInfo();
			// Name and Domain are stored as returned. For each Param, a null result or a thrown
			// exception is mapped by its catch to that Param's own type.
			cpuInfo.Name = getComputerSystemName();
			cpuInfo.Domain = getComputerSystemDomain();
			try {
				cpuInfo.Param1 = getBaseBoardSerialNumber().trim();
				if (cpuInfo.Param1.equals("") || cpuInfo.Param1.equals(EXPRESULT_INVALID)) {
					cpuInfo.Param1 = getMacRepresentationUuId();
				}
			} catch (Exception e) {
				throw new Apiv2Exception(ExtendedType.NATIVE_BASEBOARDSERIALNUMBER);
			}
			try {
				cpuInfo.Param2 = getBiosSerialNumber().trim();
				if (cpuInfo.Param2.equals("") || cpuInfo.Param2.equals(EXPRESULT_INVALID)) {
					cpuInfo.Param2 = getMacRepresentationUuId();
				}
			} catch (Exception e) {
				throw new Apiv2Exception(ExtendedType.NATIVE_BIOSSERIALNUMBER);
			}
			try {
				cpuInfo.Param3 = getProcessorProcessorId().trim();
				if (cpuInfo.Param3.equals("") || cpuInfo.Param3.equals(EXPRESULT_INVALID)) {
					cpuInfo.Param3 = getMacRepresentationUuId();
				}
			} catch (Exception e) {
				throw new Apiv2Exception(ExtendedType.NATIVE_PROCESSORPROCESSORID);
			}
			try {
				cpuInfo.Param4 = getComputerSystemProductUuid().trim();
				if (cpuInfo.Param4.equals("") || cpuInfo.Param4.equals(EXPRESULT_INVALID)) {
					cpuInfo.Param4 = getMacRepresentationUuId();
				}
			} catch (Exception e) {
				throw new Apiv2Exception(ExtendedType.NATIVE_COMPUTERSYSTEMPRODUCTUUID);
			}
			// Reached only after all four values have been read.
			unregister();
			return cpuInfo;
		default:
			throw new Apiv2Exception(ExtendedType.GENERAL);
		}
	}

	/**
	 * Builds a MAC-based fingerprint. It keeps interfaces whose first address byte is nonzero and
	 * has both low bits clear (a universally administered unicast address). It sorts those
	 * addresses as unsigned numbers so interface order doesn't matter, feeds each into MD5, and
	 * returns the digest as uppercase hex without leading zeros. It returns null if the interfaces
	 * or MD5 can't be obtained.
	 */
	private String getMacRepresentationUuId() {
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			ArrayList<BigInteger> sortingLst = new ArrayList<BigInteger>();
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if ((networkInterface.getHardwareAddress() != null) && (networkInterface.getHardwareAddress().length > 0)
						&& ((networkInterface.getHardwareAddress()[0] & 0x03) == 0x00)
						&& ((networkInterface.getHardwareAddress()[0] & 0xff) != 0x00)) {
					sortingLst.add(new BigInteger(1, networkInterface.getHardwareAddress()));
				}
			}
			Collections.sort(sortingLst);
			for (BigInteger b : sortingLst) {
				// toByteArray adds a leading zero byte when the top bit is set, e.g. a first byte
				// of 0x8C, and that extra byte is hashed too.
				m.update(b.toByteArray(), 0, b.toByteArray().length);
			}
			return new BigInteger(1, m.digest()).toString(16).toUpperCase();
		} catch (SocketException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * Returns the absolute paths of every regular file at any depth under directory whose name
	 * equals fileNameToSearch, ignoring case. The list is empty when directory isn't a directory.
	 */
	private static List<String> searchFileInDirectory(Path directory, String fileNameToSearch) {
		List<String> result = new ArrayList<String>();
		if (directory.toFile().isDirectory()) {
			search(directory.toFile(), fileNameToSearch, result);
		}
		return result;
	}

	private static void search(File file, String fileNameToSearch, List<String> result) {
		// Unreadable directories are skipped; the result order follows listFiles, which guarantees
		// no order.
		if (!file.isDirectory() || !file.canRead()) {
			return;
		}

		File[] files = file.listFiles();
		for (File temp : files) {
			if (temp.isDirectory()) {
				search(temp, fileNameToSearch, result);
			} else {
				if (fileNameToSearch.toLowerCase().equals(temp.getName().toLowerCase())) {
					result.add(temp.getAbsoluteFile().toString());
				}
			}
		}
	}
}
