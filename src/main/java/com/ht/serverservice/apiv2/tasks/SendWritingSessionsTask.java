/*
 * Sends a profile UUID and that profile's writing sessions, serialized to XML, to the server in
 * one encrypted request, and returns the server's Result and ErrorCode as a
 * SendWritingSessionsMessage. The constructor does the serialization up front, so the request
 * sends a snapshot taken at construction. call() runs start(), which makes the attempt, logs it to
 * the task's own Report through buildReportMsg and publishReport, notifies the optional listener
 * and returns the message. mRetryCtn is shared between start() and buildReportMsg(), which is why
 * report lines show the counter's value at each attempt.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.param.Apiv2Exception;
import com.ht.serverservice.apiv2.param.writingsessions.WritingSessions;
import com.ht.serverservice.apiv2.tasks.messages.SendWritingSessionsMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class SendWritingSessionsTask implements Callable<SendWritingSessionsMessage> {
    /**
     * Source name for the entries this task writes to mReport.
     */
    String TAG = SendWritingSessionsTask.class.getSimpleName();

    // The max number of retry if the connection does not succeed.
    private static final int MAX_RETRY = 1;
    // The number of routine steps (each step match a connection state)
    private static final int UPDATE_STEPS = 1;

    // The connection state messages used by the report
    private String[] CONN_REPORT_TAG = {"SendWritingSessions"};
    // The result messages used by the report
    private String[] RES_REPORT_MSG = {"NULL_SERVER", "SEND_WRITINGSESSIONS_SUCCEED", "SEND_WRITINGSESSIONS_ERROR"};

    // The result definition used to compute the report Msg.
    private final int REPORT_RESMSG_ID_NULLSERVER = 0;
    /**
     * Indexes into RES_REPORT_MSG, in its order: 0 null reply, 1 parsed reply, 2 exception.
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
    private SendWritingSessionsMessageListener mSendWritingSessionsMessageListener;

    /**
     * Both inputs are optional, and a null UUID or null sessions object omits its key.
     * writingSessions.toXml() runs here, so a serialization failure stops construction before any
     * request, and later changes to the sessions object are not sent. Apiv2Exception in the throws
     * clause can only come from that call.
     */
    public SendWritingSessionsTask(String profileUUID,
                                   WritingSessions writingSessions,
                                   SendWritingSessionsMessageListener resultInterface) throws JSONException, Apiv2Exception {
        // Init the data
        mData = new JSONObject();
        if (profileUUID != null) {
            mData.put("ProfileUUID", profileUUID);
        }
        if (writingSessions != null) {
            mData.put("WritingSessions", writingSessions.toXml());
        }

        // Keep the result interface
        mSendWritingSessionsMessageListener = resultInterface;

        // Create the report
        mReport = new Report();
    }

    @Override
    public SendWritingSessionsMessage call() {
        return start();
    }

    /**
     * Other thread from the executor is handling the connexion.
     * @return the response.
     */
    private SendWritingSessionsMessage start() {
        // Number of retries
        mRetryCtn = MAX_RETRY;
        boolean isStateSucceed;
        int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
        String result;
        JSONObject jsonRx;
        // Fallback of ERROR with UNDEFINED, returned when no reply is parsed.
        SendWritingSessionsMessage message = new SendWritingSessionsMessage(TaskMessage.Result.ERROR,
                SendWritingSessionsMessage.ErrorCode.UNDEFINED, mReport);

        int state = 0;
        // A single state with mRetryCtn starting at MAX_RETRY. A failure breaks out immediately
        // and a success moves state to 1, so there is exactly one attempt.
        while(state<UPDATE_STEPS) {
            isStateSucceed = false;

            switch(state) {
                case 0:
                    try {
                        // No file map is passed, only the JSON payload holding the UUID and the
                        // XML.
                        result = ServerRequest.sendCryptData(ServerRequest.CMD_SEND_WRITING_SESSIONS, mData, null /*picture*/, mSendWritingSessionsMessageListener);
                        if (result != null) {
                            jsonRx = new JSONObject(result);
                            // Result and ErrorCode are both read before construction. If either is
                            // missing, JSONException leaves the fallback in place and the attempt
                            // is logged as SEND_WRITINGSESSIONS_ERROR.
                            message = new SendWritingSessionsMessage(
                                    TaskMessage.getResult(jsonRx.getInt("Result")),
                                    SendWritingSessionsMessage.getErrorCode(jsonRx.getInt("ErrorCode")),
                                    mReport);
                            // Marks a parsed reply, not server acceptance, which is in the message
                            // fields.
                            resReportMsgId = REPORT_RESMSG_ID_SUCCEED;
                            isStateSucceed = true;
                        } else {
                            resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
                        }
                    } catch (Exception e) {
                        // Send or parse exceptions never leave start(). They only select the ERROR
                        // label.
                        resReportMsgId = REPORT_RESMSG_ID_ERROR;
                    }
                    break;
            }

            // Report the new state and result
            publishReport(state, isStateSucceed, buildReportMsg(resReportMsgId));

            // The entry above precedes this update, so a first success logs "Retry : 1,Result
            // :SEND_WRITINGSESSIONS_SUCCEED".
            if (isStateSucceed) {
                // Go to the next state
                state++;
                // Would give a following state one retry. Here the loop ends after this.
                mRetryCtn = 0;
            } else  if (mRetryCtn >= MAX_RETRY) {
                break;
            } else {
                mRetryCtn++;
            }
        }

        // Runs on the thread executing call(), before the same message is returned.
        if (mSendWritingSessionsMessageListener != null) {
            mSendWritingSessionsMessageListener.onSendWritingSessionsEvent(message);
        }

        return message;
    }

    /**
     * resReportId must be 0, 1 or 2. The text uses mRetryCtn as it stands when called.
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
        // state indexes the one-entry CONN_REPORT_TAG, so only 0 is valid.
        if (mReport != null) {
            if (isStateSucceed) {
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
            } else {
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
            }
        }
    }


    /**
     * Interface definition for a callback to be invoked when a SendWritingSessions event come from the server.
     */
    public interface SendWritingSessionsMessageListener extends ServerService.ServerServiceMessageListener {
        /**
         * Called when a SendWritingSessions message is received.
         */
        void onSendWritingSessionsEvent(SendWritingSessionsMessage sendWritingSessionsMessage);
    }



}
