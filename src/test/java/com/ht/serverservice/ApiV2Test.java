/*
 * The v2 jobs through ServerService, each against the stand-in server: the encrypted envelope,
 * the server's Result and ErrorCode, and the XML read back into the param classes.
 */
package com.ht.serverservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ht.serverservice.apiv2.param.profiles.Profile;
import com.ht.serverservice.apiv2.param.writingsessions.WritingSessions;
import com.ht.serverservice.apiv2.tasks.CreateProfileTask;
import com.ht.serverservice.apiv2.tasks.ModifyProfileTask;
import com.ht.serverservice.apiv2.tasks.SendPictureToCloudTask;
import com.ht.serverservice.apiv2.tasks.messages.ActiveLicenseMessage;
import com.ht.serverservice.apiv2.tasks.messages.CloseConnectionMessage;
import com.ht.serverservice.apiv2.tasks.messages.CreateProfileMessage;
import com.ht.serverservice.apiv2.tasks.messages.GetReadyToActivateAccountsMessage;
import com.ht.serverservice.apiv2.tasks.messages.ModifyProfileMessage;
import com.ht.serverservice.apiv2.tasks.messages.OpenConnectionMessage;
import com.ht.serverservice.apiv2.tasks.messages.SendPictureToCloudMessage;
import com.ht.serverservice.apiv2.tasks.messages.UnlinkProfileMessage;
import com.ht.serverservice.report.Report;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import stub.StubServer;

/**
 * Each test signs up with its own email address, so no test depends on accounts left by another.
 * PASSWORD, PNG, folder(), file() and signUpAndIn are inherited members.
 */
public class ApiV2Test extends StubServerTest
{
    /**
     * Ignores the signUp result, so createProfile runs even when the account already exists; the
     * profile has no picture, and its UUID is returned.
     */
    private static String createProfile(String pEmail, String pDisplayName) throws Exception
    {
        ServerService.signUp(pEmail, PASSWORD, PASSWORD, "Teacher", "Jane", "Doe", Locale.CANADA, null);
        return ServerService.createProfile(pEmail, PASSWORD, "Dyslexia", pDisplayName, LocalDate.of(2015, 3, 1), CreateProfileTask.Gender.FEMALE, false, null, null).getProfileUUID();
    }

    @Test
    void serverAvailabilityAndServerDown() throws Exception
    {
        // Checks that the server is reachable before it is stopped, so the false below comes from
        // the stop.
        assertTrue(ServerService.isServerAvailable(null));
        StubServer.stop();
        // The finally block restarts the server on port 80 even when an assertion fails, so later
        // tests still find it running.
        try
        {
            assertFalse(ServerService.isServerAvailable(null));
            // With the server down, the job returns ERROR as its result and nothing is thrown.
            assertEquals(TaskMessage.Result.ERROR, ServerService.getBuyLink(null).getResult());
        }
        finally
        {
            StubServer.start(80);
        }
    }

    @Test
    void licenseActivationIsRefusedWithTheServersReason() throws Exception
    {
        signUpAndIn("v2.license@example.com");
        // Both the specific error code and the general ERROR result are checked for the same
        // refusal.
        ActiveLicenseMessage vCode = ServerService.activeLicenseByActivationCode("KEY", "Jane", "Doe", "not-an-email", null);
        assertEquals(ActiveLicenseMessage.ErrorCode.INVALID_EMAIL, vCode.getErrorCode());
        assertEquals(TaskMessage.Result.ERROR, vCode.getResult());
        // A token the server never issued gives JWTTOKEN_NOTVALID.
        assertEquals(ActiveLicenseMessage.ErrorCode.JWTTOKEN_NOTVALID, ServerService.activeLicenseByJWTToken("forged", "1", null).getErrorCode());
        // An email that was never signed up gives USER_UNEXIST even though the password is the
        // test one.
        assertEquals(ActiveLicenseMessage.ErrorCode.USER_UNEXIST, ServerService.activeLicenseByCredentials("nobody@example.com", PASSWORD, "1", null).getErrorCode());
        // No activation above succeeded, so getLicense reports ERROR.
        assertEquals(TaskMessage.Result.ERROR, ServerService.getLicense(null).getResult());
    }

