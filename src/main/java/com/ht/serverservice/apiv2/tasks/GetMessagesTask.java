/*
 * Sends one server request with an empty JSON body and wraps the reply's Result, Data string and
 * ErrorCode in a GetMessagesMessage. start runs this single step in the shared step-and-retry
 * loop, adding one entry per attempt to the task's Report. The listener, when set, gets the final
 * message, and call returns the same object. Without a usable reply the result remains ERROR with
 * the UNDEFINED code and null data.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.GetMessagesMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class GetMessagesTask implements Callable<GetMessagesMessage> {
    String TAG = GetMessagesTask.class.getSimpleName();	// Le nom de cette classe (pour l'afficher dans les rapports)
    /**
     * One tag per step; publishReport reads it with the step number as index.
     */
    private String[] CONN_REPORT_TAG = {"GetMessages"};	// Le tag à mettre dans les rapports pour indiquer ce que fait la tache durant son exécution
    private String[] RES_REPORT_MSG = {"NULL_SERVER", "GETMESSAGES_SUCCEED", "GETMESSAGES_ERROR"};	// Le tag à mettre dans les rapports pour préciser le résultat
    /**
     * Equal to the starting value of mRetryCtn, so a failed attempt of the only step ends the loop
     * right away.
     */
    private static final int MAX_RETRY = 1;	// Nombre d'essais désiré
    private static final int UPDATE_STEPS = 1;

    /**
     * Never filled, so every request body is an empty JSON object.
     */
    private JSONObject mData = new JSONObject();
    private int mRetryCtn;

    private Report mReport;
    private GetMessagesMessageListener mGetMessagesMessageListener;    // Le listener auquel on doit communiquer les evenements

    public interface GetMessagesMessageListener extends ServerService.ServerServiceMessageListener {
        void onGetMessagesEvent(GetMessagesMessage getMessagesMessage);
    }

    /**
     * No JSON is built here, so unlike the other tasks this constructor declares no JSONException.
     */
    public GetMessagesTask(GetMessagesMessageListener resultInterface) {
        mGetMessagesMessageListener = resultInterface;
        mReport = new Report();
    }

    @Override
    public GetMessagesMessage call() {
        return start();
    }

    /**
     * Runs the one step once, records it, notifies the listener and returns, whatever the outcome.
     */
    private GetMessagesMessage start() {
        String result = null;
        JSONObject jsonRx;
        int resReportMsgId = 0; // Définit le rapport par défaut
        int step = 0;
        mRetryCtn = 1;
        // Placeholder result, returned when the call yields null or parsing fails.
        GetMessagesMessage getMessagesMessage = new GetMessagesMessage(TaskMessage.Result.ERROR, null, GetMessagesMessage.ErrorCode.UNDEFINED, this.mReport);

        while(step < UPDATE_STEPS) {
            boolean isStateSucceed = false;

                switch(step) {
                    case 0: // GetMessages
                        try {
                            // A null reply gives report index 0. Exceptions from this call or from
                            // reading "Result", "Data" or "ErrorCode" give index 2.
                            result = ServerRequest.sendCryptData(ServerRequest.CMD_GET_MESSAGES, mData, null, mGetMessagesMessageListener);
                            if(result != null) {
                                jsonRx = new JSONObject(result);
                                // The server's Result and ErrorCode go into the message unchanged,
                                // so a server-side error still counts as a succeeded step.
                                getMessagesMessage = new GetMessagesMessage(TaskMessage.getResult(jsonRx.getInt("Result")), jsonRx.getString("Data"), GetMessagesMessage.getErrorCode(jsonRx.getInt("ErrorCode")), this.mReport);
                                isStateSucceed = true;
                                resReportMsgId = 1; // Definit le bon rapport et debloque le prochain pas
                            } else {
                                resReportMsgId = 0;
                            }
                        } catch(Exception e) {
                            isStateSucceed = false;
                            resReportMsgId = 2;
                        }
                        break;
                }

            // Example entry on a parse error: "Retry : 1,Result :GETMESSAGES_ERROR" with
            // STATUS_FAILED.
            publishReport(step, isStateSucceed, buildReportMsg(resReportMsgId));

            if(isStateSucceed) { // Le pas de la tache a été effectué avec succès
                // step reaches 1, equal to UPDATE_STEPS, which ends the loop.
                step+=1; // passe au pas suivant
                mRetryCtn = 0;
            } else {
                if(mRetryCtn >= MAX_RETRY) { // On a atteint le nombre max d'essai
                    break;
                }
                mRetryCtn+=1;
            }
        }

        // On renvoie un message à celui qui nous a appelés
        if(mGetMessagesMessageListener != null)
            mGetMessagesMessageListener.onGetMessagesEvent(getMessagesMessage);

        return getMessagesMessage;
    }

    /**************************************************************
     * FCT de gestion des rapport de déroulement de la tache
     **************************************************************/
    private final int REPORT_RESMSG_ID_NULLSERVER = 0;
    /**
     * Named indexes into RES_REPORT_MSG, matching the literals that start uses.
     */
    private final int REPORT_RESMSG_ID_SUCCEED = 1;
    private final int REPORT_RESMSG_ID_ERROR = 2;
    private String buildReportMsg(int resReportId) {
        // Reads mRetryCtn at call time, so the single attempt shows 1.
        return "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
    }

    /**
     * state indexes CONN_REPORT_TAG, whose only valid index is 0.
     */
    private void publishReport(int state, boolean succeed, String msg) {
        if(mReport != null) {
            if(succeed)
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
            else
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
        }
    }
}
