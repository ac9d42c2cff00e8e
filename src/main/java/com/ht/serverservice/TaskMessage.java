/*
 * Carries the outcome of a server task to a TaskMessageListener: a SUCCESS or ERROR result, a
 * Report, a message text, a list of returned DTOObjects and a list of InputFields kept as task
 * errors. The class is Serializable with a fixed serialVersionUID. The static getResult turns an
 * integer status into a Result.
 */
package com.ht.serverservice;

import com.ht.serverservice.report.Report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaskMessage implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Extends the base listener, so an instance can be passed wherever ServerRequest expects a
     * ServerServiceMessageListener.
     */
    public interface TaskMessageListener extends ServerService.ServerServiceMessageListener
    {
        void onEvent(TaskMessage pTaskMessage);
    }

    public enum Result
    {
        SUCCESS, ERROR
    }

    private Result mResult;
    private Report mReport;
    private String mTaskMessage;
    private List<DTOObject> mTaskResultLst;
    private List<InputField> mTaskErrorLst;

    /**
     * Fills the message with an empty string and both lists with new empty ArrayLists, so the
     * getters return no null values for objects built here.
     */
    public TaskMessage(Result pResult, Report pReport)
    {
        mResult = pResult;
        mReport = pReport;
        mTaskMessage = "";
        mTaskResultLst = new ArrayList<>();
        mTaskErrorLst = new ArrayList<>();
    }

    /**
     * Stores the lists as given, without copying, so later changes by the caller show through the
     * getters, and null arguments come back as null.
     */
    public TaskMessage(Result pResult, Report pReport, String pMessage, List<DTOObject> pReturnValue, List<InputField> pErrorLst)
    {
        mResult = pResult;
        mReport = pReport;
        mTaskMessage = pMessage;
        mTaskResultLst = pReturnValue;
        mTaskErrorLst = pErrorLst;
    }

    public Result getResult()
    {
        return mResult;
    }

    public Report getReport()
    {
        return mReport;
    }

    public String getTaskMessage()
    {
        return mTaskMessage;
    }

    public List<DTOObject> getTaskResults()
    {
        return mTaskResultLst;
    }

    public List<InputField> getTaskErrors()
    {
        return mTaskErrorLst;
    }

    /**
     * Only 1 maps to SUCCESS. 0 and every other value, for example -1 or 2, map to ERROR.
     */
    public static Result getResult(int pResult)
    {
        switch (pResult)
        {
            case 1:
                return TaskMessage.Result.SUCCESS;
            case 0:
                return TaskMessage.Result.ERROR;
            default:
                return TaskMessage.Result.ERROR;
        }
    }
}
