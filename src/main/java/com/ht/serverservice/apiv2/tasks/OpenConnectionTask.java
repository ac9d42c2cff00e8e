/*
 * Asks the server to open a connection for one profile by sending its ProfileUUID in a single
 * encrypted request, and returns the parsed reply as an OpenConnectionMessage. call() runs
 * start(), a one-step state machine that sends the request and reads Result, Data and ErrorCode
 * from the JSON reply. It adds one entry to the task's Report and notifies the listener before
 * returning that same message. If no reply arrives or parsing fails, the initial ERROR/UNDEFINED
 * message is what the listener and caller receive.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.OpenConnectionMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenConnectionTask implements Callable<OpenConnectionMessage>
// ==================================================================================
// [Public interfaces]
// ==================================================================================
{
	public interface OpenConnectionMessageListener extends ServerService.ServerServiceMessageListener
	{
		/**
		 * Receives the same message that call() returns, on the thread that runs the task.
		 */
		public void onOpenConnectionEvent(OpenConnectionMessage message);
	}

	String		TAG							= OpenConnectionTask.class.getSimpleName();

	// ==================================================================================
	// [Private Variables]
	// ==================================================================================
	private static final int	MAX_RETRY							= 1;
	/**
	 * Must equal the length of CONN_REPORT_TAG, since publishReport indexes that array with the
	 * state number.
	 */
	private static final int	UPDATE_STEPS						= 1;
	private String[]			CONN_REPORT_TAG						= { "OpenConnection" };
	/**
	 * Indexed by the REPORT_RESMSG_ID_* values below, so their order must match: 0 means no reply,
	 * 1 success, 2 exception.
	 */
	private String[]			RES_REPORT_MSG						= { "NULL_SERVER", "OPENCONNECTION_SUCCEED", "OPENCONNECTION_ERROR" };
	private final int			REPORT_RESMSG_ID_NULLSERVER			= 0;
	private final int			REPORT_RESMSG_ID_SUCCEED			= 1;
	private final int			REPORT_RESMSG_ID_ERROR				= 2;
	private int					mRetryCtn;
	private OpenConnectionMessageListener mOpenConnectionMessageListener;
	/**
	 * Built once per task and passed into every message, so repeated call() runs on one task add
	 * entries to the same report.
	 */
	private Report				mReport;
	private JSONObject			mData						= new JSONObject();

	
	// ==================================================================================
	// [Constructors]
	// ==================================================================================

	/**
	 * Open the connection for the given profile on the server.
	 * 
	 * @param profileUUID The user profile UUID.
	 * @param resultInterface The listener
	 * @throws JSONException
	 */

	public OpenConnectionTask(String profileUUID, OpenConnectionMessageListener resultInterface) throws JSONException
	{
		// A null profileUUID leaves mData as an empty JSON object, which is still sent.
		if (profileUUID != null)
		{
			mData.put("ProfileUUID", profileUUID);
		}
		mOpenConnectionMessageListener = resultInterface;
		mReport			= new Report();
	}

	@Override
	public OpenConnectionMessage call() 
	{
		return start();
	}
	
	// ==================================================================================
	// [Private methods]
	// ==================================================================================
	private OpenConnectionMessage start()
	{
		//--------------------------------------------------------------------
		// [Initialisation of the state-machine
		//--------------------------------------------------------------------
		String str = null;
		int rxResReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
		boolean isStateSucceed = false;
		// With MAX_RETRY at 1, starting at 1 means a failure ends the loop after a single attempt.
		mRetryCtn = 1;
		JSONObject jsonRx = null;
		
		//--------------------------------------------------------------------
		// [Initialisation of the result message]
		//--------------------------------------------------------------------
		OpenConnectionMessage mspm = new OpenConnectionMessage(TaskMessage.Result.ERROR, null, OpenConnectionMessage.ErrorCode.UNDEFINED, mReport);
		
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
							// No file map is sent with this request; a null return is treated as
							// no server reply.
							if ((str = ServerRequest.sendCryptData(ServerRequest.CMD_OPEN_CONNECTION, mData, null, mOpenConnectionMessageListener)) != null)
							{
								// A missing or mistyped Result, Data or ErrorCode makes getInt or
								// getString throw JSONException. mspm then keeps its initial error
								// value, because it is replaced only after the whole constructor
								// call completes.
								jsonRx = new JSONObject(str);
								// Create the open connection message
								mspm = new OpenConnectionMessage(TaskMessage.getResult(jsonRx.getInt("Result")), jsonRx.getString("Data"), OpenConnectionMessage.getErrorCode(jsonRx.getInt("ErrorCode")), mReport);
								// Success here means the reply was parsed; the server's own
								// outcome is carried in the message's Result and ErrorCode.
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
					// Every exception is caught, so call() never throws; the report records the
					// error and the listener still runs.
					rxResReportMsgId = REPORT_RESMSG_ID_ERROR;
				} // try/catch
				
				//--------------------------------------------------------------------
				// [Create report message
				//--------------------------------------------------------------------
				str = buildReportMsg(rxResReportMsgId);
				// Logged before the counters change, so a first-try success reads "Retry :
				// 1,Result :OPENCONNECTION_SUCCEED".
				publishReport(stateCtn, isStateSucceed, str);
				
				//--------------------------------------------------------------------
				// [Check if the state-machine has to manage a new step]
				//--------------------------------------------------------------------
				if (isStateSucceed)
				{
					++stateCtn;
					mRetryCtn = 0;
				}
				else
				{//-- process failed
					// Trace: mRetryCtn is 1 on the first failure, 1 >= 1 holds, so the loop exits
					// without retrying.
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
			if (mOpenConnectionMessageListener != null)
			{
				// A null listener is allowed; the message is then only returned.
				mOpenConnectionMessageListener.onOpenConnectionEvent(mspm);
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
		// For example, an exception on the first try gives "Retry : 1,Result
		// :OPENCONNECTION_ERROR".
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
		// Adds one entry named by TAG and the step name "OpenConnection", marked succeeded or
		// failed.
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