    @Test
    void buyLinkNamesTheProduct() throws Exception
    {
        // Compares the whole URL string, so any change to its host, path or query fails this test.
        assertEquals("http://localhost/501/Cloud/buy?product=test-product", ServerService.getBuyLink(null).getUrl());
    }

    @Test
    void readyToActivateAccountsAndWrongPassword() throws Exception
    {
        // Signs up but does not sign in; the accounts job below takes the email and password
        // directly.
        ServerService.signUp("v2.accounts@example.com", PASSWORD, PASSWORD, "Teacher", "Jane", "Doe", Locale.CANADA, null);

        GetReadyToActivateAccountsMessage vWrong = ServerService.getReadyToActivateAccounts("v2.accounts@example.com", "wrong", null);
        // USER_INVALID_PASSOWRD is the constant exactly as it is spelled in the message class.
        assertEquals(GetReadyToActivateAccountsMessage.ErrorCode.USER_INVALID_PASSOWRD, vWrong.getErrorCode());

        GetReadyToActivateAccountsMessage vRight = ServerService.getReadyToActivateAccounts("v2.accounts@example.com", PASSWORD, null);
        // Reads the accounts back into a new folder and checks that the first entry carries the
        // signed-up email.
        assertEquals("v2.accounts@example.com", vRight.getAccounts(folder().getPath()).getAccountLst().get(0).getEmail());
    }

    @Test
    void createModifyAndListProfiles() throws Exception
    {
        // Runs before any sign-up for this address, with null birthday and gender, and gives
        // USER_UNEXIST.
        CreateProfileMessage vNoUser = ServerService.createProfile("nobody@example.com", PASSWORD, "Dyslexia", "Nobody", null, null, false, null, null);
        assertEquals(CreateProfileMessage.ErrorCode.USER_UNEXIST, vNoUser.getErrorCode());

        String vProfile = createProfile("v2.profile@example.com", "Profile A");
        // Changes only the display name, the gender and the locked flag; every other argument is
        // null.
        ModifyProfileMessage vModified = ServerService.modifyProfile(vProfile, null, null, null, "Profile B", null, ModifyProfileTask.Gender.MALE, true, null, null);
        assertEquals(TaskMessage.Result.SUCCESS, vModified.getResult());
        // The pin returned by modifyProfile is four characters long.
        assertEquals(4, vModified.getNip().length());

        List<Profile> vProfiles = ServerService.getProfiles(null).getProfiles(folder().getPath()).getProfileLst();
        // Filters by display name instead of taking the first entry of the list.
        Profile vRead = vProfiles.stream().filter(p -> p.getDisplayName().equals("Profile B")).findFirst().get();
        // Gender.MALE comes back as the text "Male".
        assertEquals("Male", vRead.getGender());
        // isLocked is true only when the IsLocked element reads "1", so the locked flag sent above
        // must be stored that way.
        assertTrue(vRead.isLocked());
    }

    @Test
    void unlinkThenLinkWithThePin() throws Exception
    {
        String vProfile = createProfile("v2.link@example.com", "Profile L");
        // Modifies nothing except setting the flag to false; the call is made to get the pin that
        // linkProfile needs.
        String vPin = ServerService.modifyProfile(vProfile, null, null, null, null, null, null, false, null, null).getNip();

        assertEquals(TaskMessage.Result.SUCCESS, ServerService.unlinkProfile(vProfile, null).getResult());
        // A second unlink of the same profile is refused with INVALID_PROFILEUUID.
        assertEquals(UnlinkProfileMessage.ErrorCode.INVALID_PROFILEUUID, ServerService.unlinkProfile(vProfile, null).getErrorCode());
        // A wrong pin is refused before the right one is tried.
        assertEquals(TaskMessage.Result.ERROR, ServerService.linkProfile("Profile L", "wrong", null).getResult());
        assertEquals(TaskMessage.Result.SUCCESS, ServerService.linkProfile("Profile L", vPin, null).getResult());
    }

