/*
 * Sends a single profile UUID to the server in one encrypted request, and returns the server's
 * Result and ErrorCode as an UnlinkProfileMessage. The constructor builds the JSON payload. call()
 * runs start(), which makes the attempt, logs it in the task's own Report through buildReportMsg
 * and publishReport, notifies the optional listener and returns the message. Both the listener
 * call and the return happen on the thread that runs call().
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.UnlinkProfileMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class UnlinkProfileTask implements Callable<UnlinkProfileMessage> {
    /**
     * Source name stamped on this task's report entries.
     */
    String TAG = UnlinkProfileTask.class.getSimpleName();

    // The max number of retry if the connection does not succeed.
    private static final int MAX_RETRY = 1;
    // The number of routine steps (each step match a connection state)
    private static final int UPDATE_STEPS = 1;

    // The connection state messages used by the report
    private String[] CONN_REPORT_TAG = {"UnlinkProfile"};
    // The result messages used by the report
    private String[] RES_REPORT_MSG = {"NULL_SERVER", "UNLINKPROFILE_SUCCEED", "UNLINKPROFILE_ERROR"};

    // The result definition used to compute the report Msg.
    private final int REPORT_RESMSG_ID_NULLSERVER = 0;
    /**
     * The ids index RES_REPORT_MSG and must keep its order: 0 null reply, 1 parsed reply, 2
     * exception.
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
    private UnlinkProfileMessageListener mUnlinkProfileMessageListener;

    /**
     * A null profileUUID leaves the payload as an empty JSON object. A null listener means the
     * result is only returned.
     */
    public UnlinkProfileTask(String profileUUID,
                             UnlinkProfileMessageListener resultInterface) throws JSONException {
        // Init the data
        mData = new JSONObject();
        if (profileUUID != null) {
            mData.put("ProfileUUID", profileUUID);
        }

        // Keep the result interface
        mUnlinkProfileMessageListener = resultInterface;

        // Create the report
        mReport = new Report();
    }

    @Override
    public UnlinkProfileMessage call() {
        return start();
    }

    /**
     * Other thread from the executor is handling the connexion.
     * @return the response.
     */
    private UnlinkProfileMessage start() {
        // Number of retries
        mRetryCtn = MAX_RETRY;
        boolean isStateSucceed;
        int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
        String result;
        JSONObject jsonRx;
        // Fallback of ERROR with UNDEFINED, kept if the reply is null or unparseable.
        UnlinkProfileMessage message = new UnlinkProfileMessage(TaskMessage.Result.ERROR,
                UnlinkProfileMessage.ErrorCode.UNDEFINED, mReport);

        int state = 0;
        // One state, and mRetryCtn starts at the limit, so a failure breaks out at once and a
        // success sets state to 1. The request is sent once.
        while(state<UPDATE_STEPS) {
            isStateSucceed = false;

            switch(state) {
                case 0:
                    try {
                        // Only the JSON payload is sent, with no file map.
                        result = ServerRequest.sendCryptData(ServerRequest.CMD_UNLINK_PROFILE, mData, null /*picture*/, mUnlinkProfileMessageListener);
                        if (result != null) {
                            jsonRx = new JSONObject(result);
                            // A missing Result or ErrorCode throws before the assignment, so the
                            // fallback stays and UNLINKPROFILE_ERROR is logged.
                            message = new UnlinkProfileMessage(
                                    TaskMessage.getResult(jsonRx.getInt("Result")),
                                    UnlinkProfileMessage.getErrorCode(jsonRx.getInt("ErrorCode")),
                                    mReport);
                            // Means only that a reply was parsed. The server's verdict is in
                            // Result and ErrorCode.
                            resReportMsgId = REPORT_RESMSG_ID_SUCCEED;
                            isStateSucceed = true;
                        } else {
                            resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
                        }
                    } catch (Exception e) {
                        // Exceptions are absorbed and show only in the report label.
                        resReportMsgId = REPORT_RESMSG_ID_ERROR;
                    }
                    break;
            }

            // Report the new state and result
            publishReport(state, isStateSucceed, buildReportMsg(resReportMsgId));

            // Logged before this update, so a first success reads "Retry : 1,Result
            // :UNLINKPROFILE_SUCCEED".
            if (isStateSucceed) {
                // Go to the next state
                state++;
                // Would allow a following state one retry. With one step the loop ends next.
                mRetryCtn = 0;
            } else  if (mRetryCtn >= MAX_RETRY) {
                break;
            } else {
                mRetryCtn++;
            }
        }

        // The listener sees the same message instance that is returned.
        if (mUnlinkProfileMessageListener != null) {
            mUnlinkProfileMessageListener.onUnlinkProfileEvent(message);
        }

        return message;
    }

    /**
     * resReportId outside 0 to 2 makes the lookup throw ArrayIndexOutOfBoundsException.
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
        // state must index the one-entry CONN_REPORT_TAG, so only 0 works.
        if (mReport != null) {
            if (isStateSucceed) {
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
            } else {
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
            }
        }
    }


    /**
     * Interface definition for a callback to be invoked when a UnlinkProfile event come from the server.
     */
    public interface UnlinkProfileMessageListener extends ServerService.ServerServiceMessageListener {
        /**
         * Called when a UnlinkProfile message is received.
         */
        void onUnlinkProfileEvent(UnlinkProfileMessage unlinkProfileMessage);
    }



}
