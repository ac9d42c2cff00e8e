/*
 * Runs every ServerService job once against the stand-in server of stubs/ (ServerSetting.Mode
 * LOCALHOST) and prints what each returned. getMessages also runs once with a listener. Start the
 * stand-in server first, as the README shows.
 */
package example;

import com.ht.serverservice.AccessToken;
import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.ServerSetting;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv2.param.writingsessions.WritingSessions;
import com.ht.serverservice.apiv2.tasks.CreateProfileTask;
import com.ht.serverservice.apiv2.tasks.GetMessagesTask;
import com.ht.serverservice.apiv2.tasks.ModifyProfileTask;
import com.ht.serverservice.apiv2.tasks.SendPictureToCloudTask;
import com.ht.serverservice.apiv2.tasks.messages.CreateProfileMessage;
import com.ht.serverservice.apiv2.tasks.messages.GetMessagesMessage;
import com.ht.serverservice.apiv2.tasks.messages.ModifyProfileMessage;
import com.ht.serverservice.apiv2.tasks.messages.OpenConnectionMessage;
import com.ht.serverservice.apiv4.dtoobjects.AddPictureDTO;
import com.ht.serverservice.apiv4.dtoobjects.ProfessionDTO;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the jobs in an order the later calls rely on: vSignUp is kept for sendReport, vProfile from
 * createProfile feeds the connection, cloud and session jobs, and the pin from modifyProfile is
 * what linkProfile sends.
 */
