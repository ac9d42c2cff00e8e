/*
 * Defines a checked exception that carries a Type (a code and message pair), plus a static
 * registry that maps codes to types. BasicType supplies the built-in codes 100 to 104 and owns the
 * map. Other classes add their own Type implementations through addNewType, and TypeFor looks a
 * type up by its code. Both constructors take the exception message from the Type.
 */
package com.ht.serverservice.apiv2.param;

import java.util.Map;
import java.util.TreeMap;

public class Apiv2Exception extends Exception {
	private static final long serialVersionUID = 1L;

	public static interface Type {
		public Integer getCode();

		public String getMessage();
	}

	public static enum BasicType implements Type {
		OUTOFSYNC, CLONED, IO, SECURITY, ENCRYPTION;

		/**
		 * Returns null for a code nobody registered, e.g. TypeFor(999) before any addNewType call.
		 */
		public static Type TypeFor(Integer code) {
			return map.get(code);
		}

		/**
		 * Each type is stored under its code only if that code is still free, so the first
		 * registration wins and the built-in codes can't be replaced.
		 */
		public static void addNewType(Type... typeLst) {
			for (Type type : typeLst) {
				if (!map.containsKey(type.getCode())) {
					map.put(type.getCode(), type);
				}
			}
		}

		@Override
		public Integer getCode() {
			return toInteger();
		}

		@Override
		public String getMessage() {
			return toString();
		}

		public Integer toInteger() {
			switch (this) {
			case OUTOFSYNC:
				return 102;
			case CLONED:
				return 100;
			case IO:
				return 101;
			case SECURITY:
				return 103;
			case ENCRYPTION:
				return 104;
			default:
				throw new IllegalArgumentException();
			}
		}

		private static Map<Integer, Type> map = new TreeMap<Integer, Type>();
		static {
			// Runs after the enum constants and the map field are initialized, seeding the
			// registry with the five built-in codes.
			for (Type type : BasicType.values()) {
				map.put(type.getCode(), type);
			}
		}

		@Override
		public String toString() {
			switch (this) {
			case OUTOFSYNC:
				return "This file need to be synchonized";
			case CLONED:
				return "This file is cloned by user";
			case IO:
				return "General IO Exception when Reading/writting in provided folder";
			case SECURITY:
				return "Security Exception when Reading/writting in provided folder";
			case ENCRYPTION:
				return "There is a encrytion or decryption error on file";
			default:
				throw new IllegalArgumentException();
			}
		}

	}

	public Apiv2Exception(Type exceptionType) {
		super(exceptionType.getMessage());
		this.ExceptionType = exceptionType;
	}

	public Apiv2Exception(Type exceptionType, Throwable cause) {
		super(exceptionType.getMessage(), cause);
		this.ExceptionType = exceptionType;
	}

	public String stackTraceToString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LicenseExceptionCode: " + this.ExceptionType.getMessage());
		for (StackTraceElement element : this.getStackTrace()) {
			sb.append(element.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

	public Type ExceptionType;
}
