/*
 * Gives callers one static method per server operation across the v2, v3 and v4 request layers.
 * Each method builds the matching task; for v3 and v4 it first packs its arguments into a field
 * map keyed by enum names. The listener argument picks the mode: with a listener the task is
 * queued on the shared single-thread executor and the method returns null, and with a null
 * listener call() runs on the caller's thread and its message is returned. Queued tasks from every
 * method share that one thread, so they run one at a time in submission order. setServerSetting
 * pushes one ServerSetting into the v2, v3 and v4 request classes.
 */
package com.ht.serverservice;

import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.param.Apiv2Exception;
import com.ht.serverservice.apiv2.param.writingsessions.WritingSessions;
import com.ht.serverservice.apiv2.tasks.ActiveLicenseTask;
import com.ht.serverservice.apiv2.tasks.CloseConnectionTask;
import com.ht.serverservice.apiv2.tasks.CreateProfileTask;
import com.ht.serverservice.apiv2.tasks.GetBuyLinkTask;
import com.ht.serverservice.apiv2.tasks.GetFilesFromCloudTask;
import com.ht.serverservice.apiv2.tasks.GetFilesTreeTask;
import com.ht.serverservice.apiv2.tasks.GetLicenseTask;
import com.ht.serverservice.apiv2.tasks.GetMessagesTask;
import com.ht.serverservice.apiv2.tasks.GetPictureFromCloudTask;
import com.ht.serverservice.apiv2.tasks.GetProfilesTask;
import com.ht.serverservice.apiv2.tasks.GetReadyToActivateAccountsTask;
import com.ht.serverservice.apiv2.tasks.LinkProfileTask;
import com.ht.serverservice.apiv2.tasks.ModifyProfileTask;
import com.ht.serverservice.apiv2.tasks.OpenConnectionTask;
import com.ht.serverservice.apiv2.tasks.RefreshConnectionTask;
import com.ht.serverservice.apiv2.tasks.SendFilesToCloudTask;
import com.ht.serverservice.apiv2.tasks.SendPasswordRecoveryMailTask;
import com.ht.serverservice.apiv2.tasks.SendPictureToCloudTask;
import com.ht.serverservice.apiv2.tasks.SendReportTask;
import com.ht.serverservice.apiv2.tasks.SendWritingSessionsTask;
import com.ht.serverservice.apiv2.tasks.UnlinkProfileTask;
import com.ht.serverservice.apiv2.tasks.messages.ActiveLicenseMessage;
import com.ht.serverservice.apiv2.tasks.messages.CloseConnectionMessage;
import com.ht.serverservice.apiv2.tasks.messages.CreateProfileMessage;
import com.ht.serverservice.apiv2.tasks.messages.GetBuyLinkMessage;
import com.ht.serverservice.apiv2.tasks.messages.GetFilesFromCloudMessage;
import com.ht.serverservice.apiv2.tasks.messages.GetFilesTreeMessage;
import com.ht.serverservice.apiv2.tasks.messages.GetLicenseMessage;
import com.ht.serverservice.apiv2.tasks.messages.GetMessagesMessage;
import com.ht.serverservice.apiv2.tasks.messages.GetPictureFromCloudMessage;
import com.ht.serverservice.apiv2.tasks.messages.GetProfilesMessage;
import com.ht.serverservice.apiv2.tasks.messages.GetReadyToActivateAccountsMessage;
import com.ht.serverservice.apiv2.tasks.messages.LinkProfileMessage;
import com.ht.serverservice.apiv2.tasks.messages.ModifyProfileMessage;
import com.ht.serverservice.apiv2.tasks.messages.OpenConnectionMessage;
import com.ht.serverservice.apiv2.tasks.messages.RefreshConnectionMessage;
import com.ht.serverservice.apiv2.tasks.messages.SendFilesToCloudMessage;
import com.ht.serverservice.apiv2.tasks.messages.SendPasswordRecoveryMailMessage;
import com.ht.serverservice.apiv2.tasks.messages.SendPictureToCloudMessage;
import com.ht.serverservice.apiv2.tasks.messages.SendReportMessage;
import com.ht.serverservice.apiv2.tasks.messages.SendWritingSessionsMessage;
import com.ht.serverservice.apiv2.tasks.messages.UnlinkProfileMessage;
import com.ht.serverservice.apiv3.ServerTask;
import com.ht.serverservice.apiv3.inputfields.LostPasswordField;
import com.ht.serverservice.apiv3.inputfields.SignInField;
import com.ht.serverservice.apiv3.inputfields.SignUpField;
import com.ht.serverservice.apiv4.inputfields.AddPictureField;
import com.ht.serverservice.report.Report;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All members are static, so every caller in the process shares the one executor and its queue.
 */
