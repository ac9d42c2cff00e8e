/*
 * Sends a partial profile update to the server as one encrypted request and turns the JSON reply
 * into a ModifyProfileMessage. The constructor packs each non-null argument into mData under a
 * fixed key, plus an optional picture file. call() then runs a one-step state machine that sends
 * the request, reads Result, Data and ErrorCode, logs the attempt in a Report and passes the
 * message to the listener before returning it. Gender converts between the enum, the
 * "Male"/"Female" strings sent to the server and English or French display labels.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.ModifyProfileMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.io.File;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyProfileTask implements Callable<ModifyProfileMessage>
// ==================================================================================
// [Public enumerations]
// ==================================================================================
{
	public enum Gender
	{
		MALE("Boy", "Garçon"), FEMALE("Girl", "Fille");
		
		private String mNameEn, mNameFr;
		
		private Gender(String nameEn, String nameFr)
		{
			mNameEn = nameEn;
			mNameFr = nameFr;
		}
		
		/**
		 * Returns the value written into the "Gender" field, not a display label. getGender parses
		 * it back, so the two switches must stay in step; with the two current constants the
		 * default branch cannot be reached.
		 */
		@Override
		public String toString()
		{
			String value = "";
			
			switch (this)
			{
				case MALE:
				{
					value = "Male";
					break;
				}
				case FEMALE:
				{
					value = "Female";
					break;
				}
				default:
				{
					throw new IllegalArgumentException();
				}
			}
			
			return value;
		}
		
		/**
		 * Matching is exact and case-sensitive, so "male" throws IllegalArgumentException. A null
		 * value throws NullPointerException from the string switch.
		 */
		public static Gender getGender(String value)
		{
			switch (value)
			{
				case "Male":
				{
					return MALE;
				}
				case "Female":
				{
					return FEMALE;
				}
				default:
				{
					throw new IllegalArgumentException();
				}
			}
		}
		
		public String getName(Locale locale)
		{
			// Compares languages, so Locale.FRENCH and Locale.FRANCE both pick the French label;
			// any other locale, null included, falls through to English.
			if (locale != null && locale.getLanguage().equals(Locale.FRENCH.getLanguage()))
			{
				return mNameFr;
			}
			else
			{
				return mNameEn;
			}
		}
	}
	
	// ==================================================================================
	// [Public interfaces]
	// ==================================================================================
	public interface ModifyProfileMessageListener extends ServerService.ServerServiceMessageListener
	{
		/**
		 * Receives the same message that call() returns, on the thread that runs the task.
		 */
		public void onModifyProfileEvent(ModifyProfileMessage message);
	}
	
	String	TAG								= ModifyProfileTask.class.getSimpleName();
	
	// ==================================================================================
	// [Private Variables]
	// ==================================================================================
	private static final int	MAX_RETRY							= 1;
	/**
	 * Number of states in start(). It must equal the length of CONN_REPORT_TAG, because
	 * publishReport indexes that array with the state number.
	 */
	private static final int	UPDATE_STEPS						= 1;
	private String[]			CONN_REPORT_TAG						= { "ModifyProfile" };
	/**
	 * Indexed by the REPORT_RESMSG_ID_* values below, so the order must match: 0 means no reply, 1
	 * success, 2 exception.
	 */
	private String[]			RES_REPORT_MSG						= { "NULL_SERVER", "MODIFYPROFILE_SUCCEED", "MODIFYPROFILE_ERROR" };
	private final int			REPORT_RESMSG_ID_NULLSERVER			= 0;
	private final int			REPORT_RESMSG_ID_SUCCEED			= 1;
	private final int			REPORT_RESMSG_ID_ERROR				= 2;
	private ModifyProfileMessageListener	mModifyProfileMessageListener;
	private JSONObject			mData								= new JSONObject();
	/**
	 * Shown in each report line; start() sets it to 1 before the first try and to 0 after a step
	 * succeeds, and compares it with MAX_RETRY after a failure.
	 */
	private int					mRetryCtn;
	/**
	 * Created once in the constructor and handed to every message, so calling call() twice on one
	 * task appends both runs' entries to the same report.
	 */
	private Report				mReport;
	private Map<String, File>   mPicture;				   // Map Tag/File
	
	/**
	 * Task to modify the sections of the profile on the server. Only the
	 * non-null sections are sent to the server.
	 * 
	 * @param profileUUID The user profile UUID.
	 * @param email The email.
	 * @param password The password.
	 * @param disabilityName The disability name.
	 * @param displayName The display name.
	 * @param birthday The birthdate.
	 * @param gender The gender.
	 * @param isLocked Indicate if the account is locked or not.
	 * @param picture The profile picture.
	 * @param resultInterface The listener
	 * @throws JSONException
	 */
	
	public ModifyProfileTask(String profileUUID, String email, String password, String disabilityName, String displayName, LocalDate birthday, Gender gender, boolean isLocked, File picture, ModifyProfileMessageListener resultInterface) throws JSONException
	{
		// An optional field is added only when its argument is non-null, so a null argument leaves
		// the key out of the request instead of sending a JSON null.
		if (profileUUID != null)
		{
			mData.put("ProfileUUID", profileUUID);
		}
		if (email != null)
		{
			mData.put("Email", email);
		}
		if (password != null)
		{
			mData.put("Password", password);
		}
		if (disabilityName != null)
		{
			mData.put("DisabilityName", disabilityName);
		}
		if (displayName != null)
		{
			mData.put("DisplayName", displayName);
		}
		if (birthday != null)
		{
			// LocalDate.toString gives the ISO-8601 year-month-day text.
			mData.put("Birthday", birthday.toString());
		}
		if (gender != null)
		{
			mData.put("Gender", gender.toString());
		}
		// IsLocked is in every request because a primitive boolean has no null; it goes out as the
		// string "1" or "0", not as a JSON boolean.
		if (isLocked)
		{
			mData.put("IsLocked", "1");
		}
		else
		{
			mData.put("IsLocked", "0");
		}
		mModifyProfileMessageListener = resultInterface;
		mReport = new Report();
		if (picture != null)
		{
			// Stored under the key "picture" as a mutable HashMap copy of a Map.of entry; the null
			// check is needed because Map.of rejects null values. Without a picture, mPicture
			// stays null and null is passed as the file map.
			mPicture = new HashMap<>(Map.of("picture", picture));
		}
	}
	
	// ==================================================================================
	// [Public override methods]
	// ==================================================================================
	@Override
	public ModifyProfileMessage call()
	{
		return start();
	}
	
	// ==================================================================================
	// [Private methods]
	// ==================================================================================
	private ModifyProfileMessage start()
	{
		//--------------------------------------------------------------------
		// [Initialisation of the state-machine
		//--------------------------------------------------------------------
		String str = null;
		int rxResReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
		boolean isStateSucceed = false;
		// With MAX_RETRY at 1, starting at 1 means a failure in this only step ends the loop
		// without a second attempt.
		mRetryCtn = 1;
		JSONObject jsonRx = null;
		
		//--------------------------------------------------------------------
		// [Initialisation of the result message
		//--------------------------------------------------------------------
		ModifyProfileMessage mspm = new ModifyProfileMessage(TaskMessage.Result.ERROR, null, ModifyProfileMessage.ErrorCode.UNDEFINED, mReport);
		//--------------------------------------------------------------------
		// [State-machine]
		//--------------------------------------------------------------------
		for (int stateCtn = 0; stateCtn < UPDATE_STEPS;)
		{//-- for all state
			//--------------------------------------------------------------------
			// [Send the request to the server]
			//--------------------------------------------------------------------
			try
			{
				isStateSucceed = false;
				switch (stateCtn)
				{
					case 0:
					{
						// A null return is treated as no server reply and reported as NULL_SERVER.
						if ((str = ServerRequest.sendCryptData(ServerRequest.CMD_MODIFY_PROFILE, mData, mPicture, mModifyProfileMessageListener)) != null)
						{
							// getInt and getString throw JSONException when a key is missing or
							// has the wrong type. mspm is replaced only after the whole
							// constructor call completes, so on that path it keeps its initial
							// ERROR/UNDEFINED value.
							jsonRx = new JSONObject(str);
							// Create the modify profile message
							mspm = new ModifyProfileMessage(TaskMessage.getResult(jsonRx.getInt("Result")), jsonRx.getString("Data"), ModifyProfileMessage.getErrorCode(jsonRx.getInt("ErrorCode")), mReport);
							// The step succeeds whenever a reply was parsed, even if its Result
							// field reports an error; callers read the outcome from the message.
							isStateSucceed = true;
							rxResReportMsgId = REPORT_RESMSG_ID_SUCCEED;
						}
						else
						{
							rxResReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
						}
						break;
					}
				}
			}
			//--------------------------------------------------------------------
			// [Request error
			//--------------------------------------------------------------------
			catch (Exception e)
			{
				// Catching every Exception keeps failures inside call(); the listener is still
				// notified with whatever mspm holds.
				rxResReportMsgId = REPORT_RESMSG_ID_ERROR;
			} // try/catch
			
			//--------------------------------------------------------------------
			// [Create report message
			//--------------------------------------------------------------------
			str = buildReportMsg(rxResReportMsgId);
			// Logged before the counters change, so a first-try success reads "Retry : 1,Result
			// :MODIFYPROFILE_SUCCEED".
			publishReport(stateCtn, isStateSucceed, str);
			
			//--------------------------------------------------------------------
			// [Check if the state-machine has to manage a new step
			//--------------------------------------------------------------------
			if (isStateSucceed)
			{
				++stateCtn;
				mRetryCtn = 0;
			}
			else
			{//-- process failed
				// Trace: on the first failure mRetryCtn is 1, 1 >= 1 holds, and the loop breaks
				// after one attempt.
				if (mRetryCtn >= MAX_RETRY)
				{
					break;
				}
				mRetryCtn++;
			}
		} // for all state
		
		//--------------------------------------------------------------------
		// [Send the result]
		//--------------------------------------------------------------------
		if (mModifyProfileMessageListener != null)
		{
			// A null listener is allowed; the result is then only returned.
			mModifyProfileMessageListener.onModifyProfileEvent(mspm);
		}
		
		//--------------------------------------------------------------------
		// [Exit the task]
		//--------------------------------------------------------------------
		return mspm;
	}
	
	/**
	 * This method builds the report message.
	 * 
	 * @param resReportId The result report id.
	 * @return The string of result.
	 */
	private String buildReportMsg(int resReportId)
	{
		// For example, resReportId 0 with mRetryCtn 1 gives "Retry : 1,Result :NULL_SERVER".
		return "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
	}
	
	/**
	 * This method sends the result of the report.
	 * 
	 * @param state The state id.
	 * @param isOK Indicate if the status is OK or not.
	 * @param msg The message to send.
	 */
	private void publishReport(int state, boolean isOK, String msg)
	{
		if (mReport != null)
		{
			if (isOK)
			{
				mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
			}
			else
			{
				mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
			}
		}
	}// publishReport
}
