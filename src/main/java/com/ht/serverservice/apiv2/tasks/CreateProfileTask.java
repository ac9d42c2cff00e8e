/*
 * Builds a profile-creation payload from account and profile fields, can attach a picture file,
 * and sends both with request code 212 through ServerRequest.sendCryptData. The reply's Result,
 * ErrorCode and Data string become a CreateProfileMessage. start() gives that message to the
 * optional listener and returns it from call(). Each attempt is logged into the task's own Report.
 * The nested Gender enum supplies the wire value for the Gender field and a display name for a
 * locale.
 */
package com.ht.serverservice.apiv2.tasks;

import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.tasks.messages.CreateProfileMessage;
import com.ht.serverservice.report.Report;
import com.ht.serverservice.report.ReportStatus;

import java.io.File;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateProfileTask implements Callable<CreateProfileMessage> {

    public interface CreateProfileMessageListener extends ServerService.ServerServiceMessageListener {
        void onCreateProfileEvent(CreateProfileMessage msg);
    }

    String TAG = CreateProfileTask.class.getSimpleName();
    private static final int MAX_RETRY = 1;
    private static final int UPDATE_STEPS = 1;
    private String CONN_REPORT_TAG[] = {"CreateProfile"};
    private String RES_REPORT_MSG[] = {"NULL_SERVER", "CREATEPROFILE_SUCCEED", "CREATEPROFILE_ERROR"};
    private final int REPORT_RESMSG_ID_NULLSERVER = 0;
    private final int REPORT_RESMSG_ID_SUCCEED = 1;
    private final int REPORT_RESMSG_ID_ERROR = 2;
    private JSONObject mData = new JSONObject();
    private int mRetryCtn;

    /**
     * Files passed to sendCryptData along with the payload; null when no picture was given.
     */
    private Map<String, File> mPicture;
    private CreateProfileMessageListener mCreateProfileMessageListener;
    private Report mReport;

    /**
     * Constructor.
     *
     * @param email                    A email
     * @param password                 A password
     * @param disabilityName           A disability name
     * @param displayName              A display name
     * @param birthday                 A birthday
     * @param gender                   A gender
     * @param isLocked                 An isLocked state
     * @param resultInterface          A CreateProfileMessageListener
     * @throws JSONException A Json Exception
     */
    public CreateProfileTask(String email, String password, String disabilityName, String displayName, LocalDate birthday, Gender gender, boolean isLocked, File picture, CreateProfileMessageListener resultInterface) throws JSONException {
        if (email != null) {
            mData.put("Email", email);
        }
        if (password != null) {
            mData.put("Password", password);
        }
        if (disabilityName != null) {
            mData.put("DisabilityName", disabilityName);
        }
        if (displayName != null) {
            mData.put("DisplayName", displayName);
        }
        if (birthday != null) {
            // LocalDate.toString gives ISO-8601 text in yyyy-MM-dd form.
            mData.put("Birthday", birthday.toString());
        }
        if (gender != null) {
            // Sends "Male" or "Female" from Gender.toString, not the localized names.
            mData.put("Gender", gender.toString());
        }
        // Unlike the other fields, IsLocked is always sent, as the string "1" or "0" rather than a
        // JSON boolean.
        if (isLocked) {
            mData.put("IsLocked", "1");
        } else {
            mData.put("IsLocked", "0");
        }

        mCreateProfileMessageListener = resultInterface;
        mReport = new Report();
        // Map.of throws NullPointerException on a null value, so the map is built only for a real
        // file; the HashMap copy makes it mutable.
        if (picture != null) {
            mPicture = new HashMap<String, File>(Map.of("picture", picture));
        }
    }

    /**
     * Each constant holds an English and a French display name; toString gives the value sent to
     * the server and getGender parses it back.
     */
    public enum Gender {
        MALE("Boy", "Garçon"),
        FEMALE("Girl", "Fille");

        private String mNameEn;
        private String mNameFr;

        Gender(String nameEn, String nameFr) {
            mNameEn = nameEn;
            mNameFr = nameFr;
        }

        @Override
        public String toString() {
            // Returns the fixed server value; the default branch throws IllegalArgumentException
            // for any constant added later without its own case.
            switch (this) {
                case FEMALE:
                    return "Female";
                case MALE:
                    return "Male";
                default:
                    throw new IllegalArgumentException();
            }
        }

        public static Gender getGender(String gender) {
            // Exact, case-sensitive inverse of toString. Any other text throws
            // IllegalArgumentException, and a null argument throws NullPointerException from the
            // string switch.
            switch (gender) {
                case "Female":
                    return FEMALE;
                case "Male":
                    return MALE;
                default:
                    throw new IllegalArgumentException();
            }
        }

        public String getName(Locale locale) {
            // Any French locale, with or without a country, gets the French name; every other
            // locale, null included, gets the English one.
            if (locale != null && locale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
                return mNameFr;
            }

            return mNameEn;
        }
    }

    @Override
    public CreateProfileMessage call() {
        return start();
    }

    private CreateProfileMessage start() {
        mRetryCtn = 1;
        int resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;

        // The default has null Data and ERROR/UNDEFINED, and is kept when no reply is parsed.
        CreateProfileMessage msg = new CreateProfileMessage(TaskMessage.Result.ERROR, null, CreateProfileMessage.ErrorCode.UNDEFINED, mReport);

        for (int step = 0; step < UPDATE_STEPS; ) {
            boolean isStateSucceed = false;
            switch (step) {
                case 0:
                    try {
                        // mPicture goes out with the payload and is null when no picture was
                        // given.
                        String result = ServerRequest.sendCryptData(ServerRequest.CMD_CREATE_PROFILE, mData, mPicture, mCreateProfileMessageListener);
                        if (result != null) {
                            JSONObject jsonRx = new JSONObject(result);
                            // getString("Data") throws JSONException when the key is missing. A
                            // reply without Data therefore falls to the catch and the default
                            // message is returned, even if Result and ErrorCode were present.
                            msg = new CreateProfileMessage(TaskMessage.getResult(jsonRx.getInt("Result")), jsonRx.getString("Data"), CreateProfileMessage.getErrorCode(jsonRx.getInt("ErrorCode")), mReport);
                            isStateSucceed = true;
                            resReportMsgId = REPORT_RESMSG_ID_SUCCEED;
                        } else {
                            resReportMsgId = REPORT_RESMSG_ID_NULLSERVER;
                        }
                    } catch (Exception e) {
                        resReportMsgId = REPORT_RESMSG_ID_ERROR;
                    }
                    break;
            }
            publishReport(step, isStateSucceed, buildReportMsg(resReportMsgId));

            // Success only means a reply was parsed, and one step ends the loop. On failure
            // mRetryCtn is 1, which meets MAX_RETRY of 1, so no second request is made.
            if (isStateSucceed) {
                ++step;
                mRetryCtn = 0;
                continue;
            }
            if (mRetryCtn >= MAX_RETRY) {
                break;
            }
            ++mRetryCtn;
        }

        if (mCreateProfileMessageListener != null) {
            mCreateProfileMessageListener.onCreateProfileEvent(msg);
        }

        return msg;
    }

    private String buildReportMsg(int resReportId) {
        // A first-try reply gives "Retry : 1,Result :CREATEPROFILE_SUCCEED".
        return "Retry : " + mRetryCtn + ",Result :" + RES_REPORT_MSG[resReportId];
    }

    private void publishReport(int state, boolean isSuccess, String msg) {
        if (mReport != null) {
            if (isSuccess) {
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_SUCCEED, msg);
            } else {
                mReport.addEntry(TAG, CONN_REPORT_TAG[state], ReportStatus.STATUS_FAILED, msg);
            }
        }
    }
}
