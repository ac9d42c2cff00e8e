/*
 * Sends an email and an optional password to the server in one encrypted request through
 * ServerRequest.sendCryptData, and runs as a Callable. call() hands off to start(), which runs a
 * one-state loop, turns a non-null JSON reply into a SendPasswordRecoveryMailMessage and logs the
 * attempt in the task's own Report through buildReportMsg and publishReport. It then passes the
 * message to the optional listener and returns it. The retry counter mRetryCtn is instance state
 * that start() and buildReportMsg() share, so each report line shows the counter as it stood
 * during that attempt.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.SendPasswordRecoveryMailMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPasswordRecoveryMailTask implements Callable<SendPasswordRecoveryMailMessage> {
    /**
     * Source name for every entry this task adds to mReport, equal to the simple class name.
     */
    String TAG = SendPasswordRecoveryMailTask.class.getSimpleName();

    // The max number of retry if the connection does not succeed.
    private static final int MAX_RETRY = 1;
    // The number of routine steps (each step match a connection state)
    private static final int UPDATE_STEPS = 1;

    // The connection state messages used by the report
    private String[] CONN_REPORT_TAG = {"SendPasswordRecoveryMail"};
    // The result messages used by the report
    private String[] RES_REPORT_MSG = {"NULL_SERVER", "SEND_PASSWORD_RECOVERY_SUCCEED", "SEND_PASSWORD_RECOVERY_ERROR"};

    // The result definition used to compute the report Msg.
    private final int REPORT_RESMSG_ID_NULLSERVER = 0;
    /**
     * Each REPORT_RESMSG_ID value is an index into RES_REPORT_MSG, so the three ids must keep that
     * array's order: 0 null reply, 1 parsed reply, 2 exception.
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
    private SendPasswordRecoveryMailMessageListener mSendPasswordRecoveryMailMessageListener;

    /**
     * Builds the JSON payload once. A null email or password leaves its key out instead of sending
     * a JSON null. A null listener means start() only returns the message, and the fresh Report
     * holds only this task's attempt entries.
     */
    public SendPasswordRecoveryMailTask(String email,
                                        String password,
                                        SendPasswordRecoveryMailMessageListener resultInterface) throws JSONException {
        // Init the data
        mData = new JSONObject();
        if (email != null) {
            mData.put("Email", email);
        }
        if (password != null) {
            mData.put("Password", password);
        }

        // Keep the result interface
        mSendPasswordRecoveryMailMessageListener = resultInterface;

        // Create the report
        mReport = new Report();
    }

    @Override
    public SendPasswordRecoveryMailMessage call() {
        return start();
    }

    /**
     * Other thread from the executor is handling the connexion.
     * @return the response.
     */
    private SendPasswordRecoveryMailMessage start() {
        // Number of retries
        mRetryCtn = MAX_RETRY;
        boolean isStateSucceed;
        int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
        String result;
        JSONObject jsonRx;
        // Fallback result of ERROR with UNDEFINED, still carrying the task's report, returned
        // whenever no reply gets parsed.
        SendPasswordRecoveryMailMessage message = new SendPasswordRecoveryMailMessage(TaskMessage.Result.ERROR,
                SendPasswordRecoveryMailMessage.ErrorCode.UNDEFINED, mReport);

        int state = 0;
        // Only state 0 exists, since UPDATE_STEPS is 1. mRetryCtn starts at MAX_RETRY, so a failed
        // attempt already meets the limit and breaks out, and a success moves state to 1. Either
        // way the request is sent exactly once.
        while(state<UPDATE_STEPS) {
            // Cleared on each pass, so an attempt that neither parses a reply nor throws counts as
            // failed.
            isStateSucceed = false;

            switch(state) {
                case 0:
                    try {
                        result = ServerRequest.sendCryptData(ServerRequest.CMD_SEND_PASSWORD_RECOVERY_MAIL, mData, null /*picture*/, mSendPasswordRecoveryMailMessageListener);
                        if (result != null) {
                            jsonRx = new JSONObject(result);
                            // Both getInt calls run before the constructor. A reply missing Result
                            // or ErrorCode throws JSONException before the assignment, so message
                            // keeps the fallback and the catch records ERROR.
                            message = new SendPasswordRecoveryMailMessage(
                                    TaskMessage.getResult(jsonRx.getInt("Result")),
                                    SendPasswordRecoveryMailMessage.getErrorCode(jsonRx.getInt("ErrorCode")),
                                    mReport);
                            // Success here means only that a reply was parsed. Whether the server
                            // accepted the request travels in the message's Result and ErrorCode.
                            resReportMsgId = REPORT_RESMSG_ID_SUCCEED;
                            isStateSucceed = true;
                        } else {
                            // A null reply is logged as NULL_SERVER and leaves the fallback
                            // message in place.
                            resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
                        }
                    } catch (Exception e) {
                        // Any exception from sending or parsing stops here. It changes only the
                        // report text and never reaches the caller.
                        resReportMsgId = REPORT_RESMSG_ID_ERROR;
                    }
                    break;
            }

            // Report the new state and result
            publishReport(state, isStateSucceed, buildReportMsg(resReportMsgId));

            // The entry above is written before the counter changes, so a first-attempt success
            // reads "Retry : 1,Result :SEND_PASSWORD_RECOVERY_SUCCEED".
            if (isStateSucceed) {
                // Go to the next state
                state++;
                // Resetting to 0 would give a following state one retry before the limit check
                // breaks out.
                mRetryCtn = 0;
            } else  if (mRetryCtn >= MAX_RETRY) {
                break;
            } else {
                mRetryCtn++;
            }
        }

        // The listener is called on the thread that runs call(), before the same message is
        // returned.
        if (mSendPasswordRecoveryMailMessageListener != null) {
            mSendPasswordRecoveryMailMessageListener.onSendPasswordRecoveryMailEvent(message);
        }

        return message;
    }

    /**
     * Text is built from the current mRetryCtn and a result label. resReportId must be 0 to 2 or
     * the array lookup throws ArrayIndexOutOfBoundsException.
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
        // state indexes CONN_REPORT_TAG, whose only entry is index 0, which matches the single
        // step of start().
        if (mReport != null) {
            if (isStateSucceed) {
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
            } else {
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
            }
        }
    }


    /**
     * Interface definition for a callback to be invoked when a SendPasswordRecoveryMail event come from the server.
     */
    public interface SendPasswordRecoveryMailMessageListener extends ServerService.ServerServiceMessageListener {
        /**
         * Called when a SendPasswordRecoveryMail message is received.
         */
        void onSendPasswordRecoveryMailEvent(SendPasswordRecoveryMailMessage sendPasswordRecoveryMailMessage);
    }



}
