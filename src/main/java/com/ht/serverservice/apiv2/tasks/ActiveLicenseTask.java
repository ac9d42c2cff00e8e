/*
 * Sends one encrypted license-activation request and turns the server's reply into an
 * ActiveLicenseMessage. The request carries whichever credential fields the chosen constructor
 * received. call() runs start(), which calls ServerRequest.sendCryptData, adds an entry to the
 * task's own Report through buildReportMsg and publishReport, hands the message to the listener if
 * one was given, and returns it. The payload, the retry counter and the Report are instance
 * fields, so every call() on the same object shares them.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.ActiveLicenseMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveLicenseTask implements Callable<ActiveLicenseMessage> {

    /**
     * Receives the final message from start(), on the thread running call(), whether or not a
     * reply was parsed.
     */
    public interface ActiveLicenseMessageListener extends ServerService.ServerServiceMessageListener {
        void onActiveLicenseEvent(ActiveLicenseMessage msg);
    }

    String TAG = ActiveLicenseTask.class.getSimpleName();
    private static final int MAX_RETRY = 1;
    private static final int UPDATE_STEPS = 1;
    /**
     * Indexed by the step number in publishReport, so it must hold one tag for each step counted
     * by UPDATE_STEPS.
     */
    private String CONN_REPORT_TAG[] = {"ActiveLicense"};
    /**
     * Indexed by the three REPORT_RESMSG_ID_ values 0 to 2; a new outcome needs an entry at its
     * matching index.
     */
    private String RES_REPORT_MSG[] = {"NULL_SERVER", "ACTIVELICENSE_SUCCEED", "ACTIVELICENSE_ERROR"};
    private final int REPORT_RESMSG_ID_NULLSERVER = 0;
    private final int REPORT_RESMSG_ID_SUCCEED = 1;
    private final int REPORT_RESMSG_ID_ERROR = 2;
    /**
     * Request payload; keys exist only for non-null constructor arguments, so with every argument
     * null it stays an empty object.
     */
    private JSONObject mData = new JSONObject();
    /**
     * Attempt number printed by buildReportMsg; start() sets it to 1 before the first request.
     */
    private int mRetryCtn;

    private ActiveLicenseMessageListener mActiveLicenseMessageListener;
    private Report mReport;

    /**
     * Constructor.
     *
     * @param email                      An email
     * @param password                   A password
     * @param accountId                  An account id
     * @param activeLicenseMsgInterface A ActiveLicenseMessage Listener
     * @throws JSONException A Json Exception
     */
    public ActiveLicenseTask(String email, String password, String accountId, ActiveLicenseMessageListener activeLicenseMsgInterface) throws JSONException {
        // Null arguments are left out of the payload rather than sent as JSON null.
        if (email != null) {
            mData.put("Email", email);
        }
        if (password != null) {
            mData.put("Password", password);
        }
        if (accountId != null) {
            mData.put("AccountId", accountId);
        }
        mActiveLicenseMessageListener = activeLicenseMsgInterface;
        mReport = new Report();
    }

    /**
     * Constructor.
     *
     * @param accessToken                An access token
     * @param accountId                  An account id
     * @param activeLicenseMsgInterface A ActiveLicenseMessage Listener
     * @throws JSONException A Json Exception
     */
    public ActiveLicenseTask(String accessToken, String accountId, ActiveLicenseMessageListener activeLicenseMsgInterface) throws JSONException {
        if (accessToken != null) {
            mData.put("AccessToken", accessToken);
        }
        if (accountId != null) {
            mData.put("AccountId", accountId);
        }
        mActiveLicenseMessageListener = activeLicenseMsgInterface;
        mReport = new Report();
    }

    /**
     * Constructor.
     *
     * @param code                       An activation key
     * @param email                      An email
     * @param lastName                   A last name
     * @param firstName                  A first name
     * @param activeLicenseMsgInterface A ActiveLicenseMessage Listener
     * @throws JSONException A Json Exception
     */
    public ActiveLicenseTask(String code, String firstName, String lastName, String email, ActiveLicenseMessageListener activeLicenseMsgInterface) throws JSONException {
        // Arguments arrive in the order code, firstName, lastName, email, and code is sent under
        // the ActivationKey key.
        if (firstName != null) {
            mData.put("FirstName", firstName);
        }
        if (lastName != null) {
            mData.put("LastName", lastName);
        }
        if (email != null) {
            mData.put("Email", email);
        }
        if (code != null) {
            mData.put("ActivationKey", code);
        }
        mActiveLicenseMessageListener = activeLicenseMsgInterface;
        mReport = new Report();
    }

    @Override
    public ActiveLicenseMessage call() {
        return start();
    }

    private ActiveLicenseMessage start() {
        // Starting at 1 makes the first report read "Retry : 1". Because MAX_RETRY is also 1, a
        // failed first attempt already meets the break condition below, so only one request is
        // ever sent.
        mRetryCtn = 1;
        int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;

        // Default result, kept when the reply is null, the send throws or the JSON is malformed.
        ActiveLicenseMessage msg = new ActiveLicenseMessage(TaskMessage.Result.ERROR, ActiveLicenseMessage.ErrorCode.UNDEFINED, mReport);

        for (int step = 0; step < UPDATE_STEPS; ) {
            boolean isStateSucceed = false;
            switch (step) {
                case 0:
                    try {
                        // 200 is the request code handed to ServerRequest, together with the
                        // listener. A null return is treated as no server reply.
                        String result = ServerRequest.sendCryptData(200, mData, null, mActiveLicenseMessageListener);
                        if (result != null) {
                            JSONObject jsonRx = new JSONObject(result);
                            // Any reply that parses marks the step as succeeded, even when its
                            // Result maps to an error: isStateSucceed only means a reply was read,
                            // while the server's verdict travels in the message. getInt throws
                            // JSONException for a missing or non-numeric key, which lands in the
                            // catch.
                            msg = new ActiveLicenseMessage(TaskMessage.getResult(jsonRx.getInt("Result")), ActiveLicenseMessage.getErrorCode(jsonRx.getInt("ErrorCode")), mReport);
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
            // Logged before the counter changes, so the entry shows the attempt that produced it,
            // e.g. "Retry : 1,Result :ACTIVELICENSE_SUCCEED" for a reply on the first try.
            publishReport(step, isStateSucceed, buildReportMsg(resReportMsgId));

            // With a single step, step becomes 1 here and the loop ends.
            if (isStateSucceed) {
                ++step;
                mRetryCtn = 0;
                continue;
            }
            // Trace on failure: mRetryCtn is 1 and MAX_RETRY is 1, so 1 >= 1 breaks at once.
            if (mRetryCtn >= MAX_RETRY) {
                break;
            }
            ++mRetryCtn;
        }

        if (mActiveLicenseMessageListener != null) {
            mActiveLicenseMessageListener.onActiveLicenseEvent(msg);
        }

        return msg;
    }

    private String buildReportMsg(int resReportId) {
        String reportMsg = "Retry : " + mRetryCtn + "," + "Result :" + RES_REPORT_MSG[resReportId];
        return reportMsg;
    }

    /**
     * Maps isSuccess to STATUS_SUCCEED or STATUS_FAILED. A state past the end of CONN_REPORT_TAG
     * would throw ArrayIndexOutOfBoundsException.
     */
    private void publishReport(int state, boolean isSuccess, String msg) {
        if (mReport != null) {
            if (isSuccess) {
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
            } else {
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
            }
        }
    }
}
