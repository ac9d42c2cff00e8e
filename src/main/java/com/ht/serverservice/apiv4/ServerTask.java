/*
 * Runs one server request as a Callable and turns the reply into a TaskMessage. start sends the
 * command through ServerRequest.sendData. It parses a success body into DTOs chosen by command, or
 * a client-error body into per-field errors, and retries a failed attempt up to MAX_RETRY times.
 * Each attempt adds an entry to the task's own Report, which the returned message carries. The
 * final message goes to the optional listener and is also returned from call().
 */
package com.ht.serverservice.apiv4;

import com.ht.serverservice.DTOObject;
import com.ht.serverservice.InputField;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv4.dtoobjects.AddPictureDTO;
import com.ht.serverservice.apiv4.dtoobjects.ProfessionDTO;
import com.ht.serverservice.apiv4.inputfields.AddPictureField;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerTask implements Callable<TaskMessage> {

    String TAG = ServerTask.class.getSimpleName();

    private static final int MAX_RETRY = 1;
    private static final int UPDATE_STEPS = 1;

    /**
     * Indexed by step number in publishReport, so it needs one entry for each step below
     * UPDATE_STEPS.
     */
    private String[] CONN_REPORT_TAG = {"ServerTask"};
    /**
     * Indexed by the REPORT_RESMSG_ID constants below, whose values must match these positions.
     */
    private String[] RES_REPORT_MSG = {"NULL_SERVER", "SUCCEED", "ERROR"};
    private final int REPORT_RESMSG_ID_NULLSERVER = 0;
    private final int REPORT_RESMSG_ID_SUCCEED = 1;
    private final int REPORT_RESMSG_ID_ERROR = 2;


    private ServerRequest.Command mCommand;
    private String[] mParams;
    private Map<String, Object> mFields;
    private int mRetryCtn;
    private Report mReport;
    private TaskMessage.TaskMessageListener mTaskMessageListener;

    public ServerTask(ServerRequest.Command command, String[] params, Map<String, Object> fields, TaskMessage.TaskMessageListener resultInterface) {

        mCommand = command;
        mParams = params;
        // A null map is replaced by an empty one so the client-error handling can iterate its keys
        // without a null check.
        if (fields == null)
            mFields = new HashMap<String, Object>();
        else
            mFields = fields;

        mTaskMessageListener = resultInterface;
        mReport = new Report();
    }

    @Override
    public TaskMessage call() {

        return start();
    }

    private TaskMessage start() {

        mRetryCtn = 0;
        int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
        // Stays ERROR unless a SUCCESS or CLIENTERROR reply is fully parsed; other response codes
        // and exceptions leave it unchanged.
        TaskMessage message = new TaskMessage(TaskMessage.Result.ERROR, mReport);

        for (int i = 0; i < UPDATE_STEPS; i++) {
            boolean isStateSucceed = false;

            switch (i) {
                case 0:
                    try {
                        // Success is assumed up front, and only the default response case and the
                        // catch clear it. A CLIENTERROR reply still counts as a succeeded step, so
                        // it is not retried.
                        resReportMsgId = REPORT_RESMSG_ID_SUCCEED;
                        isStateSucceed = true;

                        ServerRequest result = ServerRequest.sendData(mCommand, mParams, mFields, mTaskMessageListener);

                        List<InputField> fieldErrorLst = new ArrayList<InputField>();
                        List<DTOObject> taskResultLst = new ArrayList<DTOObject>();

                        switch (result.getResponseCode()) {
                            case SUCCESS:

                                switch (mCommand) {
                                    case ADD_PICTURE:
                                        // The body's additionnal_details value is turned back into
                                        // a string and parsed as its own object.
                                        taskResultLst.add(new AddPictureDTO(new JSONObject(new JSONObject(result.getResponseData()).get("additionnal_details").toString())));
                                        break;
                                    case GET_PROFESSIONS:
                                        JSONArray response = new JSONArray(result.getResponseData());
                                        int n = response.length();
                                        for (int j = 0; j < n; j++) {
                                            taskResultLst.add(new ProfessionDTO(response.getJSONObject(j)));
                                        }
                                        break;
                                }

                                message = new TaskMessage(TaskMessage.Result.SUCCESS, mReport, "", taskResultLst, fieldErrorLst);
                                break;
                            case CLIENTERROR:

                                JSONObject error = new JSONObject(new JSONObject(result.getResponseData()).get("error").toString());
                                if (!error.isNull("inputs")) {
                                    JSONObject inputs = new JSONObject(error.get("inputs").toString());
                                    // Only keys the request sent are looked up in inputs, and
                                    // errors under other names are ignored. Each matching value
                                    // must be a JSONArray of messages.
                                    for (String inputField : mFields.keySet()) {
                                        if (!inputs.isNull(inputField)) {
                                            JSONArray errorMsgArray = (JSONArray) inputs.get(inputField);
                                            List<String> list = new ArrayList<String>();
                                            for (int j = 0; j < errorMsgArray.length(); j++)
                                                list.add(errorMsgArray.getString(j));

                                            // Field errors are only built for ADD_PICTURE; other
                                            // commands get an empty list.
                                            switch (mCommand) {
                                                case ADD_PICTURE:
                                                    fieldErrorLst.add(new AddPictureField(AddPictureField.Type.getType(inputField), list.toArray(new String[list.size()])));
                                                    break;
                                            }
                                        }
                                    }
                                }

                                // Uses the server's error message when present, else an empty
                                // string.
                                message = new TaskMessage(TaskMessage.Result.ERROR, mReport, !error.isNull("message") ? error.getString("message") : "", taskResultLst, fieldErrorLst);
                                break;
                            default:
                                resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
                                isStateSucceed = false;
                                break;
                        }
                    } catch (Exception e) {
                        resReportMsgId = REPORT_RESMSG_ID_ERROR;
                        isStateSucceed = false;
                    }


                    break;
            }

            publishReport(i, isStateSucceed, buildReportMsg(resReportMsgId));

            // A failed step is repeated until the retry budget is used up
            if (!isStateSucceed) {
                if (mRetryCtn < MAX_RETRY) {
                    // Trace with MAX_RETRY 1: step 0 fails with a count of 0, so i drops to -1 and
                    // the loop's i++ reruns step 0. A second failure finds a count of 1 and
                    // breaks, so sendData runs at most twice.
                    i--;
                    mRetryCtn++;
                } else {
                    break;
                }
            } else {
                mRetryCtn = 0;
            }
        }

        // Called once per task, after all retries, with the same message that is returned.
        if (mTaskMessageListener != null)
            mTaskMessageListener.onEvent(message);

        return message;
    }

    private String buildReportMsg(int resReportId) {
        // Reads the count before any increment, so a failed first attempt gives "Retry : 0,Result
        // :ERROR".
        return "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
    }

    private void publishReport(int state, boolean succeed, String msg) {
        if (mReport != null) {
            if (succeed)
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
            else
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
        }
    }
}
