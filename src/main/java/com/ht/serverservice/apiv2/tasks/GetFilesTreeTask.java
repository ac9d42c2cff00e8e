/*
 * Sends one server request carrying an optional application name and wraps the reply's Result,
 * Data string and ErrorCode in a GetFilesTreeMessage. start runs this single step inside the same
 * step-and-retry loop the multi-step tasks use, writing one entry per attempt to the task's
 * Report. The listener, when set, receives the final message, which is also what call returns.
 * Without a usable reply it stays an ERROR message with the UNDEFINED code and null data.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.GetFilesTreeMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFilesTreeTask implements Callable<GetFilesTreeMessage> {
    String TAG = GetFilesTreeTask.class.getSimpleName();	// Le nom de cette classe (pour l'afficher dans les rapports)
    /**
     * One tag per step. UPDATE_STEPS must not exceed its length, because publishReport indexes it
     * by step.
     */
    private String[] CONN_REPORT_TAG = {"GetFilesTree"};	// Le tag à mettre dans les rapports pour indiquer ce que fait la tache durant son exécution
    private String[] RES_REPORT_MSG = {"NULL_SERVER", "GETFILESTREE_SUCCEED", "GETFILESTREE_ERROR"};	// Le tag à mettre dans les rapports pour préciser le résultat
    /**
     * start sets mRetryCtn to 1 before the only step, so a failed attempt already meets this limit
     * and the loop ends without a retry.
     */
    private static final int MAX_RETRY = 1;	// Nombre d'essais désiré
    private static final int UPDATE_STEPS = 1;

    private JSONObject mData = new JSONObject();
    private int mRetryCtn;

    private Report mReport;
    private GetFilesTreeMessageListener mGetFilesTreeMessageListener;    // Le listener auquel on doit communiquer les evenements

    public interface GetFilesTreeMessageListener extends ServerService.ServerServiceMessageListener {
        void onGetFilesTreeEvent(GetFilesTreeMessage getFilesTreeMessage);
    }

    /**
     * When applicationName is null, the request is sent with an empty JSON object.
     */
    public GetFilesTreeTask(String applicationName, GetFilesTreeMessageListener resultInterface) throws JSONException {
        if(applicationName != null)
            mData.put("ApplicationName", applicationName);

        mGetFilesTreeMessageListener = resultInterface;
        mReport = new Report();
    }

    @Override
    public GetFilesTreeMessage call() {
        return start();
    }

    /**
     * Ends after one successful attempt or, on failure, right after the first report entry is
     * written.
     */
    private GetFilesTreeMessage start() {
        String result = null;
        JSONObject jsonRx;
        int resReportMsgId = 0; // Définit le rapport par défaut
        int step = 0;
        mRetryCtn = 1;
        // Fallback outcome, kept when the server gives no reply or the reply cannot be parsed.
        GetFilesTreeMessage getFilesTreeMessage = new GetFilesTreeMessage(TaskMessage.Result.ERROR, null, GetFilesTreeMessage.ErrorCode.UNDEFINED, this.mReport);

        while(step < UPDATE_STEPS) {
            boolean isStateSucceed = false;

                switch(step) {
                    case 0: // GetFilesTree
                        try {
                            // A null reply leaves report index 0. Parsing errors, or a missing
                            // "Result", "Data" or "ErrorCode" key, throw into the catch and select
                            // index 2.
                            result = ServerRequest.sendCryptData(ServerRequest.CMD_GET_FILES_TREE, mData, null, mGetFilesTreeMessageListener);
                            if(result != null) {
                                jsonRx = new JSONObject(result);
                                // Success here only means a full reply arrived. The server's own
                                // Result and ErrorCode are passed on unchanged, so an error
                                // reported by the server still counts as a succeeded step.
                                getFilesTreeMessage = new GetFilesTreeMessage(TaskMessage.getResult(jsonRx.getInt("Result")), jsonRx.getString("Data"), GetFilesTreeMessage.getErrorCode(jsonRx.getInt("ErrorCode")), this.mReport);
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

            // Example entry after a null reply: "Retry : 1,Result :NULL_SERVER" with
            // STATUS_FAILED.
            publishReport(step, isStateSucceed, buildReportMsg(resReportMsgId));

            if(isStateSucceed) { // Le pas de la tache a été effectué avec succès
                // step becomes 1, which equals UPDATE_STEPS and ends the loop.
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
        if(mGetFilesTreeMessageListener != null)
            mGetFilesTreeMessageListener.onGetFilesTreeEvent(getFilesTreeMessage);

        return getFilesTreeMessage;
    }

    /**************************************************************
     * FCT de gestion des rapport de déroulement de la tache
     **************************************************************/
    private final int REPORT_RESMSG_ID_NULLSERVER = 0;
    /**
     * These name the RES_REPORT_MSG indexes that start writes as the literals 0, 1 and 2.
     */
    private final int REPORT_RESMSG_ID_SUCCEED = 1;
    private final int REPORT_RESMSG_ID_ERROR = 2;
    private String buildReportMsg(int resReportId) {
        // The report is written before the counter is reset, so the single attempt always shows
        // "Retry : 1".
        return "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
    }

    /**
     * state can only be 0 here, the index of the one tag.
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