    @Test
    void openRefreshAndCloseConnection() throws Exception
    {
        String vProfile = createProfile("v2.connection@example.com", "Profile C");
        OpenConnectionMessage vOpened = ServerService.openConnection(vProfile, null);
        // A second open while the first connection is still open gives PROFILE_ALREADY_CONNECTED.
        assertEquals(OpenConnectionMessage.ErrorCode.PROFILE_ALREADY_CONNECTED, ServerService.openConnection(vProfile, null).getErrorCode());

        assertEquals(TaskMessage.Result.SUCCESS, ServerService.refreshConnection(vOpened.getConnectionUUID(), null).getResult());
        assertEquals(TaskMessage.Result.SUCCESS, ServerService.closeConnection(vOpened.getConnectionUUID(), null).getResult());
        // Closing the same connection a second time gives CONNECTION_ALREADY_CLOSED.
        assertEquals(CloseConnectionMessage.ErrorCode.CONNECTION_ALREADY_CLOSED, ServerService.closeConnection(vOpened.getConnectionUUID(), null).getErrorCode());
    }

    @Test
    void filesSentComeBackAndFillTheFilesTree() throws Exception
    {
        String vProfile = createProfile("v2.files@example.com", "Profile F");
        File vNotes = file("notes.txt", "A text written in a session.".getBytes());
        assertEquals(TaskMessage.Result.SUCCESS, ServerService.sendFilesToCloud(vProfile, "machine", new ArrayList<>(List.of(vNotes)), null).getResult());

        File vDownloads = folder();
        List<File> vFiles = ServerService.getFilesFromCloud(vProfile, vDownloads, null).getDownloadedFileLst();
        // Exactly one file comes back, under its original name, in the downloads folder.
        assertEquals(List.of(new File(vDownloads, "notes.txt")), vFiles);
        assertEquals("A text written in a session.", Files.readString(vFiles.get(0).toPath()));

        // The files tree is read into a different folder and must list notes.txt by its relative
        // path.
        assertTrue(ServerService.getFilesTree("Application", null).getFilesTreeXml(folder().getPath()).getXmlFilesList().stream()
            .anyMatch(f -> f.getXmlRelativeFilePath().equals("notes.txt")));
    }

    @Test
    void picturesSentComeBack() throws Exception
    {
        String vProfile = createProfile("v2.picture@example.com", "Profile P");
        // The name ends in .png but the bytes are plain text, and the result is PICTURE_EXTENSION.
        SendPictureToCloudMessage vText = ServerService.sendPictureToCloud(vProfile, SendPictureToCloudTask.Tag.AVATAR, file("a.png", "text".getBytes()), null);
        assertEquals(SendPictureToCloudMessage.ErrorCode.PICTURE_EXTENSION, vText.getErrorCode());
        assertEquals(TaskMessage.Result.SUCCESS, ServerService.sendPictureToCloud(vProfile, SendPictureToCloudTask.Tag.AVATAR, file("a.png", PNG), null).getResult());

        List<File> vPictures = ServerService.getPictureFromCloud(vProfile, folder(), null).getDownloadedPictureLst();
        // Compares the downloaded bytes with the PNG bytes that were sent.
        assertTrue(java.util.Arrays.equals(PNG, Files.readAllBytes(vPictures.get(0).toPath())));
    }

    @Test
    void reportSessionsAndRecoveryMailShowInTheMessages() throws Exception
    {
        String vProfile = createProfile("v2.messages@example.com", "Profile M");
        Report vReport = new Report();
        // A single succeeded entry is enough for the report to be accepted.
        vReport.addEntry("Test", "Tag", com.ht.serverservice.report.ReportStatus.STATUS_SUCCEED, "done");
        assertEquals(TaskMessage.Result.SUCCESS, ServerService.sendReport(vReport, null).getResult());
        WritingSessions vSessions = new WritingSessions();
        vSessions.addWritingSession(LocalDateTime.now().minusHours(1), LocalDateTime.now());
        assertEquals(TaskMessage.Result.SUCCESS, ServerService.sendWritingSessions(vProfile, vSessions, null).getResult());
        assertEquals(TaskMessage.Result.SUCCESS, ServerService.sendPasswordRecoveryMail("v2.messages@example.com", "fr", null).getResult());

        List<String> vTexts = ServerService.getMessages(null).getMessages(folder().getPath()).getMessageLst().stream().map(m -> m.getText()).toList();
        // The count in the expected text is 1 because exactly one session was added above.
        assertTrue(vTexts.contains("1 writing sessions received for " + vProfile));
        // The expected text includes both the address and the language code that were passed in.
        assertTrue(vTexts.contains("Password recovery mail sent to v2.messages@example.com (fr)"));
    }
}
