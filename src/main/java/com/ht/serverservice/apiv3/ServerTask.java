/*
 * Runs one API v3 command as a Callable, sending it through ServerRequest and turning the reply
 * into a TaskMessage. The message is both returned and passed to the listener. A single-step state
 * loop retries the send once when the server gives no usable reply or the reply cannot be handled,
 * and adds one report entry per attempt. After a sign-in success it stores the new token in the
 * static AccessToken.Token, which later requests send as their Authorization header.
 */
package com.ht.serverservice.apiv3;

import com.ht.serverservice.AccessToken;
import com.ht.serverservice.DTOObject;
import com.ht.serverservice.InputField;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv3.inputfields.LostPasswordField;
import com.ht.serverservice.apiv3.inputfields.SignInField;
import com.ht.serverservice.apiv3.inputfields.SignUpField;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerTask implements Callable<TaskMessage>
{
	String TAG = ServerTask.class.getSimpleName();
	
	/**
	 * With MAX_RETRY 1, a failing step runs at most twice. The first failure raises mRetryCtn from
	 * 0 to 1; the second finds 1 >= 1 and leaves the loop.
	 */
	private static final int MAX_RETRY = 1;
	private static final int UPDATE_STEPS = 1;
	
	/**
	 * Indexed by state number, so it needs one entry for each step counted by UPDATE_STEPS.
	 * RES_REPORT_MSG is indexed by the REPORT_RESMSG_ID constants below.
	 */
	private String[] CONN_REPORT_TAG = {"ServerTask"};
	private String[] RES_REPORT_MSG = {"NULL_SERVER","SUCCEED","ERROR"};
	private final int REPORT_RESMSG_ID_NULLSERVER = 0;
	private final int REPORT_RESMSG_ID_SUCCEED = 1;
	private final int REPORT_RESMSG_ID_ERROR = 2;
	
	private ServerRequest.Command mCommand;
	private Map<String, Object> mFields;
	private TaskMessage.TaskMessageListener mTaskMessageListener;
	private Report mReport;
	private int mRetryCtn;
	
	/**
	 * A null field map is replaced by an empty one, so the client-error loop and doPost can
	 * iterate it without a null check.
	 */
	public ServerTask(ServerRequest.Command command, Map<String, Object> fields, TaskMessage.TaskMessageListener resultInterface)
	{
		mCommand = command;
		
		if(fields == null)
			mFields = new HashMap<String, Object>();
		else
			mFields = fields;

		mTaskMessageListener = resultInterface;
		mReport = new Report();
	}

	@Override
	public TaskMessage call()
	{
		return start();
	}
	
	private TaskMessage start()
	{
		boolean isStateSucceed;
		int resReportMsgId;
		
		mRetryCtn = 0;
		resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
		// This stays the result if every attempt fails: an ERROR message holding the report but no
		// server text.
		TaskMessage message =  new TaskMessage(TaskMessage.Result.ERROR, mReport);

        //State machine process
        for(int currentState = 0; currentState < UPDATE_STEPS ;)
        {
        	isStateSucceed = true;
        	switch(currentState)
        	{
				case 0:
					try
					{
						resReportMsgId = REPORT_RESMSG_ID_SUCCEED;
						// The task listener is passed on here as well, so it also receives the
						// BUSY events raised while the request waits.
						ServerRequest result = ServerRequest.sendData(mCommand, mFields, mTaskMessageListener);
						
						List<InputField> fieldErrorLst = new ArrayList<InputField>();
						List<DTOObject> taskResultLst = new ArrayList<DTOObject>();
						
						switch(result.getResponseCode())
						{
							case SUCCESS:
								if(!result.getResponseData().isNull("taskResult"))
								{
									JSONObject signInResult;
									switch(mCommand)
									{
										case SIGN_IN:
											signInResult = new JSONObject(result.getResponseData().get("taskResult").toString());
											// The sign-in taskResult must hold access_token,
											// token_type and expires_at. A missing key throws
											// JSONException, which the catch below counts as a
											// failed attempt.
											AccessToken.Token = new AccessToken(signInResult.getString("access_token"), signInResult.getString("token_type"), signInResult.getString("expires_at"));
											break;
										default:
											break;
									}
								}
								
								message = new TaskMessage(TaskMessage.Result.SUCCESS, mReport, !result.getResponseData().isNull("taskMessage") ? result.getResponseData().getString("taskMessage") : "", taskResultLst, fieldErrorLst);
								break;
							// A client error counts as a handled reply: isStateSucceed stays true,
							// so there is no retry. Only request fields that appear as keys in the
							// error JSON become field errors, each with its list of messages;
							// SIGN_OUT adds none.
							case CLIENTERROR:
								JSONObject error = result.getResponseData();
								
								for(String inputField : mFields.keySet())
									if(!error.isNull(inputField))
									{
										// Each field error is expected to be a JSON array of
										// strings; any other shape throws and lands in the generic
										// catch.
										JSONArray errorMsgArray = (JSONArray)error.get(inputField); 
										List<String> list = new ArrayList<String>();
										for(int i = 0; i < errorMsgArray.length(); ++i)
											list.add(errorMsgArray.getString(i));
										
										switch(mCommand)
										{
											case SIGN_IN:
												fieldErrorLst.add(new SignInField(SignInField.Type.getType(inputField), list.toArray(new String[list.size()])));
												break;
											case SIGN_UP:
												fieldErrorLst.add(new SignUpField(SignUpField.Type.getType(inputField), list.toArray(new String[list.size()])));
												break;
											case LOST_PASSWORD:
												fieldErrorLst.add(new LostPasswordField(LostPasswordField.Type.getType(inputField), list.toArray(new String[list.size()])));
												break;
											default:
												break;
										}
									}
								
								message = new TaskMessage(TaskMessage.Result.ERROR, mReport, !error.isNull("taskMessage") ? error.getString("taskMessage") : "", taskResultLst, fieldErrorLst);
								break;
							case SERVERERROR:
							default:
								isStateSucceed = false;
								resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
								break;
						}
					}
					catch (Exception e)
					{
						isStateSucceed = false;
						resReportMsgId = REPORT_RESMSG_ID_ERROR;
					}
					break;
	        	default:
					break;
            }

			// buildReportMsg reads mRetryCtn before it changes, so a first attempt that succeeds
			// is logged as "Retry : 0,Result :SUCCEED".
			publishReport(currentState, isStateSucceed, buildReportMsg(resReportMsgId));
			if(isStateSucceed)
			{
        		++currentState;
        		mRetryCtn = 0;
            }
            else if(mRetryCtn >= MAX_RETRY)
            	break;
            else
            	++mRetryCtn; //Retry connection
        }
        
		if(mTaskMessageListener != null)
			mTaskMessageListener.onEvent(message);
		
		return message;
	}

	private String buildReportMsg(int resReportId)
	{
		return "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
	}
	
	private void publishReport(int state, boolean succeed, String msg)
	{
		if(mReport != null)
		{
			if(succeed)
				mReport.addEntry(TAG,
						CONN_REPORT_TAG[state],
						ReportStatus.STATUS_SUCCEED,
						msg);
			else
				mReport.addEntry(TAG,
						CONN_REPORT_TAG[state],
						ReportStatus.STATUS_FAILED,
						msg);
		}
	}
}