public class ServerService
{
    /**
     * Callback type handed to isServerAvailable, which passes it on to the v2 request layer.
     */
    public interface ServerServiceMessageListener
    {
        /**
         * Receives one ServerMessage; through abordConnection on it the listener can abort the
         * HTTP request that message holds.
         */
        void onServerServiceEvent(final ServerMessage iMessage);
    }

    // With a listener, tasks run one at a time on this executor; without one, they run on the caller's thread.
    private static ExecutorService mServerServiceES = Executors.newSingleThreadExecutor();

    /**
     * Sets the v2 request layer first and then the v3 and v4 ones with the same object; if the v2
     * call throws Apiv2Exception, the v3 and v4 layers are left unchanged.
     */
    public static void setServerSetting(final ServerSetting iServerSetting) throws Apiv2Exception
    {
        ServerRequest.setServerSetting(iServerSetting);
        com.ht.serverservice.apiv3.ServerRequest.setServerSetting(iServerSetting);
        com.ht.serverservice.apiv4.ServerRequest.setServerSetting(iServerSetting);
    }

    /**
     * Activation by code plus the holder's first name, last name and e-mail; these five arguments
     * select the ActiveLicenseTask constructor taking four strings and a listener.
     */
    public static ActiveLicenseMessage activeLicenseByActivationCode(final String iActivationKey,
                                                                     final String iFirstName,
                                                                     final String iLastName,
                                                                     final String iEmailAddress,
                                                                     final ActiveLicenseTask.ActiveLicenseMessageListener iResultInterface) throws Exception
    {
        // The listener decides the mode: non-null means queue and return at once, null means run
        // here and return the result. The same test opens every task method below.
        if (iResultInterface != null)
        {
            // The Future returned by submit is discarded, so nothing here waits for the task or
            // sees what call() returns or throws on the executor thread.
            mServerServiceES.submit(new ActiveLicenseTask(iActivationKey,
                                                        iFirstName,
                                                        iLastName,
                                                        iEmailAddress,
                                                        iResultInterface));
            // Null here means queued, not failed; callers in listener mode must not read the
            // return value.
            return null;
        }

        // Synchronous path: the task gets a null listener, call() runs on the calling thread, and
        // any exception it throws propagates out through this method's throws Exception.
        return new ActiveLicenseTask(iActivationKey,
                                   iFirstName,
                                   iLastName,
                                   iEmailAddress,
                                   null).call();
    }