public class Example
{
    /** A 1x1 PNG picture. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    /**
     * Declares Exception, so a failed file write or a failed cast below ends the run. Every call
     * except getMessages passes null as its last argument and uses the returned message at once.
     */
    public static void main(String[] pArgs) throws Exception
    {
        // Comes first so that the setting is in place before the first job runs.
        ServerService.setServerSetting(new ServerSetting("example-product", "example-application", "1.0.0", ServerSetting.Mode.LOCALHOST, null, 20000));

        // Its path is also what getAccounts, getProfiles, getFilesTreeXml and getMessages are
        // given below, so the files those results read end up here.
        File vFolder = Files.createTempDirectory("serverservice-example").toFile();
        File vPicture = new File(vFolder, "avatar.png");
        // Decodes the Base64 constant into real PNG bytes, used by addPicture, createProfile and
        // sendPictureToCloud.
        Files.write(vPicture.toPath(), Base64.getDecoder().decode(PNG));
        File vNotes = new File(vFolder, "notes.txt");
        // The text file is the only file sendFilesToCloud sends.
        Files.writeString(vNotes.toPath(), "A text written in a session.");
        String vEmail = "jane@example.com";
        String vPassword = "secret12";

        print("isServerAvailable", ServerService.isServerAvailable(null));

        /*--- Api v3 ---*/
        TaskMessage vSignUp = ServerService.signUp(vEmail, vPassword, vPassword, "Teacher", "Jane", "Doe", Locale.CANADA_FRENCH, null);
        // vSignUp is kept so that its report can be sent by sendReport further down.
        print("signUp", vSignUp.getResult() + " " + vSignUp.getTaskMessage());
        TaskMessage vSignIn = ServerService.signIn(vEmail, vPassword, true, null);
        // Reads AccessToken.Token after signIn to show when the token held there expires.
        print("signIn", vSignIn.getResult() + " " + vSignIn.getTaskMessage() + ", token expires " + AccessToken.Token.getExpiredDate());
        print("lostPassword", ServerService.lostPassword(vEmail, null).getTaskMessage());

        /*--- Api v4 ---*/
        TaskMessage vAddPicture = ServerService.addPicture(vPicture, null);
        // Takes the first task result and casts it to AddPictureDTO; an empty result list throws
        // here and stops main.
        print("addPicture", vAddPicture.getResult() + " uuid " + ((AddPictureDTO) vAddPicture.getTaskResults().get(0)).getUuid());
        TaskMessage vProfessions = ServerService.getProfessions(Locale.CANADA, null);
        // Casts the first result to ProfessionDTO; the count printed next is the size of the whole
        // list.
        ProfessionDTO vProfession = (ProfessionDTO) vProfessions.getTaskResults().get(0);
        print("getProfessions", vProfessions.getTaskResults().size() + " professions, first " + vProfession.getName() + " (" + vProfession.getCategory() + ")");

        /*--- Api v2 ---*/
        print("activeLicenseByActivationCode", ServerService.activeLicenseByActivationCode("EXAMPLE-KEY", "Jane", "Doe", vEmail, null).getErrorCode());
        // Passes the token currently held in AccessToken.Token.
        print("activeLicenseByJWTToken", ServerService.activeLicenseByJWTToken(AccessToken.Token.getToken(), "1", null).getErrorCode());
        // Passes the password "wrong" rather than vPassword; the error code is printed whatever it
        // is.
        print("activeLicenseByCredentials", ServerService.activeLicenseByCredentials(vEmail, "wrong", "1", null).getErrorCode());
        print("getLicense", ServerService.getLicense(null).getResult());
        print("getBuyLink", ServerService.getBuyLink(null).getUrl());
        // Takes the first account of the list read back from vFolder; an empty list throws here.
        print("getReadyToActivateAccounts", ServerService.getReadyToActivateAccounts(vEmail, vPassword, null).getAccounts(vFolder.getPath()).getAccountLst().get(0).getCustomLabel());

        // The returned profile UUID is kept in vProfile for every profile job that follows.
        CreateProfileMessage vCreated = ServerService.createProfile(vEmail, vPassword, "Dyslexia", "Jane", LocalDate.of(2015, 3, 1), CreateProfileTask.Gender.FEMALE, false, vPicture, null);
        String vProfile = vCreated.getProfileUUID();
        print("createProfile", vCreated.getResult() + " " + vProfile);
        // The pin read from this result is what linkProfile sends at the end of this group.
        ModifyProfileMessage vModified = ServerService.modifyProfile(vProfile, vEmail, vPassword, "Dysorthographia", "Jane D.", LocalDate.of(2015, 3, 1), ModifyProfileTask.Gender.FEMALE, false, null, null);
        print("modifyProfile", vModified.getResult() + " pin " + vModified.getNip());
        // Unlinks first so that linkProfile has a link to restore.
        print("unlinkProfile", ServerService.unlinkProfile(vProfile, null).getResult());
        // The display name must match the one modifyProfile just set, not the one createProfile
        // used.
        print("linkProfile", ServerService.linkProfile("Jane D.", vModified.getNip(), null).getResult());
        print("getProfiles", ServerService.getProfiles(null).getProfiles(vFolder.getPath()).getProfileLst().get(0).getDisplayName());

        // The connection UUID from this result is used by both refreshConnection and
        // closeConnection.
        OpenConnectionMessage vOpened = ServerService.openConnection(vProfile, null);
        print("openConnection", vOpened.getResult() + " " + vOpened.getConnectionUUID());
        print("refreshConnection", ServerService.refreshConnection(vOpened.getConnectionUUID(), null).getResult());
        print("closeConnection", ServerService.closeConnection(vOpened.getConnectionUUID(), null).getResult());

        // Copies the unmodifiable List.of result into an ArrayList before passing it.
        print("sendFilesToCloud", ServerService.sendFilesToCloud(vProfile, "example-machine", new ArrayList<>(List.of(vNotes)), null).getFileUUID());
        // A second temporary folder keeps downloaded files apart from the inputs in vFolder.
        File vDownloads = Files.createTempDirectory("serverservice-downloads").toFile();
        print("getFilesFromCloud", ServerService.getFilesFromCloud(vProfile, vDownloads, null).getDownloadedFileLst());
        // Prints the checksum of the first entry in the files tree read back from vFolder.
        print("getFilesTree", ServerService.getFilesTree("ExampleApplication", null).getFilesTreeXml(vFolder.getPath()).getXmlFilesList().get(0).getXmlMd5CheckSum());
        print("sendPictureToCloud", ServerService.sendPictureToCloud(vProfile, SendPictureToCloudTask.Tag.AVATAR, vPicture, null).getPictureUUID());
        print("getPictureFromCloud", ServerService.getPictureFromCloud(vProfile, vDownloads, null).getDownloadedPictureLst());

        WritingSessions vSessions = new WritingSessions();
        // Records one session running from one hour ago up to now.
        vSessions.addWritingSession(LocalDateTime.now().minusHours(1), LocalDateTime.now());
        print("sendWritingSessions", ServerService.sendWritingSessions(vProfile, vSessions, null).getResult());
        // Sends the report that came back with the signUp result.
        print("sendReport", ServerService.sendReport(vSignUp.getReport(), null).getResult());
        print("sendPasswordRecoveryMail", ServerService.sendPasswordRecoveryMail(vEmail, "fr", null).getResult());

        // With a listener the job runs on ServerService's executor and the result arrives there.
        CountDownLatch vDone = new CountDownLatch(1);
        ServerService.getMessages(new GetMessagesTask.GetMessagesMessageListener()
        {
            @Override
            public void onGetMessagesEvent(GetMessagesMessage pMessage)
            {
                try
                {
                    // getMessageLst can be null when the XML has no MessageLst element, and the
                    // catch below then prints the exception.
                    pMessage.getMessages(vFolder.getPath()).getMessageLst().forEach(m -> print("getMessages", m.getText()));
                }
                catch (Exception vException)
                {
                    print("getMessages", vException);
                }
                // Sits after the try and catch so main is released on failure as well as on
                // success.
                vDone.countDown();
            }

            // Other server events are ignored.
            @Override
            public void onServerServiceEvent(ServerMessage pMessage)
            {
            }
        });
        vDone.await();

        // Signs out only after the listener has run.
        print("signOut", ServerService.signOut(null).getTaskMessage());
        // Ends the process without waiting for any thread that is still running.
        System.exit(0);
    }

    /**
     * String concatenation prints a null result as "null".
     */
    private static void print(String pJob, Object pResult)
    {
        System.out.println(pJob + ": " + pResult);
    }
}
