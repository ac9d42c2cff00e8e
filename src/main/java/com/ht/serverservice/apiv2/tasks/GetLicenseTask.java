/*
 * Sends one server request whose body always holds LicenseVersion "1.1", and wraps the reply's
 * Result, Data string and ErrorCode in a GetLicenseMessage. start runs this single step in the
 * shared step-and-retry loop, writing one entry per attempt to the task's Report. The listener,
 * when set, gets the final message before call returns the same object. If no usable reply
 * arrives, the message stays ERROR with the UNDEFINED code and null data.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.GetLicenseMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLicenseTask implements Callable<GetLicenseMessage> {
    String TAG = GetLicenseTask.class.getSimpleName();	// Le nom de cette classe (pour l'afficher dans les rapports)
    /**
     * Holds one tag per step, read by publishReport with the step number as index.
     */
    private String[] CONN_REPORT_TAG = {"GetLicense"};	// Le tag à mettre dans les rapports pour indiquer ce que fait la tache durant son exécution
    private String[] RES_REPORT_MSG = {"NULL_SERVER", "GETLICENSE_SUCCEED", "GETLICENSE_ERROR"};	// Le tag à mettre dans les rapports pour préciser le résultat
    /**
     * mRetryCtn already equals this limit when the only step first runs, so a failure ends the
     * task without a second attempt.
     */
    private static final int MAX_RETRY = 1;	// Nombre d'essais désiré
    private static final int UPDATE_STEPS = 1;

    private JSONObject mData = new JSONObject();
    private int mRetryCtn;

    private Report mReport;
    private GetLicenseMessageListener mGetLicenseMessageListener;    // Le listener auquel on doit communiquer les evenements

    public interface GetLicenseMessageListener extends ServerService.ServerServiceMessageListener {
        void onGetLicenseEvent(GetLicenseMessage getLicenseMessage);
    }

    /**
     * Puts the fixed "LicenseVersion" value "1.1" into every request. JSONObject.put can declare
     * JSONException, which is why the constructor has a throws clause.
     */
    public GetLicenseTask(GetLicenseMessageListener resultInterface) throws JSONException {
        mData.put("LicenseVersion", "1.1");

        mGetLicenseMessageListener = resultInterface;
        mReport = new Report();
    }

    @Override
    public GetLicenseMessage call() {
        return start();
    }

    /**
     * Runs the one step once, reports it, and ends on either outcome.
     */
    private GetLicenseMessage start() {
        String result = null;
        JSONObject jsonRx;
        int resReportMsgId = 0; // Définit le rapport par défaut
        int step = 0;
        mRetryCtn = 1;
        // Stays the result when the server returns nothing or the reply cannot be parsed.
        GetLicenseMessage getLicenseMessage = new GetLicenseMessage(TaskMessage.Result.ERROR, null, GetLicenseMessage.ErrorCode.UNDEFINED, this.mReport);

        while(step < UPDATE_STEPS) {
            boolean isStateSucceed = false;

                switch(step) {
                    case 0: // GetLicense
                        try {
                            // A null reply sets report index 0. A thrown exception, from the call
                            // itself or from reading "Result", "Data" or "ErrorCode", sets index
                            // 2.
                            result = ServerRequest.sendCryptData(203, mData, null, mGetLicenseMessageListener);
                            if(result != null) {
                                jsonRx = new JSONObject(result);
                                // Passes the server's Result and ErrorCode through as they are, so
                                // a reply that reports an error still marks this step as
                                // succeeded.
                                getLicenseMessage = new GetLicenseMessage(TaskMessage.getResult(jsonRx.getInt("Result")), jsonRx.getString("Data"), GetLicenseMessage.getErrorCode(jsonRx.getInt("ErrorCode")), this.mReport);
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

            // One entry per attempt, such as "Retry : 1,Result :GETLICENSE_SUCCEED" with
            // STATUS_SUCCEED.
            publishReport(step, isStateSucceed, buildReportMsg(resReportMsgId));

            if(isStateSucceed) { // Le pas de la tache a été effectué avec succès
                // Reaching 1 equals UPDATE_STEPS, so the loop stops.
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
        if(mGetLicenseMessageListener != null)
            mGetLicenseMessageListener.onGetLicenseEvent(getLicenseMessage);

        return getLicenseMessage;
    }

    /**************************************************************
     * FCT de gestion des rapport de déroulement de la tache
     **************************************************************/
    private final int REPORT_RESMSG_ID_NULLSERVER = 0;
    /**
     * Names for the RES_REPORT_MSG indexes that start assigns as literals.
     */
    private final int REPORT_RESMSG_ID_SUCCEED = 1;
    private final int REPORT_RESMSG_ID_ERROR = 2;
    private String buildReportMsg(int resReportId) {
        // Takes mRetryCtn as set when called; since the report comes before the reset, the count
        // shown is 1.
        String reportMsg = "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
        return reportMsg;
    }

    /**
     * Uses the step as the index into CONN_REPORT_TAG, so only 0 is valid.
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
