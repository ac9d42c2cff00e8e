/*
 * Sends a display name and pin in one request and turns the reply's result and error code into a
 * LinkProfileMessage that carries no data. start() makes a single attempt inside a step loop and
 * adds one mReport entry for it. It then passes the final message to the listener, if present, and
 * returns it.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.LinkProfileMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkProfileTask implements Callable<LinkProfileMessage> {

	String TAG = LinkProfileTask.class.getSimpleName();

	private static final int MAX_RETRY = 1;
	private static final int UPDATE_STEPS = 1;

	private String[] CONN_REPORT_TAG = {"LinkProfile"};
	private String[] RES_REPORT_MSG = {"NULL_SERVER","LINKPROFILE_SUCCEED","LINKPROFILE_ERROR"};

	private final int REPORT_RESMSG_ID_NULLSERVER = 0;
	private final int REPORT_RESMSG_ID_SUCCEED = 1;
	private final int REPORT_RESMSG_ID_ERROR = 2;

	private int mRetryCtn;
	private JSONObject mData = new JSONObject();
	private LinkProfileMessageListener mLinkProfileMessageListener;
	private Report mReport;

	public interface LinkProfileMessageListener extends ServerService.ServerServiceMessageListener {
		public void onLinkProfileEvent(LinkProfileMessage linkProfileMessage);
	}

	/**
	 * Null arguments are left out of mData, so the request may carry only one or neither of
	 * "DisplayName" and "Pin".
	 */
	public LinkProfileTask(String displayName, String pin, LinkProfileMessageListener resultInterface) throws JSONException {

		if(displayName != null)
			mData.put("DisplayName", displayName);
		if(pin != null)
			mData.put("Pin", pin);

		mLinkProfileMessageListener = resultInterface;
		mReport = new Report();
	}

	@Override
	public LinkProfileMessage call() {
		return start();
	}

	private LinkProfileMessage start() {

		// With the counter already at MAX_RETRY, a failed attempt gives 1 >= 1 and exits, so there
		// is no retry.
		mRetryCtn = MAX_RETRY;
		int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
		boolean isStateSucceed=false;
		JSONObject jsonRx;
		String strRx;
		// Default outcome, ERROR with UNDEFINED, kept when the reply is null or unparsable.
		LinkProfileMessage message = new LinkProfileMessage(TaskMessage.Result.ERROR, LinkProfileMessage.ErrorCode.UNDEFINED, mReport);

		/*
		 * STATE REQUEST
		 */
		int step=0;
		while (step<UPDATE_STEPS) {
			isStateSucceed = false;
			switch(step) {
			case 0:
				try {
					strRx = ServerRequest.sendCryptData(ServerRequest.CMD_LINK_PROFILE, mData, null, mLinkProfileMessageListener);
					// The break for a null reply leaves only the switch, so the attempt is still
					// reported as NULL_SERVER.
					if (strRx!=null) {
						jsonRx = new JSONObject(strRx);

						// A reply missing "Result" or "ErrorCode" throws here, leaving the default
						// message in place.
						message = new LinkProfileMessage(
								TaskMessage.getResult(jsonRx.getInt("Result")), 
								LinkProfileMessage.getErrorCode(jsonRx.getInt("ErrorCode")),
								mReport);
					} else {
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
			// Success moves step to 1, equal to UPDATE_STEPS, which ends the loop.
			if(isStateSucceed) {
				step++;
				mRetryCtn = 0;
				continue;
			} else if(mRetryCtn>=MAX_RETRY) {
				break;
			}
			mRetryCtn++;
		}

		if(mLinkProfileMessageListener!=null)
			mLinkProfileMessageListener.onLinkProfileEvent(message);

		return message;
	}

	private String buildReportMsg(int resReportId) {
		// For example, a parse failure gives "Retry : 1,Result :LINKPROFILE_ERROR".
		return "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
	}

	private void publishReport(int state,boolean succeed,String msg) {
		// The entry's status comes from succeed, and state indexes the single-entry
		// CONN_REPORT_TAG.
		if(mReport == null)
			return;

		if(succeed) {
			mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
		} else {
			mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
		}
	}

}
