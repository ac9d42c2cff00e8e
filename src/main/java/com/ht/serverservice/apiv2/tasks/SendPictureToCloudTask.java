/*
 * Uploads a picture file to the server with an email and a picture tag in one encrypted request,
 * and returns the server's Result, Data string and ErrorCode as a SendPictureToCloudMessage. The
 * nested Tag enum turns the caller's tag into the string stored under the "Tag" key. The
 * constructor prepares the JSON payload and the file map. call() runs start(), which makes the
 * attempt, logs it to the task's own Report through buildReportMsg and publishReport, notifies the
 * optional listener and returns the message.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.SendPictureToCloudMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPictureToCloudTask implements Callable<SendPictureToCloudMessage> {
    /**
     * Source name for this task's report entries, separate from the nested Tag enum that labels
     * the picture.
     */
    String TAG = SendPictureToCloudTask.class.getSimpleName();

    // The max number of retry if the connection does not succeed.
    private static final int MAX_RETRY = 1;
    // The number of routine steps (each step match a connection state)
    private static final int UPDATE_STEPS = 1;

    // The tag of the picture
    public enum Tag {
        /** Avatar */
        AVATAR ("Avatar", "Avatar");

        /**
         * For AVATAR, the only constant, both names are "Avatar", so getName gives the same text
         * whichever branch runs.
         */
        private String mNameEn;
        private String mNameFr;

        Tag(String nameEn,String nameFr) {
            this.mNameEn = nameEn;
            this.mNameFr = nameFr;
        }

        /**
         * Supplies the wire string for the "Tag" key. A new constant needs its own case here, or
         * it falls to the default and throws IllegalArgumentException.
         */
        public String toString() {
            switch(this) {
                case AVATAR: return "Avatar";
                default: throw new IllegalArgumentException();
            }
        }

        /** Return the Tag from its string identifier */
        public static Tag getTag(String name) {
            // Exact, case-sensitive match. "avatar" or any other string throws
            // IllegalArgumentException, and a null name throws NullPointerException from equals.
            if(name.equals("Avatar")) return AVATAR;
            throw new IllegalArgumentException();
        }

        public String getName(Locale locale) {
            // Compared by language, so every French locale, with or without a country, selects
            // mNameFr. Every other locale gets mNameEn.
            if (locale != null && locale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
                return mNameFr;
            } else {
                return mNameEn;
            }
        }
    };

    // The connection state messages used by the report
    private String[] CONN_REPORT_TAG = {"SendPictureToCloud"};
    // The result messages used by the report
    private String[] RES_REPORT_MSG = {"NULL_SERVER", "SENDPICTURETOCLOUD_SUCCEED", "SENDPICTURETOCLOUD_ERROR"};

    // The result definition used to compute the report Msg.
    private final int REPORT_RESMSG_ID_NULLSERVER = 0;
    /**
     * These ids index RES_REPORT_MSG and must follow its order: 0 null reply, 1 parsed reply, 2
     * exception.
     */
    private final int REPORT_RESMSG_ID_SUCCEED =    1;
    private final int REPORT_RESMSG_ID_ERROR =      2;

    /** The data  */
    private JSONObject mData;
    /** The picture */
    private Map<String, File> mPicture;
    /** The current retry counter */
    private int mRetryCtn;
    /** The report */
    private Report mReport;

    /** The interface used to return the result */
    private SendPictureToCloudMessageListener mSendPictureToCloudMessageListener;

    /**
     * A null email or tag drops that key from the payload, and tag.toString() supplies the tag's
     * wire string. A null picture leaves mPicture null, and that null is what sendCryptData
     * receives.
     */
    public SendPictureToCloudTask(String email,
                                  Tag tag,
                                  File picture,
                                  SendPictureToCloudMessageListener resultInterface) throws JSONException {
        // Init the data
        mData = new JSONObject();
        if (email != null) {
            mData.put("Email", email);
        }
        if (tag != null) {
            mData.put("Tag", tag.toString());
        }

        // Keep the result interface
        mSendPictureToCloudMessageListener = resultInterface;

        // Create the report
        mReport = new Report();

        // Create the Files object
        if (picture != null) {
            // Map.of rejects null values, which the check above prevents. Copying into a HashMap
            // gives a mutable one-entry map keyed "picture".
            mPicture = new HashMap<>(Map.of("picture", picture));
        }
    }

    @Override
    public SendPictureToCloudMessage call() {
        return start();
    }

    /**
     * Other thread from the executor is handling the connexion.
     * @return the response.
     */
    private SendPictureToCloudMessage start() {
        // Number of retries
        mRetryCtn = MAX_RETRY;
        boolean isStateSucceed;
        int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
        String result;
        JSONObject jsonRx;
        // Fallback of ERROR, null data and UNDEFINED, returned whenever no reply is parsed.
        SendPictureToCloudMessage message = new SendPictureToCloudMessage(TaskMessage.Result.ERROR, null,
                SendPictureToCloudMessage.ErrorCode.UNDEFINED, mReport);

        int state = 0;
        // With UPDATE_STEPS 1 and mRetryCtn starting at MAX_RETRY, a failure breaks out at once
        // and a success sets state to 1, so the upload is attempted once.
        while(state<UPDATE_STEPS) {
            isStateSucceed = false;

            switch(state) {
                case 0:
                    try {
                        // The file map goes in as the third argument together with the JSON
                        // payload.
                        result = ServerRequest.sendCryptData(ServerRequest.CMD_SEND_PICTURE_TO_CLOUD, mData, mPicture, mSendPictureToCloudMessageListener);
                        if (result != null) {
                            jsonRx = new JSONObject(result);
                            // getString("Data") throws JSONException when the key is absent. Such
                            // a reply counts as an ERROR attempt and the fallback stays, even when
                            // Result and ErrorCode are present.
                            message = new SendPictureToCloudMessage(
                                    TaskMessage.getResult(jsonRx.getInt("Result")),
                                    jsonRx.getString("Data"),
                                    SendPictureToCloudMessage.getErrorCode(jsonRx.getInt("ErrorCode")),
                                    mReport);
                            // Marks only that the reply parsed. The server's own verdict is in the
                            // message's Result and ErrorCode.
                            resReportMsgId = REPORT_RESMSG_ID_SUCCEED;
                            isStateSucceed = true;
                        } else {
                            resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
                        }
                    } catch (Exception e) {
                        // Send or parse exceptions are absorbed here and show up only as
                        // SENDPICTURETOCLOUD_ERROR in the report.
                        resReportMsgId = REPORT_RESMSG_ID_ERROR;
                    }
                    break;
            }

            // Report the new state and result
            publishReport(state, isStateSucceed, buildReportMsg(resReportMsgId));

            // The entry was written before the counter update, so a first failure logs "Retry :
            // 1,Result :SENDPICTURETOCLOUD_ERROR" and then breaks.
            if (isStateSucceed) {
                // Go to the next state
                state++;
                // Would give a following state one retry. With a single step the loop ends right
                // after.
                mRetryCtn = 0;
            } else  if (mRetryCtn >= MAX_RETRY) {
                break;
            } else {
                mRetryCtn++;
            }
        }

        // The listener runs on the thread executing call(), before the message is returned.
        if (mSendPictureToCloudMessageListener != null) {
            mSendPictureToCloudMessageListener.onSendPictureToCloudEvent(message);
        }

        return message;
    }

    /**
     * Joins the current retry count and a label. resReportId outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    private String buildReportMsg(int resReportId) {
        return "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
    }


    /**
     * Report the current state and result.
     * @param state The state (The index in the array of state).
     * @param isStateSucceed If true, the state succeed.
     * @param msg The Msg to report.
     */
    private void publishReport(int state, boolean isStateSucceed, String msg) {
        // state must index CONN_REPORT_TAG, and its single entry matches the only state, 0.
        if (mReport != null) {
            if (isStateSucceed) {
                mReport.addEntry(TAG, 
                                    CONN_REPORT_TAG[state], 
                                    ReportStatus.STATUS_SUCCEED, 
                                    msg);
            } else {
                mReport.addEntry(TAG, 
                                    CONN_REPORT_TAG[state], 
                                    ReportStatus.STATUS_FAILED, 
                                    msg);
            }
        }
    }


    /**
     * Interface definition for a callback to be invoked when a SendPictureToCloud event come from the server.
     */
    public interface SendPictureToCloudMessageListener extends ServerService.ServerServiceMessageListener {
        /**
         * Called when a SendPictureToCloud message is received.
         */
        void onSendPictureToCloudEvent(SendPictureToCloudMessage sendPictureToCloudMessage);
    }



}
