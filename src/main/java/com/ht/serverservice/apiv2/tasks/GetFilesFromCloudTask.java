/*
 * Runs a three-step job as a Callable. First it asks the server for a download URL tied to an
 * application UUID, then it downloads the zip at that URL into a per-OS folder, and finally it
 * extracts the zip into a directory the caller supplies. start drives the steps with a step
 * counter and writes one entry per attempt to a Report it shares with every message it builds. The
 * result message starts as an ERROR placeholder, is replaced from the server reply, and is
 * replaced again with ERROR if download or extraction fails, until a retry of that step succeeds. The listener gets the final message
 * before the zip is deleted and the message is returned.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.GetFilesFromCloudMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFilesFromCloudTask implements Callable<GetFilesFromCloudMessage> {
    String TAG = GetFilesFromCloudTask.class.getSimpleName();	// Le nom de cette classe (pour l'afficher dans les rapports)
    /**
     * Indexed by step number, so it needs one entry per step, which means UPDATE_STEPS entries.
     */
    private String[] CONN_REPORT_TAG = {"GetFilesFromCloud", "DownloadFilesFromCloud", "UnzipFileInProvidedDirectory"};	// Le tag à mettre dans les rapports pour indiquer ce que fait la tache durant son exécution
    /**
     * Indexed by resReportMsgId: 0 when the server gives no reply, 1 on success, 2 on an error.
     */
    private String[] RES_REPORT_MSG = {"NULL_SERVER", "GETFILEFROMCLOUD_SUCCEED", "GETFILEFROMCLOUD_ERROR"};	// Le tag à mettre dans les rapports pour préciser le résultat
    /**
     * Checked against mRetryCtn after a failed attempt. start sets mRetryCtn to 1 before step 0,
     * so a failure there stops the task at once. Later steps start with the counter reset to 0, so
     * each gets one repeat.
     */
    private static final int MAX_RETRY = 1;	// Nombre d'essais désiré
    private static final int UPDATE_STEPS = 3;

    /**
     * Request body for the server call. It holds "UUID" only when the constructor got a non-null
     * value, and step 1 reads that key back to name the zip file.
     */
    private JSONObject mData = new JSONObject();
    private File mDirectory;
    /**
     * Attempt counter shared by start and buildReportMsg, so each report line shows the counter's
     * value at the time of that attempt.
     */
    private int mRetryCtn;

    private Report mReport;
    private GetFilesFromCloudMessageListener mGetFilesFromCloudMessageListener;    // Le listener auquel on doit communiquer les evenements

    public interface GetFilesFromCloudMessageListener extends ServerService.ServerServiceMessageListener {
        void onGetFilesFromCloudEvent(GetFilesFromCloudMessage getFilesFromCloudMessage);
    }

    /**
     * A null applicationUUID leaves mData empty, and step 1 then fails when getString("UUID")
     * throws.
     */
    public GetFilesFromCloudTask(String applicationUUID, File directory, GetFilesFromCloudMessageListener resultInterface) throws JSONException {
        if(applicationUUID != null)
            mData.put("UUID", applicationUUID);

        mGetFilesFromCloudMessageListener = resultInterface;
        mReport = new Report();
        mDirectory = directory;
    }

    @Override
    public GetFilesFromCloudMessage call() {
        return start();
    }

    /**
     * Each pass of the loop runs the current step once, publishes one report entry, then either
     * advances or retries. The loop ends after step 2 succeeds, or when a failure finds mRetryCtn
     * already at MAX_RETRY.
     */
    private GetFilesFromCloudMessage start() {
        String result = null;
        JSONObject jsonRx;
        int resReportMsgId = 0; // Définit le rapport par défaut
        int step = 0;
        mRetryCtn = 1;
        // The same list object is handed to every message built below, and each attempt of step 2
        // clears it and appends each extracted entry to it.
        List<File> downloadedFileLst = new ArrayList<>();
        // Default outcome if step 0 never gets a reply: ERROR with the UNDEFINED error code.
        GetFilesFromCloudMessage getFilesFromCloudMessage = new GetFilesFromCloudMessage(TaskMessage.Result.ERROR, downloadedFileLst, GetFilesFromCloudMessage.ErrorCode.UNDEFINED, this.mReport);
        // The server's message from step 0, put back when a retried step then succeeds.
        GetFilesFromCloudMessage serverMessage = getFilesFromCloudMessage;
        // Set by step 1 and read by step 2 and by the final delete. It stays null if step 1 never
        // builds the path.
        File zipFile = null;
        URL zipFileUrl = null;

        while(step < UPDATE_STEPS) {
            boolean isStateSucceed = false;

                switch(step) {
                    case 0: // GetFilesFromCloud
                        try {
                            // A null reply counts as a failure with report index 0. Any exception
                            // from this call or from parsing below goes to the catch with index 2.
                            result = ServerRequest.sendCryptData(ServerRequest.CMD_GET_FILES_FROM_CLOUD, mData, null, mGetFilesFromCloudMessageListener);
                            if(result != null) {
                                jsonRx = new JSONObject(result);
                                // The "Data" field must hold a URL string. A missing key or a
                                // malformed URL throws and fails the step.
                                zipFileUrl = new URL(jsonRx.getString("Data"));
                                // The server's Result and ErrorCode replace the placeholder, and
                                // this message's error code decides whether step 1 downloads.
                                getFilesFromCloudMessage = new GetFilesFromCloudMessage(TaskMessage.getResult(jsonRx.getInt("Result")), downloadedFileLst, GetFilesFromCloudMessage.getErrorCode(jsonRx.getInt("ErrorCode")), this.mReport);
                                serverMessage = getFilesFromCloudMessage;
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

                    case 1: // DownloadFilesFromCloud
                        try {
                            // The download goes ahead only when the server-supplied error code is
                            // UNDEFINED. Any other code fails the step with report index 2 and
                            // keeps the server's message as the result.
                            if (getFilesFromCloudMessage.getErrorCode().equals(GetFilesFromCloudMessage.ErrorCode.UNDEFINED)) {
                                // Example: with UUID "abc" the path is the folder returned by
                                // getZipFilePath followed by "abc.zip".
                                zipFile = new File(getZipFilePath() + mData.getString("UUID") + ".zip");
                                // Creates any missing folders above the zip, and raises no error
                                // when they already exist.
                                Files.createDirectories(Paths.get(zipFile.getParent()));
                                ReadableByteChannel readableByteChannel = Channels.newChannel(zipFileUrl.openStream());
                                FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
                                // Long.MAX_VALUE is only an upper bound, so bytes are written from
                                // position 0 until the URL stream has no more to give.
                                fileOutputStream.getChannel().transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
                                fileOutputStream.close();
                                readableByteChannel.close();
                                getFilesFromCloudMessage = serverMessage;
                                resReportMsgId = 1;
                                isStateSucceed = true;
                            } else {
                                resReportMsgId = 2;
                                isStateSucceed = false;
                            }
                        } catch (Exception e) {
                            // Replaces the server's message with a plain ERROR so the caller sees
                            // the download failure. If the retry also fails, this stays the
                            // result; if it succeeds, the server's message is put back.
                            getFilesFromCloudMessage = new GetFilesFromCloudMessage(TaskMessage.Result.ERROR, downloadedFileLst, GetFilesFromCloudMessage.ErrorCode.UNDEFINED, mReport);
                            resReportMsgId = 2;
                            isStateSucceed = false;
                        }
                        break;

                    case 2: // UnzipFileInProvidedDirectory
                        try {
                            // A null or non-directory mDirectory fails the step through the catch
                            // below.
                            if (mDirectory.isDirectory()) {
                                // A retry lists only its own entries.
                                downloadedFileLst.clear();
                                byte [] buffer = new byte[1024];
                                ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
                                ZipEntry zipEntry = zis.getNextEntry();

                                while(zipEntry != null){
                                    File newFile = new File(mDirectory, zipEntry.getName());
                                    String destDirPath = mDirectory.getCanonicalPath();
                                    String destFilePath = newFile.getCanonicalPath();
                                    // Each entry name is resolved against mDirectory and compared
                                    // by canonical path. For example, with mDirectory /data, an
                                    // entry "../etc/x" resolves to /etc/x, which does not start
                                    // with "/data/", so extraction stops with an IOException and
                                    // the step fails.
                                    if (!destFilePath.startsWith(destDirPath + File.separator)) {
                                        throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
                                    }

                                    // File entries get their parent folders created first, because
                                    // a zip may list a file before its folder entry or without
                                    // one.
                                    if (!zipEntry.isDirectory()) {
                                        File parent = newFile.getParentFile();
                                        if (!parent.isDirectory() && !parent.mkdirs()) {
                                            throw new IOException("Failed to create directory " + parent);
                                        }

                                        FileOutputStream fos = new FileOutputStream(newFile);
                                        int len;
                                        // read returns bytes of the current entry only, up to 1024
                                        // at a time, and returns -1 at the entry's end, which ends
                                        // this copy.
                                        while ((len = zis.read(buffer)) > 0) {
                                            fos.write(buffer, 0, len);
                                        }
                                        fos.close();
                                    } else if (!newFile.isDirectory() && !newFile.mkdirs()) {
                                        throw new IOException("Failed to create directory " + newFile);
                                    }
                                    // The next entry is fetched before the current path is
                                    // recorded. Directory entries are recorded as well, so the
                                    // list holds every entry extracted.
                                    zipEntry = zis.getNextEntry();
                                    downloadedFileLst.add(newFile);
                                }

                                zis.closeEntry();
                                zis.close();
                                getFilesFromCloudMessage = serverMessage;
                                resReportMsgId = 1;
                                isStateSucceed = true;
                            } else {
                                throw new Exception("File provided is not directory");
                            }
                        } catch (Exception e) {
                            // Any extraction error, including the outside-folder check, turns the
                            // result into ERROR. Entries this attempt already added stay in the list;
                            // a successful retry puts the server's message back.
                            getFilesFromCloudMessage = new GetFilesFromCloudMessage(TaskMessage.Result.ERROR, downloadedFileLst, GetFilesFromCloudMessage.ErrorCode.UNDEFINED, mReport);
                            resReportMsgId = 2;
                            isStateSucceed = false;
                        }
                        break;
                }

            // Writes one report entry per attempt, tagged with the step name and carrying the
            // retry count and the result text, e.g. "Retry : 1,Result :NULL_SERVER" when step 0
            // gets no reply.
            publishReport(step, isStateSucceed, buildReportMsg(resReportMsgId));

            if(isStateSucceed) { // Le pas de la tache a été effectué avec succès
                step+=1; // passe au pas suivant
                // Resetting to 0 lets the next step fail once and run again: 0 is below MAX_RETRY,
                // so the counter goes to 1 and the step repeats, and a second failure then breaks
                // out.
                mRetryCtn = 0;
            } else {
                if(mRetryCtn >= MAX_RETRY) { // On a atteint le nombre max d'essai
                    break;
                }
                mRetryCtn+=1;
            }
        }

        // On renvoie un message à celui qui nous a appelés
        if(mGetFilesFromCloudMessageListener != null)
            mGetFilesFromCloudMessageListener.onGetFilesFromCloudEvent(getFilesFromCloudMessage);

        // Puis on delete le fichier zip si il existe
        if (zipFile != null) {
            // Runs on success and failure alike, after the listener has been told. If the file was
            // never written, delete just returns false.
            zipFile.delete();
        }

        return getFilesFromCloudMessage;
    }

    /**************************************************************
     * FCT de gestion des rapport de déroulement de la tache
     **************************************************************/
    private final int REPORT_RESMSG_ID_NULLSERVER = 0;
    /**
     * These name the RES_REPORT_MSG indexes 0, 1 and 2, which start assigns as plain literals.
     */
    private final int REPORT_RESMSG_ID_SUCCEED = 1;
    private final int REPORT_RESMSG_ID_ERROR = 2;
    private String buildReportMsg(int resReportId) {
        // Reads mRetryCtn at call time, so the first attempt of step 0 shows 1 and the first
        // attempt of any later step shows 0.
        return "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
    }

    /**
     * state is the step number, used as the index into CONN_REPORT_TAG, and succeed picks
     * STATUS_SUCCEED or STATUS_FAILED.
     */
    private void publishReport(int state, boolean succeed, String msg) {
        if(mReport != null) {
            if(succeed)
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
            else
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
        }
    }

    /**
     * Picks the folder for the downloaded zip. When os.name contains "Windows" it builds a path
     * under the PROGRAMDATA environment folder; otherwise it uses Library/Application Support in
     * the user's home folder. The result ends with "/" so start can append the file name directly.
     */
    private String getZipFilePath() {
        final String operatingSystem = System.getProperty("os.name");
        if (operatingSystem.contains("Windows")) {
            return System.getenv("PROGRAMDATA") + "/ExampleVendor/ServerService/";
        } else {
            return System.getProperty("user.home") + "/Library/Application Support/ExampleVendor/ServerService/";
        }
    }
}
