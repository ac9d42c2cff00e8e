/*
 * Uploads an existing Report, serialized to XML, to the server in one encrypted request, and
 * returns the server's Result and ErrorCode as a SendReportMessage. The report being sent and
 * mReport are separate objects. The constructor serializes the former once into the payload, while
 * mReport is a fresh Report that logs this upload's own attempt. call() runs start(), which makes
 * the attempt, records it through buildReportMsg and publishReport, notifies the optional listener
 * and returns the message.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.SendReportMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class SendReportTask implements Callable<SendReportMessage> {
    /**
     * Source name written into each entry of this task's own report.
     */
    String TAG = SendReportTask.class.getSimpleName();

    // The max number of retry if the connection does not succeed.
    private static final int MAX_RETRY = 1;
    // The number of routine steps (each step match a connection state)
    private static final int UPDATE_STEPS = 1;

    // The connection state messages used by the report
    private String[] CONN_REPORT_TAG = {"SendReport"};
    // The result messages used by the report
    private String[] RES_REPORT_MSG = {"NULL_SERVER", "SEND_REPORT_SUCCEED", "SEND_REPORT_ERROR"};

    // The result definition used to compute the report Msg.
    private final int REPORT_RESMSG_ID_NULLSERVER = 0;
    /**
     * The ids index RES_REPORT_MSG in order: 0 null reply, 1 parsed reply, 2 exception.
     */
    private final int REPORT_RESMSG_ID_SUCCEED =    1;
    private final int REPORT_RESMSG_ID_ERROR =      2;

    /** The data  */
    private JSONObject mData;
    /** The current retry counter */
    private int mRetryCtn;
    /** The report */
    private Report mReport;

    /** The interface used to return the result */
    private SendReportMessageListener mSendReportMessageListener;

    /**
     * The given report is serialized at construction, so entries added to it afterwards are not
     * sent, and a toXml() failure surfaces here as the declared Exception. A null report leaves
     * the "Report" key out.
     */
    public SendReportTask(Report report,
                          SendReportMessageListener resultInterface) throws Exception {
        // Init the data
        mData = new JSONObject();
        if (report != null) {
            mData.put("Report", report.toXml());
        }

        // Keep the result interface
        mSendReportMessageListener = resultInterface;

        // Create the report
        mReport = new Report();
    }

    @Override
    public SendReportMessage call() {
        return start();
    }

    /**
     * Other thread from the executor is handling the connexion.
     * @return the response.
     */
    private SendReportMessage start() {
        // Number of retries
        mRetryCtn = MAX_RETRY;
        boolean isStateSucceed;
        int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
        String result;
        JSONObject jsonRx;
        // Fallback of ERROR with UNDEFINED, kept when the reply is null or cannot be parsed.
        SendReportMessage message = new SendReportMessage(TaskMessage.Result.ERROR,
                SendReportMessage.ErrorCode.UNDEFINED, mReport);

        int state = 0;
        // Only state 0 exists. Because mRetryCtn starts at MAX_RETRY, a failure ends the loop at
        // once and a success sets state to 1, so the request goes out once.
        while(state<UPDATE_STEPS) {
            isStateSucceed = false;

            switch(state) {
                case 0:
                    try {
                        // mData already holds the XML text, so nothing is serialized at send time,
                        // and no file map is sent.
                        result = ServerRequest.sendCryptData(ServerRequest.CMD_SEND_REPORT, mData, null /*picture*/, mSendReportMessageListener);
                        if (result != null) {
                            jsonRx = new JSONObject(result);
                            // Both keys are read before the constructor runs. A missing key throws
                            // JSONException, so message stays the fallback and the attempt is
                            // recorded as SEND_REPORT_ERROR.
                            message = new SendReportMessage(
                                    TaskMessage.getResult(jsonRx.getInt("Result")),
                                    SendReportMessage.getErrorCode(jsonRx.getInt("ErrorCode")),
                                    mReport);
                            // Counts only a parsed reply. The server's acceptance is carried in
                            // Result and ErrorCode.
                            resReportMsgId = REPORT_RESMSG_ID_SUCCEED;
                            isStateSucceed = true;
                        } else {
                            resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
                        }
                    } catch (Exception e) {
                        // Exceptions are absorbed and affect only the report label.
                        resReportMsgId = REPORT_RESMSG_ID_ERROR;
                    }
                    break;
            }

            // Report the new state and result
            publishReport(state, isStateSucceed, buildReportMsg(resReportMsgId));

            // Logged before this update, so a first success reads "Retry : 1,Result
            // :SEND_REPORT_SUCCEED".
            if (isStateSucceed) {
                // Go to the next state
                state++;
                mRetryCtn = 0;
            } else  if (mRetryCtn >= MAX_RETRY) {
                break;
            } else {
                mRetryCtn++;
            }
        }

        // The listener is called on the executing thread, before the message is returned.
        if (mSendReportMessageListener != null) {
            mSendReportMessageListener.onSendReportEvent(message);
        }

        return message;
    }

    /**
     * Uses the current mRetryCtn. resReportId must lie in 0 to 2 or the lookup throws.
     */
    private String buildReportMsg(int resReportId) {
        return "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
    }


    /**
     * Report the current state and result.
     * @param state The state (The index in the array of state).
     * @param isStateSucceed If true, the state succeed.
     * @param msg The Msg to report.
     */
    private void publishReport(int state, boolean isStateSucceed, String msg) {
        // state indexes CONN_REPORT_TAG, which has one entry for the only state, 0.
        if (mReport != null) {
            if (isStateSucceed) {
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
            } else {
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
            }
        }
    }


    /**
     * Interface definition for a callback to be invoked when a SendReport event come from the server.
     */
    public interface SendReportMessageListener extends ServerService.ServerServiceMessageListener {
        /**
         * Called when a SendReport message is received.
         */
        void onSendReportEvent(SendReportMessage sendReportMessage);
    }



}
