/*
 * Packs a list of local files into one zip archive in a temporary folder, uploads it with a
 * profile UUID and tag in an encrypted request, and returns the server's reply as a
 * SendFilesToCloudMessage. call() runs start(), a two-step state machine: step 0 writes the zip
 * and step 1 sends it, and step 1 runs only after step 0 succeeds. Each attempt adds a Report
 * entry. Once the loop ends, the listener is notified and the zip file is then deleted, whether or
 * not the upload worked.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.SendFilesToCloudMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFilesToCloudTask implements Callable<SendFilesToCloudMessage>
// ==================================================================================
// [Public interfaces]
// ==================================================================================
{
	public interface SendFilesToCloudMessageListener extends ServerService.ServerServiceMessageListener
	{
		public void onSendFilesToCloudEvent(SendFilesToCloudMessage message);
	}

	String		TAG							= SendFilesToCloudTask.class.getSimpleName();

	// ==================================================================================
	// [Private Variables]
	// ==================================================================================
	private static final int	MAX_RETRY							= 1;
	/**
	 * Two states: 0 builds the zip and 1 uploads it. The count must match CONN_REPORT_TAG, which
	 * publishReport indexes by state.
	 */
	private static final int	UPDATE_STEPS						= 2;
	private String[]			CONN_REPORT_TAG						= { "ZipFileInTemporaryFolder", "SendFileToCloud" };
	/**
	 * Both steps share these labels, so a successful zip step is logged as SENDFILETOCLOUD_SUCCEED
	 * under the tag "ZipFileInTemporaryFolder".
	 */
	private String[]			RES_REPORT_MSG						= { "NULL_SERVER", "SENDFILETOCLOUD_SUCCEED", "SENDFILETOCLOUD_ERROR" };
	private final int			REPORT_RESMSG_ID_NULLSERVER			= 0;
	private final int			REPORT_RESMSG_ID_SUCCEED			= 1;
	private final int			REPORT_RESMSG_ID_ERROR				= 2;
	/**
	 * Set to 1 at start and to 0 after a successful step, which gives step 0 one attempt and step
	 * 1 one retry.
	 */
	private int					mRetryCtn;
	private SendFilesToCloudMessageListener mSendFilesToCloudMessageListener;
	private Report				mReport;
	private JSONObject			mData						= new JSONObject();
	/**
	 * Kept as the caller's list and read only when call() runs; a null list makes the for-each
	 * throw NullPointerException, which fails step 0.
	 */
	private ArrayList<File>		mFileLst;
	
	// ==================================================================================
	// [Constructors]
	// ==================================================================================

	/**
	 * Send the files to the cloud. All the files will be
	 * sent as a zipped file.
	 * 
	 * @param profileUUID The user profile UUID.
	 * @param fileTag Additional tag to give context to the file.
	 * @param fileLst The list of files to send in a zip file.
	 * @param resultInterface The listener
	 * @throws JSONException
	 */

	public SendFilesToCloudTask(String profileUUID, String fileTag, ArrayList<File> fileLst, SendFilesToCloudMessageListener resultInterface) throws JSONException
	{
		// A null profileUUID or fileTag leaves that key out of the upload request.
		if (profileUUID != null)
		{
			mData.put("ProfileUUID", profileUUID);
		}
		if (fileTag != null)
		{
			mData.put("FileTag", fileTag);
		}
		mSendFilesToCloudMessageListener = resultInterface;
		mReport			= new Report();
		mFileLst 		= fileLst;
	}

	@Override
	public SendFilesToCloudMessage call() 
	{
		return start();
	}

	
	// ==================================================================================
	// [Private methods]
	// ==================================================================================
	private SendFilesToCloudMessage start()
	{
		//--------------------------------------------------------------------
		// [Initialisation of the state-machine
		//--------------------------------------------------------------------
		String str = null;
		int rxResReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
		boolean isStateSucceed = false;
		// Trace: a zip failure sees 1 >= 1 and stops. After the zip succeeds the counter is 0, so
		// a first upload failure gives 0 < 1, the counter becomes 1 and the upload runs once more.
		mRetryCtn = 1;
		JSONObject jsonRx = null;
		
		//--------------------------------------------------------------------
		// [Initialisation of the result message]
		//--------------------------------------------------------------------
		SendFilesToCloudMessage mspm = new SendFilesToCloudMessage(TaskMessage.Result.ERROR, null, SendFilesToCloudMessage.ErrorCode.UNDEFINED, mReport);
		// Kept outside the loop so that step 1 can upload the file and the cleanup after the loop
		// can delete it.
		File zipFile = null;
		
		//--------------------------------------------------------------------
		// [State-machine]
		//--------------------------------------------------------------------
		for (int stateCtn = 0; stateCtn < UPDATE_STEPS;)
		{// -- for all state
			//--------------------------------------------------------------------
			// [Run the current step]
			//--------------------------------------------------------------------
			try
			{
				isStateSucceed = false;
				switch (stateCtn)
				{
					case 0:
					{
						// Fallback name used when there is no listener.
						String tempFileName = "tempFile";
						if (mSendFilesToCloudMessageListener != null)
						{
							tempFileName = mSendFilesToCloudMessageListener.toString();
							// Keeps the text after the last dot; for example, "a.b.Screen@1f"
							// becomes "Screen@1f". Without a dot, lastIndexOf gives -1 and the
							// whole string is kept.
							tempFileName = tempFileName.substring(tempFileName.lastIndexOf(".") + 1);
						}
						// getZipFilePath ends with "/", so the name joins directly onto it.
						String zipFileName = getZipFilePath() + tempFileName + ".zip";
						// Assigned before any bytes are written, so the cleanup after the loop
						// also removes a partly written zip.
						zipFile = new File(zipFileName);
						// Creates missing parent folders and does nothing when they already exist.
						Files.createDirectories(Paths.get(zipFile.getParent()));

						// Open the OutputStream of the zipped file
						FileOutputStream fos = new FileOutputStream(zipFileName);
						ZipOutputStream zipOut = new ZipOutputStream(fos);

						// Each entry is named by the file's base name only, so two files with the
						// same name in different folders make putNextEntry throw ZipException,
						// which fails step 0.
						for (File srcFile : mFileLst)
						{
							FileInputStream fis = new FileInputStream(srcFile);
							ZipEntry zipEntry = new ZipEntry(srcFile.getName());
							zipOut.putNextEntry(zipEntry);

							// Copies each file in chunks of up to 1024 bytes.
							byte[] bytes = new byte[1024];
							int length;
							// read returns -1 only at end of file; each chunk's real length is
							// written, so a short last chunk adds no extra bytes.
							while ((length = fis.read(bytes)) >= 0)
							{
								zipOut.write(bytes, 0, length);
							}
							// -- Close the FileInputStream
							fis.close();
						}
						// Closing the zip stream finishes the archive and also closes fos; closing
						// fos again has no effect.
						zipOut.close();
						fos.close();
						isStateSucceed = true;
						rxResReportMsgId = REPORT_RESMSG_ID_SUCCEED;
						break;
					}
					case 1:
					{
						// The finished zip is sent under the key "file"; a retry of this step
						// sends the same file again.
						if ((str = ServerRequest.sendCryptData(ServerRequest.CMD_SEND_FILES_TO_CLOUD, mData, new HashMap<>(Map.of("file", zipFile)), mSendFilesToCloudMessageListener)) != null)
						{
							// A missing or mistyped Result, Data or ErrorCode throws
							// JSONException, which the catch handles while mspm keeps its previous
							// value.
							jsonRx = new JSONObject(str);
							// Create the send files to cloud message
							mspm = new SendFilesToCloudMessage(TaskMessage.getResult(jsonRx.getInt("Result")), jsonRx.getString("Data"), SendFilesToCloudMessage.getErrorCode(jsonRx.getInt("ErrorCode")), mReport);
							// The upload step succeeds whenever the reply was parsed, even if
							// Result reports an error.
							isStateSucceed = true;
							rxResReportMsgId = REPORT_RESMSG_ID_SUCCEED;
						}
						else
						{
							rxResReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
						}
						break;
					}
				}
			}
			//--------------------------------------------------------------------
			// [Step error
			//--------------------------------------------------------------------
			catch (Exception e)
			{
				// Only a zip failure resets the result message
				if (stateCtn == 0)
				{
					mspm = new SendFilesToCloudMessage(TaskMessage.Result.ERROR, null, SendFilesToCloudMessage.ErrorCode.UNDEFINED, mReport);
				}
				// Every exception from either step is caught, so call() never throws and the
				// cleanup always runs.
				rxResReportMsgId = REPORT_RESMSG_ID_ERROR;
			} // try/catch
			//--------------------------------------------------------------------
			// [Create report message
			//--------------------------------------------------------------------
			str = buildReportMsg(rxResReportMsgId);
			// stateCtn selects the step name in the report, so each entry shows which step it
			// belongs to.
			publishReport(stateCtn, isStateSucceed, str);
			//--------------------------------------------------------------------
			// [Check if the state-machine has to manage a new step]
			//--------------------------------------------------------------------
			if (isStateSucceed)
			{
				++stateCtn;
				mRetryCtn = 0;
			}
			else
			{//-- process failed
				// On a second upload failure mRetryCtn is already 1, so the loop ends.
				if (mRetryCtn >= MAX_RETRY)
				{
					break;
				}
				mRetryCtn++;
			}
		} // for all state	
		//--------------------------------------------------------------------
		// [Send the result]
		//--------------------------------------------------------------------
		if (mSendFilesToCloudMessageListener != null)
		{
			// The listener runs before the zip file is deleted.
			mSendFilesToCloudMessageListener.onSendFilesToCloudEvent(mspm);
		}

		//--------------------------------------------------------------------
		// [Delete the temporary file]
		//--------------------------------------------------------------------
		if (zipFile != null)
		{
			// Runs after any outcome, including a zip step that failed partway.
			zipFile.delete();
		}
		
		//--------------------------------------------------------------------
		// [Exit the task]
		//--------------------------------------------------------------------
		return mspm;
	}
	
	/**
	 * This method builds the report message.
	 * 
	 * @param resReportId The result report id.
	 * @return The string of result.
	 */
	private String buildReportMsg(int resReportId)
	{
		return "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
	}
	
	/**
	 * This method sends the result of the report.
	 * 
	 * @param state The state id.
	 * @param isOK Indicate if the status is OK or not.
	 * @param msg The message to send.
	 */
	private void publishReport(int state, boolean isOK, String msg)
	{
		if (mReport != null)
		{
			if (isOK)
			{
				mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
			}
			else
			{
				mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
			}
		}
	}// publishReport

	/**
	 * This method returns the temporary directory for the internal files of the server.
	 * This folder is used to store the zip file before sending it.
	 * The zip file is removed at the end of the task.
	 * 
	 * @return A folder under "%PROGRAMDATA%" on Windows, otherwise under
	 *         "user.home"/Library/Application Support.
	 */
	private String getZipFilePath()
	{
		// Uses the JVM's os.name system property to choose the base folder.
		String operatingSystem = System.getProperty("os.name");

		// A plain substring test, so every system whose name lacks "Windows", Linux included, gets
		// the home-folder path.
		if (!operatingSystem.contains("Windows"))
		{
			return System.getProperty("user.home") + "/Library/Application Support/ExampleVendor/ServerService/";
		}
		else
		{
			// Builds the folder from the PROGRAMDATA environment variable.
			return System.getenv("PROGRAMDATA") + "/ExampleVendor/ServerService/";
		}
	}
}
