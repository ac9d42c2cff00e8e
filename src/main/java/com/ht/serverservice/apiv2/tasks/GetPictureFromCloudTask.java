/*
 * Asks the server for a picture URL for one UUID, then downloads that picture into a given
 * directory as "<UUID>.png". start() runs two steps in a loop. Step 0 sends mData and reads the
 * URL, result and error code from the JSON reply, and step 1 streams that URL into the file. Each
 * attempt adds one entry to mReport, and the final message goes to the listener, if one is set,
 * and back to the caller.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.GetPictureFromCloudMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPictureFromCloudTask implements Callable<GetPictureFromCloudMessage> {

	String TAG = GetPictureFromCloudTask.class.getSimpleName();

	private static final int MAX_RETRY = 1;
	private static final int UPDATE_STEPS = 2;

	/**
	 * Indexed by the step number, so it needs one entry for each step counted by UPDATE_STEPS.
	 */
	private String[] CONN_REPORT_TAG = {"GetPictureFromCloud","DownloadPictureFromCloud"};
	/**
	 * The REPORT_RESMSG_ID constants below are indexes into this array, so their values must
	 * follow its order.
	 */
	private String[] RES_REPORT_MSG = {"NULL_SERVER","GETPICTUREFROMCLOUD_SUCCEED","GETPICTUREFROMCLOUD_ERROR"};

	private final int REPORT_RESMSG_ID_NULLSERVER = 0;
	private final int REPORT_RESMSG_ID_SUCCEED = 1;
	private final int REPORT_RESMSG_ID_ERROR = 2;

	private int mRetryCtn;
	private JSONObject mData = new JSONObject();
	private GetPictureFromCloudMessageListener mGetPictureFromCloudMessageListener;
	private Report mReport;

	private File mDirectory;

	public interface GetPictureFromCloudMessageListener extends ServerService.ServerServiceMessageListener {
		public void onGetPictureFromCloudEvent(GetPictureFromCloudMessage getPictureFromCloudMessage);
	}

	/**
	 * A null uuid leaves "UUID" out of mData, so reading that key in the download step throws and
	 * is reported as an error.
	 */
	public GetPictureFromCloudTask(String uuid, File directory, GetPictureFromCloudMessageListener resultInterface) throws JSONException {

		if(uuid != null)
			mData.put("UUID", uuid);

		mGetPictureFromCloudMessageListener = resultInterface;
		mReport = new Report();
		mDirectory = directory;
	}

	@Override
	public GetPictureFromCloudMessage call() {
		return start();
	}

	private GetPictureFromCloudMessage start() {

		// Starting at MAX_RETRY means a failure in step 0 ends the loop at once, since 1 >= 1, so
		// the request itself is not retried.
		mRetryCtn = MAX_RETRY;
		int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
		boolean isStateSucceed=false;
		JSONObject jsonRx;
		String strRx;
		URL url = null;
		ReadableByteChannel rbc;
		List<File> downloadedPictureLst = new ArrayList<File>();
		// Returned as is, ERROR with UNDEFINED, if step 0 never gets a usable reply.
		GetPictureFromCloudMessage message = new GetPictureFromCloudMessage(TaskMessage.Result.ERROR, downloadedPictureLst, GetPictureFromCloudMessage.ErrorCode.UNDEFINED, mReport);
		// The server's message from step 0, put back when a retried download succeeds.
		GetPictureFromCloudMessage serverMessage = message;

		/*
		 * STATE PICTURE REQUEST
		 * STATE DOWNLOAD PICTURE
		 */
		int step=0;
		while (step<UPDATE_STEPS) {
			isStateSucceed = false;
			switch(step) {
			case 0: // STATE PICTURE REQUEST
				try {
					strRx = ServerRequest.sendCryptData(ServerRequest.CMD_GET_PICTURE_FROM_CLOUD, mData, null, mGetPictureFromCloudMessageListener);

					// On a null reply the break leaves only the switch, so the failed attempt is
					// still published below.
					if (strRx!=null) {
						jsonRx = new JSONObject(strRx);
						// url keeps its value across iterations for step 1, and a missing or
						// malformed "Data" throws here and counts as an error.
						url = new URL(jsonRx.getString("Data"));

						message = new GetPictureFromCloudMessage(
								TaskMessage.getResult(jsonRx.getInt("Result")),
								downloadedPictureLst,
								GetPictureFromCloudMessage.getErrorCode(jsonRx.getInt("ErrorCode")),
								mReport);
						serverMessage = message;

					} else {
						resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
						break;
					}
					isStateSucceed = true;
					resReportMsgId = REPORT_RESMSG_ID_SUCCEED;

				} catch (Exception e) {
					resReportMsgId = REPORT_RESMSG_ID_ERROR;
				}
				
				break;

			case 1: // STATE DOWNLOAD PICTURE
				try {
					// Only the UNDEFINED code, from the reply or from the reset in the catch
					// below, lets the download run; any other code fails the step without a
					// download.
					if(message.getErrorCode().equals(GetPictureFromCloudMessage.ErrorCode.UNDEFINED)) {
						// A null mDirectory throws here and is caught like the non-directory case.
						if(mDirectory.isDirectory()) {
							File downloadedPicture = new File(mDirectory, mData.getString("UUID") + ".png");
						    rbc = Channels.newChannel(url.openStream());
							FileOutputStream fos = new FileOutputStream(downloadedPicture);
							// Long.MAX_VALUE lets the copy run until the stream ends, writing from
							// position 0 of the new file.
							fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
							fos.close();
							rbc.close();
							
							downloadedPictureLst.add(downloadedPicture);
							message = serverMessage;
							
						} else {
							throw new Exception("File provided is not directory");
						}
					} else {
						resReportMsgId = REPORT_RESMSG_ID_ERROR;
						break;
					}
					isStateSucceed = true;
					resReportMsgId = REPORT_RESMSG_ID_SUCCEED;

				} catch (Exception e) {
					// Resetting to ERROR with UNDEFINED keeps the check above passing, so the
					// single retry of this step tries the download again, and puts the server's
					// message back if it succeeds.
					message = new GetPictureFromCloudMessage(TaskMessage.Result.ERROR, downloadedPictureLst, GetPictureFromCloudMessage.ErrorCode.UNDEFINED, mReport);
					resReportMsgId = REPORT_RESMSG_ID_ERROR;
				}
				
				break;
			}

			/*
			 * Publish Result
			 * Check if next step
			 * or exit if there is an error
			 * or retry
			 */
			publishReport(step,isStateSucceed,buildReportMsg(resReportMsgId));
			// Trace: after step 0 succeeds the counter is 0, a failed download gives 0 >= 1 false,
			// so the counter becomes 1 and step 1 runs again, and a second failure gives 1 >= 1
			// and ends the loop.
			if(isStateSucceed) {
				step++;
				mRetryCtn = 0;
				continue;
			} else if(mRetryCtn>=MAX_RETRY) {
				break;
			}
			mRetryCtn++;
		}

		if(mGetPictureFromCloudMessageListener!=null)
			mGetPictureFromCloudMessageListener.onGetPictureFromCloudEvent(message);

		return message;
	}

	private String buildReportMsg(int resReportId) {
		// For example, a first try of step 0 that succeeds gives "Retry : 1,Result
		// :GETPICTUREFROMCLOUD_SUCCEED", because the counter still holds its starting value.
		return "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
	}

	private void publishReport(int state,boolean succeed,String msg) {
		if(mReport == null)
			return;

		if(succeed) {
			mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
		} else {
			mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
		}
	}
}
