/*
 * Sends one request for profiles and wraps the reply's result, "Data" string and error code in a
 * GetProfilesMessage. start() runs a single-step loop and adds one mReport entry per attempt. It
 * then hands the final message to the listener, if set, and to the caller.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.GetProfilesMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class GetProfilesTask implements Callable<GetProfilesMessage> {

	String TAG = GetProfilesTask.class.getSimpleName();

	private static final int MAX_RETRY = 1;
	private static final int UPDATE_STEPS = 1;

	private String[] CONN_REPORT_TAG = {"GetProfiles"};
	private String[] RES_REPORT_MSG = {"NULL_SERVER","GETPROFILES_SUCCEED","GETPROFILES_ERROR"};

	private final int REPORT_RESMSG_ID_NULLSERVER = 0;
	private final int REPORT_RESMSG_ID_SUCCEED = 1;
	private final int REPORT_RESMSG_ID_ERROR = 2;

	private int mRetryCtn;
	/**
	 * Nothing in this class fills it, so every request carries an empty JSON object.
	 */
	private JSONObject mData = new JSONObject();
	private GetProfilesMessageListener mGetProfilesMessageListener;
	private Report mReport;

	public interface GetProfilesMessageListener extends ServerService.ServerServiceMessageListener {
		public void onGetProfilesEvent(GetProfilesMessage getProfilesMessage);
	}

	public GetProfilesTask(GetProfilesMessageListener resultInterface) {
		mGetProfilesMessageListener = resultInterface;
		mReport = new Report();
	}

	@Override
	public GetProfilesMessage call() {
		return start();
	}

	private GetProfilesMessage start() {

		// With the counter starting at MAX_RETRY, a failed attempt gives 1 >= 1 and ends the loop,
		// so the request is never retried.
		mRetryCtn = MAX_RETRY;
		int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
		boolean isStateSucceed=false;
		JSONObject jsonRx;
		String strRx;
		// Kept, with null data, when there is no reply or the reply cannot be parsed.
		GetProfilesMessage message = new GetProfilesMessage(TaskMessage.Result.ERROR, null, GetProfilesMessage.ErrorCode.UNDEFINED, mReport);

		/*
		 * STATE REQUEST
		 */
		int step=0;
		while (step<UPDATE_STEPS) {
			isStateSucceed = false;
			switch(step) {
			case 0:
				try {
					strRx = ServerRequest.sendCryptData(ServerRequest.CMD_GET_PROFILES, mData, null, mGetProfilesMessageListener);
					if (strRx!=null) {
						jsonRx = new JSONObject(strRx);

						// A reply missing "Result", "Data" or "ErrorCode" throws before this
						// assignment, so the default message survives.
						message = new GetProfilesMessage(
								TaskMessage.getResult(jsonRx.getInt("Result")),
								jsonRx.getString("Data"),
								GetProfilesMessage.getErrorCode(jsonRx.getInt("ErrorCode")),
								mReport);
					} else {
						// This break leaves only the switch, so the failed attempt is still
						// reported.
						resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
						break;
					}
					isStateSucceed = true;
					resReportMsgId = REPORT_RESMSG_ID_SUCCEED;
				} catch (Exception e) {
					resReportMsgId = REPORT_RESMSG_ID_ERROR;
				}
				break;
			}

			/*
			 * Publish Result
			 * Check if next step
			 * or exit if there is an error
			 * or retry
			 */
			publishReport(step,isStateSucceed,buildReportMsg(resReportMsgId));
			// After the one step succeeds, step becomes 1 and the while condition ends the loop.
			if(isStateSucceed) {
				step++;
				mRetryCtn = 0;
				continue;
			} else if(mRetryCtn>=MAX_RETRY) {
				break;
			}
			mRetryCtn++;
		}

		if(mGetProfilesMessageListener!=null)
			mGetProfilesMessageListener.onGetProfilesEvent(message);

		return message;
	}

	private String buildReportMsg(int resReportId) {
		// For example, a null reply gives "Retry : 1,Result :NULL_SERVER".
		return "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
	}

	private void publishReport(int state,boolean succeed,String msg) {
		// state indexes CONN_REPORT_TAG, which has a single entry, so only step 0 is valid.
		if(mReport == null)
			return;

		if(succeed) {
			mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
		} else {
			mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
		}
	}

}
