/*
 * Requests a buy link from the server with request code 201 and an empty payload, and returns the
 * reply's Result, ErrorCode and Data string as a GetBuyLinkMessage. call() runs start(), which
 * makes one encrypted request, records it in the task's Report, passes the message to the listener
 * if there is one and returns it.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.GetBuyLinkMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class GetBuyLinkTask implements Callable<GetBuyLinkMessage> {

    public interface GetBuyLinkMessageListener extends ServerService.ServerServiceMessageListener {
        void onGetBuyLinkEvent(GetBuyLinkMessage msg);
    }

    String TAG = GetBuyLinkTask.class.getSimpleName();
    private static final int MAX_RETRY = 1;
    private static final int UPDATE_STEPS = 1;
    private String CONN_REPORT_TAG[] = {"GetBuyLink"};
    private String RES_REPORT_MSG[] = {"NULL_SERVER", "GETBUYLINK_SUCCEED", "GETBUYLINK_ERROR"};
    private final int REPORT_RESMSG_ID_NULLSERVER = 0;
    private final int REPORT_RESMSG_ID_SUCCEED = 1;
    private final int REPORT_RESMSG_ID_ERROR = 2;
    /**
     * Nothing is ever put here, so the request always carries an empty JSON object.
     */
    private JSONObject mData = new JSONObject();
    private int mRetryCtn;

    private GetBuyLinkMessageListener mGetBuyLinkMessageListener;
    private Report mReport;

    /**
     * Constructor.
     *
     * @param resultInterface A GetBuyLinkMessageListener
     */
    public GetBuyLinkTask(GetBuyLinkMessageListener resultInterface) {
        // A null listener is allowed: start() checks for it before notifying, though it is still
        // passed to sendCryptData.
        mGetBuyLinkMessageListener = resultInterface;
        mReport = new Report();
    }

    @Override
    public GetBuyLinkMessage call() {
        return start();
    }

    private GetBuyLinkMessage start() {
        mRetryCtn = 1;
        int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;

        // Result ERROR, null Data and code UNDEFINED is what callers get when the request returns
        // null or throws.
        GetBuyLinkMessage msg = new GetBuyLinkMessage(TaskMessage.Result.ERROR, null, GetBuyLinkMessage.ErrorCode.UNDEFINED, mReport);

        for (int step = 0; step < UPDATE_STEPS; ) {
            boolean isStateSucceed = false;
            switch (step) {
                case 0:
                    try {
                        String result = ServerRequest.sendCryptData(ServerRequest.CMD_GET_BUYLINK, mData, null, mGetBuyLinkMessageListener);
                        if (result != null) {
                            JSONObject jsonRx = new JSONObject(result);
                            // Data is read as a string; a missing key throws JSONException and the
                            // default message is kept.
                            msg = new GetBuyLinkMessage(TaskMessage.getResult(jsonRx.getInt("Result")), jsonRx.getString("Data"), GetBuyLinkMessage.getErrorCode(jsonRx.getInt("ErrorCode")), mReport);
                            isStateSucceed = true;
                            resReportMsgId = REPORT_RESMSG_ID_SUCCEED;
                        } else {
                            resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
                        }
                    } catch (Exception e) {
                        resReportMsgId = REPORT_RESMSG_ID_ERROR;
                    }
                    break;
            }
            publishReport(step, isStateSucceed, buildReportMsg(resReportMsgId));

            // A parsed reply ends the single step. Any other outcome breaks at the retry check,
            // since mRetryCtn starts equal to MAX_RETRY.
            if (isStateSucceed) {
                ++step;
                mRetryCtn = 0;
                continue;
            }
            if (mRetryCtn >= MAX_RETRY) {
                break;
            }
            ++mRetryCtn;
        }

        if (mGetBuyLinkMessageListener != null) {
            mGetBuyLinkMessageListener.onGetBuyLinkEvent(msg);
        }

        return msg;
    }

    private String buildReportMsg(int resReportId) {
        // A reply parsed on the first try gives "Retry : 1,Result :GETBUYLINK_SUCCEED".
        return "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
    }

    private void publishReport(int state, boolean isSuccess, String msg) {
        // mReport is set only in the constructor, so this check passes in the code shown; entries
        // go under the GetBuyLink tag with status SUCCEED or FAILED.
        if (mReport != null) {
            if (isSuccess) {
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
            } else {
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
            }
        }
    }
}
