/*
 * Sends the given email and password in one request and wraps the reply's result, "Data" string
 * and error code in a GetReadyToActivateAccountsMessage. start() makes one attempt inside a step
 * loop and adds one mReport entry for it. It then passes the final message to the listener, when
 * present, and returns it.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.GetReadyToActivateAccountsMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class GetReadyToActivateAccountsTask implements Callable<GetReadyToActivateAccountsMessage> {

	String TAG = GetReadyToActivateAccountsTask.class.getSimpleName();

	private static final int MAX_RETRY = 1;
	private static final int UPDATE_STEPS = 1;

	private String[] CONN_REPORT_TAG = {"GetAccounts"};
	private String[] RES_REPORT_MSG = {"NULL_SERVER","GETREADYTOACTIVATEACCOUNTS_SUCCEED","GETREADYTOACTIVATEACCOUNTS_ERROR"};

	private final int REPORT_RESMSG_ID_NULLSERVER = 0;
	private final int REPORT_RESMSG_ID_SUCCEED = 1;
	private final int REPORT_RESMSG_ID_ERROR = 2;

	private int mRetryCtn;
	private JSONObject mData = new JSONObject();
	private GetReadyToActivateAccountsMessageListener mGetReadyToActivateAccountsMessageListener;
	private Report mReport;

	public interface GetReadyToActivateAccountsMessageListener extends ServerService.ServerServiceMessageListener {
		public void onGetReadyToActivateAccountsEvent(GetReadyToActivateAccountsMessage getAccountsMessage);
	}

	/**
	 * A null email or password is left out of mData instead of being sent as a JSON null, so the
	 * request can carry fewer fields.
	 */
	public GetReadyToActivateAccountsTask(String email, String password, GetReadyToActivateAccountsMessageListener resultInterface) throws JSONException {

		if(email != null)
			mData.put("Email", email);
		if(password != null)
			mData.put("Password", password);

		mGetReadyToActivateAccountsMessageListener = resultInterface;
		mReport = new Report();
	}

	@Override
	public GetReadyToActivateAccountsMessage call() {
		return start();
	}

	private GetReadyToActivateAccountsMessage start() {

		// Starting at MAX_RETRY makes the first failure satisfy 1 >= 1, so the loop ends with no
		// second attempt.
		mRetryCtn = MAX_RETRY;
		int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
		boolean isStateSucceed=false;
		JSONObject jsonRx;
		String strRx;
		// Returned unchanged, ERROR with null data and UNDEFINED, when no usable reply arrives.
		GetReadyToActivateAccountsMessage message = new GetReadyToActivateAccountsMessage(TaskMessage.Result.ERROR, null,  GetReadyToActivateAccountsMessage.ErrorCode.UNDEFINED, mReport);

		/*
		 * STATE REQUEST
		 */
		int step=0;
		while (step<UPDATE_STEPS) {
			isStateSucceed = false;
			switch(step) {
			case 0:
				try {
					strRx = ServerRequest.sendCryptData(ServerRequest.CMD_GET_READY_TO_ACTIVATE_ACCOUNTS, mData, null, mGetReadyToActivateAccountsMessageListener);
					// A null reply is logged as NULL_SERVER; the break leaves only the switch, so
					// the report is still published.
					if (strRx!=null) {
						jsonRx = new JSONObject(strRx);

						// Result and error code are mapped through TaskMessage.getResult and
						// getErrorCode, and a missing key throws before the default message is
						// replaced.
						message = new GetReadyToActivateAccountsMessage(
								TaskMessage.getResult(jsonRx.getInt("Result")),
								jsonRx.getString("Data"),
								GetReadyToActivateAccountsMessage.getErrorCode(jsonRx.getInt("ErrorCode")),
								mReport);
					} else {
						resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
						break;
					}
					isStateSucceed = true;
					resReportMsgId = REPORT_RESMSG_ID_SUCCEED;
				} catch (Exception e) {
					// Any exception, such as unparsable JSON, is reported as
					// GETREADYTOACTIVATEACCOUNTS_ERROR and not retried.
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
			// A successful step moves step to 1, which equals UPDATE_STEPS and ends the loop.
			if(isStateSucceed) {
				step++;
				mRetryCtn = 0;
				continue;
			} else if(mRetryCtn>=MAX_RETRY) {
				break;
			}
			mRetryCtn++;
		}

		if(mGetReadyToActivateAccountsMessageListener!=null){
			mGetReadyToActivateAccountsMessageListener.onGetReadyToActivateAccountsEvent(message);
		}

		return message;
	}

	private String buildReportMsg(int resReportId) {
		// For example, a successful first attempt gives "Retry : 1,Result
		// :GETREADYTOACTIVATEACCOUNTS_SUCCEED".
		return "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
	}

	private void publishReport(int state,boolean succeed,String msg) {
		// mReport is set in the constructor, so this check matters only if that assignment
		// changes.
		if(mReport == null)
			return;

		if(succeed) {
			mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
		} else {
			mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
		}
	}

}
