/*
 * Asks the server, with request code 217, to close the connection named by a UUID, and turns the
 * reply into a CloseConnectionMessage holding a result and an error code. call() runs start(),
 * which makes a single encrypted request, adds one entry to the task's Report, notifies the
 * optional listener and returns the message. A missing or unparsable reply yields an
 * ERROR/UNDEFINED message instead of an exception.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.CloseConnectionMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseConnectionTask implements Callable<CloseConnectionMessage> {

    /**
     * Called at the end of start() with the same message that call() returns.
     */
    public interface CloseConnectionMessageListener extends ServerService.ServerServiceMessageListener {
        void onCloseConnectionEvent(CloseConnectionMessage msg);
    }

    String TAG = CloseConnectionTask.class.getSimpleName();
    private static final int MAX_RETRY = 1;
    private static final int UPDATE_STEPS = 1;
    /**
     * One tag per step; start() looks it up with the step index.
     */
    private String CONN_REPORT_TAG[] = {"CloseConnection"};
    private String RES_REPORT_MSG[] = {"NULL_SERVER", "CLOSECONNECTION_SUCCEED", "CLOSECONNECTION_ERROR"};
    private final int REPORT_RESMSG_ID_NULLSERVER = 0;
    private final int REPORT_RESMSG_ID_SUCCEED = 1;
    private final int REPORT_RESMSG_ID_ERROR = 2;
    /**
     * Holds only the UUID key, and is empty when the uuid argument is null.
     */
    private JSONObject mData = new JSONObject();
    private int mRetryCtn;

    private CloseConnectionMessageListener mCloseConnectionMessageListener;
    private Report mReport;

    /**
     * Constructor.
     *
     * @param uuid                   A uuid
     * @param resultInterface A CloseConnectionMessageListener
     * @throws JSONException A Json Exception
     */
    public CloseConnectionTask(String uuid, CloseConnectionMessageListener resultInterface) throws JSONException {
        // A null uuid sends an empty payload rather than a JSON null.
        if (uuid != null) {
            mData.put("UUID", uuid);
        }
        mCloseConnectionMessageListener = resultInterface;
        mReport = new Report();
    }

    @Override
    public CloseConnectionMessage call() {
        return start();
    }

    private CloseConnectionMessage start() {
        // MAX_RETRY is also 1, so the first failure meets the break condition and this loop sends
        // at most one request.
        mRetryCtn = 1;
        int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;

        CloseConnectionMessage msg = new CloseConnectionMessage(TaskMessage.Result.ERROR, CloseConnectionMessage.ErrorCode.UNDEFINED, mReport);

        for (int step = 0; step < UPDATE_STEPS; ) {
            boolean isStateSucceed = false;
            switch (step) {
                case 0:
                    try {
                        String result = ServerRequest.sendCryptData(ServerRequest.CMD_CLOSE_CONNECTION, mData, null, mCloseConnectionMessageListener);
                        // A null return from sendCryptData is reported as NULL_SERVER.
                        if (result != null) {
                            JSONObject jsonRx = new JSONObject(result);
                            msg = new CloseConnectionMessage(TaskMessage.getResult(jsonRx.getInt("Result")), CloseConnectionMessage.getErrorCode(jsonRx.getInt("ErrorCode")), mReport);
                            // Set for any reply that parses, whatever the server's Result code.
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
            // Runs for both outcomes, so every attempt leaves one entry in the Report.
            publishReport(step, isStateSucceed, buildReportMsg(resReportMsgId));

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

        if (mCloseConnectionMessageListener != null) {
            mCloseConnectionMessageListener.onCloseConnectionEvent(msg);
        }

        return msg;
    }

    private String buildReportMsg(int resReportId) {
        // Example: a failed attempt with no reply gives "Retry : 1,Result :NULL_SERVER".
        return "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
    }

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
