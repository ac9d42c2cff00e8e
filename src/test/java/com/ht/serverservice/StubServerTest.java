/*
 * Base of the job tests: starts the stand-in server of stubs/ once, in-process on port 80, and
 * points every request layer at it with a LOCALHOST ServerSetting.
 */
package com.ht.serverservice;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;

import stub.StubServer;

public abstract class StubServerTest
{
    /** A 1x1 PNG picture. */
    protected static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    protected static final String PASSWORD = "secret12";
    private static boolean mStarted;

    @BeforeAll
    static void startStub() throws Exception
    {
        if (!mStarted)
        {
            StubServer.start(80);
            ServerService.setServerSetting(new ServerSetting("test-product", "test-application", "2.1", ServerSetting.Mode.LOCALHOST, null, 20000));
            mStarted = true;
        }
    }

    /** Signs up and signs in a new user, whose token is then in AccessToken.Token. */
    protected static void signUpAndIn(String pEmail) throws Exception
    {
        ServerService.signUp(pEmail, PASSWORD, PASSWORD, "Teacher", "Jane", "Doe", java.util.Locale.CANADA, null);
        ServerService.signIn(pEmail, PASSWORD, false, null);
    }

    protected static File file(String pName, byte[] pContent) throws Exception
    {
        File vFile = new File(Files.createTempDirectory("serverservice-test").toFile(), pName);
        Files.write(vFile.toPath(), pContent);
        return vFile;
    }

    protected static File folder() throws Exception
    {
        return Files.createTempDirectory("serverservice-test").toFile();
    }
}