    /**
     * Activation by JWT and account ID. Every parameter of the three activation methods is a
     * String, so Java picks the ActiveLicenseTask constructor by argument count: three here, four
     * for credentials, five for an activation code.
     */
    public static ActiveLicenseMessage activeLicenseByJWTToken(final String iJWTToken,
                                                               final String iAccountID,
                                                               final ActiveLicenseTask.ActiveLicenseMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new ActiveLicenseTask(iJWTToken,
                                                          iAccountID,
                    iResultInterface));
            return null;
        }

        return new ActiveLicenseTask(iJWTToken,
                                     iAccountID,
                                     null).call();
    }

    /**
     * Reaches the four-argument ActiveLicenseTask constructor; the order e-mail, password, account
     * ID must be kept because any mix of these strings still compiles.
     */
    public static ActiveLicenseMessage activeLicenseByCredentials(final String iEmailAddress,
                                                                  final String iPassword,
                                                                  final String iAccountID,
                                                                  final ActiveLicenseTask.ActiveLicenseMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new ActiveLicenseTask(iEmailAddress,
                                                          iPassword,
                                                          iAccountID,
                                             iResultInterface));
            return null;
        }

        return new ActiveLicenseTask(iEmailAddress,
                                     iPassword,
                                     iAccountID,
                                     null).call();
    }

    /**
     * Takes no input besides the listener; the synchronous form is GetBuyLinkTask(null).call().
     */
    public static GetBuyLinkMessage getBuyLink(final GetBuyLinkTask.GetBuyLinkMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new GetBuyLinkTask(iResultInterface));
            return null;
        }

        return new GetBuyLinkTask(null).call();
    }

    /**
     * The application type string is passed to GetFilesTreeTask unchanged, with no check here.
     */
    public static GetFilesTreeMessage getFilesTree(final String iApplicationType,
                                                   final GetFilesTreeTask.GetFilesTreeMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new GetFilesTreeTask(iApplicationType,
                                                         iResultInterface));
            return null;
        }

        return new GetFilesTreeTask(iApplicationType,
                                    null).call();
    }

    /**
     * Takes no input besides the listener; in synchronous mode the GetLicenseMessage from the task
     * is returned.
     */
    public static GetLicenseMessage getLicense(final GetLicenseTask.GetLicenseMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new GetLicenseTask(iResultInterface));
            return null;
        }

        return new GetLicenseTask(null).call();
    }

    /**
     * One string carries the e-mail or phone value and a second the language code; both go to
     * SendPasswordRecoveryMailTask without validation here.
     */
    public static SendPasswordRecoveryMailMessage sendPasswordRecoveryMail(final String iEmailOrPhone,
                                                                           final String iLanguageCode,
                                                                           final SendPasswordRecoveryMailTask.SendPasswordRecoveryMailMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new SendPasswordRecoveryMailTask(iEmailOrPhone,
                                                                     iLanguageCode,
                                                                     iResultInterface));
            return null;
        }

        return new SendPasswordRecoveryMailTask(iEmailOrPhone,
                                                iLanguageCode,
                                                null).call();
    }

    /**
     * The Report object is handed to SendReportTask as it is; in queued mode the task holds it
     * until it runs on the executor thread, after this method has returned.
     */
    public static SendReportMessage sendReport(final Report iReport,
                                               final SendReportTask.SendReportMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new SendReportTask(iReport,
                                                       iResultInterface));
            return null;
        }

        return new SendReportTask(iReport,
                                  null).call();
    }

    /**
     * Takes no input besides the listener, like getBuyLink and getLicense.
     */
    public static GetMessagesMessage getMessages(final GetMessagesTask.GetMessagesMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new GetMessagesTask(iResultInterface));
            return null;
        }

        return new GetMessagesTask(null).call();
    }

    /**
     * Sends an e-mail and password pair; unlike activeLicenseByCredentials it takes no account ID.
     */
    public static GetReadyToActivateAccountsMessage getReadyToActivateAccounts(final String iEmail,
                                                                               final String iPassword,
                                                                               final GetReadyToActivateAccountsTask.GetReadyToActivateAccountsMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new GetReadyToActivateAccountsTask(iEmail,
                                                                       iPassword,
                                                                       iResultInterface));
            return null;
        }

        return new GetReadyToActivateAccountsTask(iEmail,
                                                  iPassword,
                                                  null).call();
    }

    /**
     * Not queued: it delegates straight to the v2 ServerRequest on the calling thread whatever the
     * listener, so it does not wait behind tasks already on the executor.
     */
    public static boolean isServerAvailable(final ServerServiceMessageListener iServerInterface)
    {
        return ServerRequest.isServerAvailable(iServerInterface);
    }

    /**
     * The ArrayList of files is handed over as given; in queued mode the task holds it until it
     * runs on the executor thread.
     */
    public static SendFilesToCloudMessage sendFilesToCloud(final String iProfileUUID,
                                                           final String iMachineName,
                                                           final ArrayList<File> iFileLst,
                                                           final SendFilesToCloudTask.SendFilesToCloudMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new SendFilesToCloudTask(iProfileUUID,
                                                             iMachineName,
                                                             iFileLst,
                                                             iResultInterface));
            return null;
        }

        return new SendFilesToCloudTask(iProfileUUID,
                                        iMachineName,
                                        iFileLst,
                                        null).call();
    }


    /**
     * Takes no input besides the listener.
     */
    public static GetProfilesMessage getProfiles(final GetProfilesTask.GetProfilesMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new GetProfilesTask(iResultInterface));
            return null;
        }

        return new GetProfilesTask(null).call();
    }

    /**
     * The directory File is passed to GetFilesFromCloudTask without being checked or created here.
     */
    public static GetFilesFromCloudMessage getFilesFromCloud(final String iProfileUUID,
                                                             final File iDirectory,
                                                             final GetFilesFromCloudTask.GetFilesFromCloudMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new GetFilesFromCloudTask(iProfileUUID,
                                                              iDirectory,
                                                              iResultInterface));
            return null;
        }

        return new GetFilesFromCloudTask(iProfileUUID,
                                         iDirectory,
                                         null).call();
    }

    /**
     * The Gender type is nested in CreateProfileTask and is distinct from
     * ModifyProfileTask.Gender, so a value of one cannot be passed where the other is expected.
     * The boolean and the picture File are passed on unchecked.
     */
    public static CreateProfileMessage createProfile(final String iProfileUUID,
                                                     final String iCloudPwd,
                                                     final String iFirstName,
                                                     final String iLastName,
                                                     final LocalDate iDateOfBirth,
                                                     final CreateProfileTask.Gender iGender,
                                                     final boolean iSendMobileInfo,
                                                     final File iPicture,
                                                     final CreateProfileTask.CreateProfileMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new CreateProfileTask(iProfileUUID,
                                                          iCloudPwd,
                                                          iFirstName,
                                                          iLastName,
                                                          iDateOfBirth,
                                                          iGender,
                                                          iSendMobileInfo,
                                                          iPicture,
                                                          iResultInterface));
            return null;
        }

        return new CreateProfileTask(iProfileUUID,
                                     iCloudPwd,
                                     iFirstName,
                                     iLastName,
                                     iDateOfBirth,
                                     iGender,
                                     iSendMobileInfo,
                                     iPicture,
                                     null).call();
    }

    /**
     * Takes two password strings, iProfileCloudPwd before the names and iCloudPwd after them; both
     * are Strings, so swapping them still compiles, and the order must match the ModifyProfileTask
     * constructor calls below.
     */
    public static ModifyProfileMessage modifyProfile(final String iProfileUUID,
                                                     final String iProfileCloudPwd,
                                                     final String iFirstName,
                                                     final String iLastName,
                                                     final String iCloudPwd,
                                                     final LocalDate iDateOfBirth,
                                                     final ModifyProfileTask.Gender iGender,
                                                     final boolean iSendMobileInfo,
                                                     final File iPicture,
                                                     final ModifyProfileTask.ModifyProfileMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new ModifyProfileTask(iProfileUUID,
                                                          iProfileCloudPwd,
                                                          iFirstName,
                                                          iLastName,
                                                          iCloudPwd,
                                                          iDateOfBirth,
                                                          iGender,
                                                          iSendMobileInfo,
                                                          iPicture,
                                                          iResultInterface));
            return null;
        }

        return new ModifyProfileTask(iProfileUUID,
                iProfileCloudPwd,
                iFirstName,
                iLastName,
                iCloudPwd,
                     iDateOfBirth,
                     iGender,
                     iSendMobileInfo,
                     iPicture,
                     null).call();
    }

    /**
     * Pairs a linking code with a cloud password; unlike createProfile and unlinkProfile, no
     * profile UUID is passed.
     */
    public static LinkProfileMessage linkProfile(final String iLinkingCode,
                                                 final String iCloudPwd,
                                                 final LinkProfileTask.LinkProfileMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new LinkProfileTask(iLinkingCode,
                                                        iCloudPwd,
                                                        iResultInterface));
            return null;
        }

        return new LinkProfileTask(iLinkingCode,
                                   iCloudPwd,
                                   null).call();
    }

    /**
     * Identifies the profile only by its UUID.
     */
    public static UnlinkProfileMessage unlinkProfile(final String iProfileUUID,
                                                     final UnlinkProfileTask.UnlinkProfileMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new UnlinkProfileTask(iProfileUUID,
                                                          iResultInterface));
            return null;
        }

        return new UnlinkProfileTask(iProfileUUID,
                                     null).call();
    }


    /**
     * Opens by profile UUID, whereas refreshConnection, closeConnection and sendWritingSessions
     * take a session UUID.
     */
    public static OpenConnectionMessage openConnection(final String iProfileUUID,
                                                       final OpenConnectionTask.OpenConnectionMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new OpenConnectionTask(iProfileUUID,
                                                           iResultInterface));
            return null;
        }

        return new OpenConnectionTask(iProfileUUID,
                                      null).call();
    }

    /**
     * Takes a session UUID, as closeConnection and sendWritingSessions do.
     */
    public static RefreshConnectionMessage refreshConnection(final String iSessionUUID,
                                                             final RefreshConnectionTask.RefreshConnectionMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new RefreshConnectionTask(iSessionUUID,
                                                              iResultInterface));
            return null;
        }

        return new RefreshConnectionTask(iSessionUUID,
                      null).call();
    }

    /**
     * Same session UUID shape as refreshConnection; queuing follows the same rules.
     */
    public static CloseConnectionMessage closeConnection(final String iSessionUUID,
                                                         final CloseConnectionTask.CloseConnectionMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new CloseConnectionTask(iSessionUUID,
                                                            iResultInterface));
            return null;
        }

        return new CloseConnectionTask(iSessionUUID,
                                       null).call();
    }

    /**
     * The Tag enum nested in SendPictureToCloudTask goes along with the picture File; both are
     * passed on unchecked.
     */
    public static SendPictureToCloudMessage sendPictureToCloud(final String iProfileUUID,
                                                               final SendPictureToCloudTask.Tag iTag,
                                                               final File iPicture,
                                                               final SendPictureToCloudTask.SendPictureToCloudMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new SendPictureToCloudTask(iProfileUUID,
                                                               iTag,
                                                               iPicture,
                                                               iResultInterface));
            return null;
        }

        return new SendPictureToCloudTask(iProfileUUID,
                                          iTag,
                                          iPicture,
                                          null).call();
    }

    /**
     * Takes a profile UUID and a directory File, the same inputs as getFilesFromCloud.
     */
    public static GetPictureFromCloudMessage getPictureFromCloud(final String iProfileUUID,
                                                                 final File iDirectory,
                                                                 final GetPictureFromCloudTask.GetPictureFromCloudMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new GetPictureFromCloudTask(iProfileUUID,
                                                                iDirectory,
                                                                iResultInterface));
            return null;
        }

        return new GetPictureFromCloudTask(iProfileUUID,
                                           iDirectory,
                                           null).call();
    }

    /**
     * Writing sessions are sent under a session UUID rather than a profile UUID; the
     * WritingSessions object is handed over as it is.
     */
    public static SendWritingSessionsMessage sendWritingSessions(final String iSessionUUID,
                                                                 final WritingSessions iWritingSessions,
                                                                 final SendWritingSessionsTask.SendWritingSessionsMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new SendWritingSessionsTask(iSessionUUID,
                                                                iWritingSessions,
                                                                iResultInterface));
            return null;
        }

        return new SendWritingSessionsTask(iSessionUUID,
                                           iWritingSessions,
                                           null).call();
    }

    /*--- Api v3 ---*/
    public static TaskMessage signIn(final String iEmail,
                                     final String iPassword,
                                     final boolean iRememberMe,
                                     final TaskMessage.TaskMessageListener iResultInterface) throws Exception
    {
        // A new map per call, so queued and concurrent sign-ins never share fields; keys are the
        // toString values of the SignInField.Type constants.
        final Map<String, Object> fields = new HashMap<>();

        fields.put(SignInField.Type.EMAIL.toString(), iEmail);
        fields.put(SignInField.Type.PASSWORD.toString(), iPassword);
        if (iRememberMe)
            fields.put(SignInField.Type.REMEMBER_ME.toString(), "1");
        else
            fields.put(SignInField.Type.REMEMBER_ME.toString(), "0");

        if (iResultInterface != null)
        {
            // v3 operations share one generic ServerTask chosen by a Command value, instead of the
            // one task class per operation used by the v2 methods above.
            mServerServiceES.submit(new ServerTask(com.ht.serverservice.apiv3.ServerRequest.Command.SIGN_IN,
                                                   fields,
                                                   iResultInterface));
            // Returns null after queuing, with the same meaning as in the v2 methods.
            return null;
        }

        return new ServerTask(com.ht.serverservice.apiv3.ServerRequest.Command.SIGN_IN,
                              fields,
                              null).call();
    }

    /**
     * Sign-out sends no fields, so the task gets a null map rather than an empty one.
     */
    public static TaskMessage signOut(final TaskMessage.TaskMessageListener iResultInterface) throws Exception
    {
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new ServerTask(com.ht.serverservice.apiv3.ServerRequest.Command.SIGN_OUT,
                                                   null,
                                                   iResultInterface));
            return null;
        }

        return new ServerTask(com.ht.serverservice.apiv3.ServerRequest.Command.SIGN_OUT,
                              null,
                              null).call();
    }

    public static TaskMessage signUp(final String iEmail,
                                     final String iPassword,
                                     final String iPasswordConfirmation,
                                     final String iProfession,
                                     final String iFirstName,
                                     final String iLastName,
                                     final Locale iLanguage,
                                     final TaskMessage.TaskMessageListener iResultInterface) throws Exception
    {
        // Seven string fields; the password and its confirmation are both passed as given, with no
        // check here that they match.
        final Map<String, Object> fields = new HashMap<>();

        fields.put(SignUpField.Type.EMAIL.toString(), iEmail);
        fields.put(SignUpField.Type.PASSWORD.toString(), iPassword);
        fields.put(SignUpField.Type.PASSWORDCOFIRM.toString(), iPasswordConfirmation);
        fields.put(SignUpField.Type.PROFESSION.toString(), iProfession);
        fields.put(SignUpField.Type.FIRSTNAME.toString(), iFirstName);
        fields.put(SignUpField.Type.LASTNAME.toString(), iLastName);
        // Locale.toString joins language and country with an underscore: Locale.FRANCE gives
        // "fr_FR" and Locale.FRENCH just "fr". A null locale throws NullPointerException here, on
        // the caller's thread and before any task exists, even when a listener is given.
        fields.put(SignUpField.Type.LANGUAGE.toString(), iLanguage.toString());

        // Queuing starts only after the whole map is built, so every field is in place before the
        // task can run.
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new ServerTask(com.ht.serverservice.apiv3.ServerRequest.Command.SIGN_UP,
                                                   fields,
                                                   iResultInterface));
            return null;
        }

        return new ServerTask(com.ht.serverservice.apiv3.ServerRequest.Command.SIGN_UP,
                              fields,
                              null).call();
    }

    public static TaskMessage lostPassword(final String iEmail,
                                           final TaskMessage.TaskMessageListener iResultInterface) throws Exception
    {
        // Only the e-mail is sent; sendPasswordRecoveryMail in v2 also takes a language code.
        final Map<String, Object> fields = new HashMap<>();

        fields.put(LostPasswordField.Type.EMAIL.toString(), iEmail);
        if (iResultInterface != null)
        {
            mServerServiceES.submit(new ServerTask(com.ht.serverservice.apiv3.ServerRequest.Command.LOST_PASSWORD,
                                                   fields,
                                                   iResultInterface));
            return null;
        }

        return new ServerTask(com.ht.serverservice.apiv3.ServerRequest.Command.LOST_PASSWORD,
                              fields,
                              null).call();
    }

    /*--- Api v4 ---*/
    public static TaskMessage addPicture(final File iFile,
                                         final TaskMessage.TaskMessageListener iResultInterface) throws Exception
    {
        // This command has no positional parameters, so the v4 task gets an empty array rather
        // than null.
        final String[] params = new String[] {};
        final Map<String, Object> fields = new HashMap<>();

        // The map holds Objects, so the File itself is stored, not its path. The picture type is
        // fixed to "Avatar", so no other type can be sent through this method.
        fields.put(AddPictureField.Type.FILE.toString(), iFile);
        fields.put(AddPictureField.Type.TYPE.toString(), "Avatar");
        if (iResultInterface != null)
        {
            // v4 tasks take positional params and a field map alongside the Command, unlike the v3
            // ServerTask, which takes only fields.
            mServerServiceES.submit(new com.ht.serverservice.apiv4.ServerTask(com.ht.serverservice.apiv4.ServerRequest.Command.ADD_PICTURE,
                                                   params,
                                                   fields,
                                                   iResultInterface));
            return null;
        }

        return new com.ht.serverservice.apiv4.ServerTask(com.ht.serverservice.apiv4.ServerRequest.Command.ADD_PICTURE,
                                                       params,
                                                       fields,
                                                       null).call();
    }

    public static TaskMessage getProfessions(final Locale iLocale,
                                            final TaskMessage.TaskMessageListener iResultInterface) throws Exception
    {
        // The only parameter is the locale's country code: Locale.FRANCE gives "FR", while a
        // language-only locale such as Locale.FRENCH gives an empty string. A null locale throws
        // NullPointerException here, before any task is created.
        final String[] params = new String[] { iLocale.getCountry() };
        // The map stays empty; all input for this command goes through params.
        final Map<String, Object> fields = new HashMap<>();

        if (iResultInterface != null)
        {
            mServerServiceES.submit(new com.ht.serverservice.apiv4.ServerTask(com.ht.serverservice.apiv4.ServerRequest.Command.GET_PROFESSIONS,
                                                                              params,
                                                                              fields,
                                                                              iResultInterface));
            return null;
        }

        // Synchronous form: the same params and empty map, run on the calling thread with a null
        // listener.
        return new com.ht.serverservice.apiv4.ServerTask(com.ht.serverservice.apiv4.ServerRequest.Command.GET_PROFESSIONS,
                                                         params,
                                                         fields,
                                                         null).call();
    }
}
