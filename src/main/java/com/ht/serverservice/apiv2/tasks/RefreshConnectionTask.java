/*
 * Asks the server to refresh the connection identified by a UUID, sending it in a single encrypted
 * request and turning the reply into a RefreshConnectionMessage. call() runs start(), a one-step
 * state machine that sends the request and reads only Result and ErrorCode from the JSON reply. It
 * logs one entry in the task's Report and notifies the listener before returning that same
 * message. If no reply arrives or parsing fails, the listener and caller get the initial
 * ERROR/UNDEFINED message.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.RefreshConnectionMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshConnectionTask implements Callable<RefreshConnectionMessage>
// ==================================================================================
// [Public interfaces]
// ==================================================================================
{
	public interface RefreshConnectionMessageListener extends ServerService.ServerServiceMessageListener
	{
		/**
		 * Receives the same message that call() returns, on the thread that runs the task.
		 */
		public void onRefreshConnectionEvent(RefreshConnectionMessage message);
	}

	String		TAG							= RefreshConnectionTask.class.getSimpleName();

	// ==================================================================================
	// [Private Variables]
	// ==================================================================================
	private static final int	MAX_RETRY							= 1;
	/**
	 * Must equal the length of CONN_REPORT_TAG, since publishReport indexes that array with the
	 * state number.
	 */
	private static final int	UPDATE_STEPS						= 1;
	private String[]			CONN_REPORT_TAG						= { "RefreshConnection" };
	/**
	 * Indexed by the REPORT_RESMSG_ID_* values below, so the order must match: 0 means no reply, 1
	 * success, 2 exception.
	 */
	private String[]			RES_REPORT_MSG						= { "NULL_SERVER", "REFRESHCONNECTION_SUCCEED", "REFRESHCONNECTION_ERROR" };
	private final int			REPORT_RESMSG_ID_NULLSERVER			= 0;
	private final int			REPORT_RESMSG_ID_SUCCEED			= 1;
	private final int			REPORT_RESMSG_ID_ERROR				= 2;
	private int					mRetryCtn;
	private RefreshConnectionMessageListener mRefreshConnectionMessageListener;
	/**
	 * Built once per task and shared by every message it produces, so repeated call() runs append
	 * to one report.
	 */
	private Report				mReport;
	private JSONObject			mData						= new JSONObject();

	
	// ==================================================================================
	// [Constructors]
	// ==================================================================================

	/**
	 * Refresh the connection identified by the given UUID on the server.
	 * 
	 * @param uuid The connection UUID.
	 * @param resultInterface The listener
	 * @throws JSONException
	 */

	public RefreshConnectionTask(String uuid, RefreshConnectionMessageListener resultInterface) throws JSONException
	{
		if (uuid != null)
		{
			// The key is "UUID", not "ProfileUUID" as in the other tasks; a null uuid sends an
			// empty JSON object.
			mData.put("UUID", uuid);
		}
		mRefreshConnectionMessageListener = resultInterface;
		mReport			= new Report();
	}

	@Override
	public RefreshConnectionMessage call() 
	{
		return start();
	}
	
	// ==================================================================================
	// [Private methods]
	// ==================================================================================
	private RefreshConnectionMessage start()
	{
		//--------------------------------------------------------------------
		// [Initialisation of the state-machine
		//--------------------------------------------------------------------
		String str = null;
		int rxResReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
		boolean isStateSucceed = false;
		// With MAX_RETRY at 1, starting at 1 makes a failure end the loop after one attempt.
		mRetryCtn = 1;
		JSONObject jsonRx = null;
		
		//--------------------------------------------------------------------
		// [Initialisation of the result message]
		//--------------------------------------------------------------------
		RefreshConnectionMessage mspm = new RefreshConnectionMessage(TaskMessage.Result.ERROR, RefreshConnectionMessage.ErrorCode.UNDEFINED, mReport);
		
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
							// No file map is sent; a null return is treated as no server reply and
							// reported as NULL_SERVER.
							if ((str = ServerRequest.sendCryptData(ServerRequest.CMD_REFRESH_CONNECTION, mData, null, mRefreshConnectionMessageListener)) != null)
							{
								// Only Result and ErrorCode are read, so any Data field in the
								// reply is ignored. If either key is missing or mistyped, getInt
								// throws JSONException and mspm keeps its initial error value.
								jsonRx = new JSONObject(str);
								// Create the refresh connection message
								mspm = new RefreshConnectionMessage(TaskMessage.getResult(jsonRx.getInt("Result")), RefreshConnectionMessage.getErrorCode(jsonRx.getInt("ErrorCode")), mReport);
								// The step succeeds whenever the reply was parsed, even when
								// Result reports an error.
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
					// Every exception is caught, so call() never throws; the error is reported and
					// the listener still runs.
					rxResReportMsgId = REPORT_RESMSG_ID_ERROR;
				} // try/catch
				
				//--------------------------------------------------------------------
				// [Create report message
				//--------------------------------------------------------------------
				str = buildReportMsg(rxResReportMsgId);
				// Logged before the counters change, so a first-try success reads "Retry :
				// 1,Result :REFRESHCONNECTION_SUCCEED".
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
					// Trace: mRetryCtn is 1 on the first failure and 1 >= 1, so the loop exits
					// without a retry.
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
			if (mRefreshConnectionMessageListener != null)
			{
				// A null listener is allowed; the message is then only returned.
				mRefreshConnectionMessageListener.onRefreshConnectionEvent(mspm);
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
		// For example, a null server reply on the first try gives "Retry : 1,Result :NULL_SERVER".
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
		// Adds one entry named by TAG and the step name "RefreshConnection", marked succeeded or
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
