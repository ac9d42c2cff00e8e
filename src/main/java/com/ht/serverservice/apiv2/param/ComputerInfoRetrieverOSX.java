/*
 * Gathers the macOS machine identity by running shell pipelines and packs it into a ComputerInfo.
 * getComputerInfo runs call on a new single-thread executor and blocks until it finishes. call
 * runs the command at each CPUINFOCMD index in turn, trims each Param result, and falls back to
 * the local host's MAC address when a value is empty. A failure while reading a Param raises its
 * own ExtendedType. The executor wraps that exception in an ExecutionException, so callers of
 * getComputerInfo receive GENERAL instead.
 */
package com.ht.serverservice.apiv2.param;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ComputerInfoRetrieverOSX implements Callable<ComputerInfo> {
	/**
	 * Each entry is an argument vector for /bin/sh -c, indexed by the constants below. In order
	 * they fetch the computer name, the Active Directory domain, and then the serial number, model
	 * identifier, model name and hardware UUID from system_profiler.
	 */
	private static final String[][] CPUINFOCMD = new String[][] { { "/bin/sh", "-c",
			"system_profiler SPSoftwareDataType | awk -F': ' '/Computer Name/ {print $2}'" },

			{ "/bin/sh", "-c", "dsconfigad -show | awk '/Active Directory Domain/ {print $NF}'" },
			{ "/bin/sh", "-c",
					"system_profiler SPHardwareDataType | awk -F': ' '/Serial Number/ {print $2}'" },
			{ "/bin/sh", "-c",
					"system_profiler SPHardwareDataType | awk -F': ' '/Model Identifier/ {print $2}'" },
			{ "/bin/sh", "-c",
					"system_profiler SPHardwareDataType | awk -F': ' '/Model Name/ {print $2}'" },
			{ "/bin/sh", "-c",
					"system_profiler SPHardwareDataType | awk -F': ' '/Hardware UUID/ {print $2}'" } };

	/**
	 * Error types for this retriever, codes 300 to 304, all sharing one message; this class
	 * doesn't add them to the BasicType registry.
	 */
	private enum ExtendedType implements Apiv2Exception.Type {
		GENERAL, SERIALNUMBER, MODELIDENTIFIER, MODELNAME, HARDWAREUUID;

		@Override
		public String getMessage() {
			return "Unable to retrive computer info";
		}

		@Override
		public Integer getCode() {
			switch (this) {
			case GENERAL:
				return 300;
			case SERIALNUMBER:
				return 301;
			case MODELIDENTIFIER:
				return 302;
			case MODELNAME:
				return 303;
			case HARDWAREUUID:
				return 304;
			default:
				return -1;
			}
		}
	}

	private static final int COMPUTERNAME = 0;
	private static final int DOMAINNAME = 1;
	private static final int SERIALNUMBER = 2;
	private static final int MODELIDENTIFIER = 3;
	private static final int MODELNAME = 4;
	private static final int HARDWAREUUID = 5;

	public static ComputerInfo getComputerInfo() throws Apiv2Exception {
		try {
			ExecutorService executor = Executors.newSingleThreadExecutor();
			ComputerInfo result = executor.submit(new ComputerInfoRetrieverOSX()).get();
			executor.shutdown();
			return result;
		} catch (InterruptedException | ExecutionException e) {
			throw new Apiv2Exception(ExtendedType.GENERAL);
		}
	}

	@Override
	public ComputerInfo call() throws Apiv2Exception {
		ComputerInfo cpuInfo = new ComputerInfo();
		// Name and Domain are stored untrimmed and stay null if their command fails. A null Param
		// output instead makes trim throw, and the catch turns that into the matching exception
		// type.
		cpuInfo.Name = executeCmd(ComputerInfoRetrieverOSX.CPUINFOCMD[ComputerInfoRetrieverOSX.COMPUTERNAME]);
		cpuInfo.Domain = executeCmd(ComputerInfoRetrieverOSX.CPUINFOCMD[ComputerInfoRetrieverOSX.DOMAINNAME]);
		try {
			cpuInfo.Param1 = executeCmd(ComputerInfoRetrieverOSX.CPUINFOCMD[ComputerInfoRetrieverOSX.SERIALNUMBER]).trim();
			if (cpuInfo.Param1.equals("")) {
				cpuInfo.Param1 = getMacAddress();
			}
		} catch (Exception e) {
			throw new Apiv2Exception(ExtendedType.SERIALNUMBER);
		}
		try {
			cpuInfo.Param2 = executeCmd(ComputerInfoRetrieverOSX.CPUINFOCMD[ComputerInfoRetrieverOSX.MODELIDENTIFIER]).trim();
			if(cpuInfo.Param2.equals("")) {
				cpuInfo.Param2 = getMacAddress();
			}
		} catch (Exception e) {
			throw new Apiv2Exception(ExtendedType.MODELIDENTIFIER);
		}
		try {
			cpuInfo.Param3 = executeCmd(ComputerInfoRetrieverOSX.CPUINFOCMD[ComputerInfoRetrieverOSX.MODELNAME]).trim();
			if(cpuInfo.Param3.equals("")) {
				cpuInfo.Param3 = getMacAddress();
			}
		} catch (Exception e) {
			throw new Apiv2Exception(ExtendedType.MODELNAME);
		}
		try {
			cpuInfo.Param4 = executeCmd(ComputerInfoRetrieverOSX.CPUINFOCMD[ComputerInfoRetrieverOSX.HARDWAREUUID]).trim();
			if(cpuInfo.Param4.equals("")) {
				cpuInfo.Param4 = getMacAddress();
			}
		} catch (Exception e) {
			throw new Apiv2Exception(ExtendedType.HARDWAREUUID);
		}
		return cpuInfo;
	}

	/**
	 * Formats the hardware address of the interface bound to the local host address as uppercase
	 * hex pairs joined by dashes; for example, bytes 0x00, 0x1A, 0x2B give "00-1A-2B". A null
	 * address gives an empty string.
	 */
	private String getMacAddress() {
		try {
			byte[] mac = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress();
			StringBuilder sb = new StringBuilder();
			if (mac != null) {
				for (int i = 0; i < mac.length; i++) {
					sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
				}
			}
			return sb.toString();
		} catch (UnknownHostException e) {
			return null;
		} catch (SocketException e) {
			return null;
		}
	}

	/**
	 * Joins every stdout line of the command with single spaces. It returns null when the command
	 * prints nothing or any exception occurs, and waitFor runs only after the output stream has
	 * ended.
	 */
	private String executeCmd(String[] cmd) {
		try {
			String cpuInfos = null;
			Process process = Runtime.getRuntime().exec(cmd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				if (cpuInfos == null) {
					cpuInfos = line;
					continue;
				}
				cpuInfos = cpuInfos + " " + line;
			}
			process.waitFor();
			return cpuInfos;
		} catch (Exception e1) {
			return null;
		}
	}
}
