/*
 * The v3 jobs through ServerService: sign up, sign in, sign out, lost password, and the field
 * errors of a client error.
 */
package com.ht.serverservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ht.serverservice.apiv3.inputfields.SignUpField;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import stub.StubServer;

/**
 * The tests share one server and its users for the whole run, because StubServerTest starts it
 * only once, so each test signs up its own email address and the tests cannot collide whatever
 * order they run in.
 */
public class ApiV3Test extends StubServerTest
{
    @Test
    void signUpThenTakenEmailGivesFieldError() throws Exception
    {
        // The password and its confirmation match here, so the sign-up succeeds and the email
        // counts as taken for the second call.
        TaskMessage vFirst = ServerService.signUp("v3.signup@example.com", PASSWORD, PASSWORD, "Teacher", "Jane", "Doe", Locale.CANADA, null);
        assertEquals(TaskMessage.Result.SUCCESS, vFirst.getResult());

        // This call reuses the email and also sends a confirmation that differs from the password,
        // so one answer must carry two field errors at once.
        TaskMessage vSecond = ServerService.signUp("v3.signup@example.com", PASSWORD, "other", "Teacher", "Jane", "Doe", Locale.CANADA, null);
        assertEquals(TaskMessage.Result.ERROR, vSecond.getResult());
        List<InputField> vErrors = vSecond.getTaskErrors();
        // The names are sorted before the comparison, so the check holds whatever order the errors
        // come back in.
        assertEquals(List.of("email", "password"), vErrors.stream().map(InputField::getName).sorted().toList());
        // getErrorMsg gives an array of messages for each field, and only the email field's
        // messages are checked here.
        assertArrayEquals(new String[] { "The email has already been taken." }, vErrors.stream().filter(e -> e.getName().equals("email")).findFirst().get().getErrorMsg());
        // The field name is localized: the French name of the email field is checked without any
        // call to the server.
        assertEquals("Courriel", SignUpField.Type.EMAIL.getName(Locale.FRANCE));
    }

    @Test
    void signInSetsTheAccessTokenAndWrongPasswordIsRefused() throws Exception
    {
        ServerService.signUp("v3.signin@example.com", PASSWORD, PASSWORD, "Teacher", "Jane", "Doe", Locale.CANADA, null);

        // With a known email but a wrong password, the first field error must name the password
        // field.
        TaskMessage vWrong = ServerService.signIn("v3.signin@example.com", "wrong", false, null);
        assertEquals(TaskMessage.Result.ERROR, vWrong.getResult());
        assertEquals("password", vWrong.getTaskErrors().get(0).getName());

        // Sign-in is asked with remember-me on, and the token it gets is kept in the static
        // AccessToken.Token that the next lines read.
        assertEquals(TaskMessage.Result.SUCCESS, ServerService.signIn("v3.signin@example.com", PASSWORD, true, null).getResult());
        assertEquals("Bearer", AccessToken.Token.getType());
        // The expiry date must lie after the current time.
        assertTrue(AccessToken.Token.getExpiredDate().getTime() > System.currentTimeMillis());
    }

    @Test
    void signOutRevokesTheToken() throws Exception
    {
        // signUpAndIn leaves the new user's token in AccessToken.Token, and signOut sends that
        // token.
        signUpAndIn("v3.signout@example.com");

        assertEquals(TaskMessage.Result.SUCCESS, ServerService.signOut(null).getResult());
        // The same token is sent a second time after it was revoked, so this sign-out must be
        // refused with the unauthenticated message.
        TaskMessage vAgain = ServerService.signOut(null);
        assertEquals(TaskMessage.Result.ERROR, vAgain.getResult());
        assertEquals("Unauthenticated.", vAgain.getTaskMessage());
    }

    @Test
    void lostPasswordKnowsOnlySignedUpEmails() throws Exception
    {
        ServerService.signUp("v3.lost@example.com", PASSWORD, PASSWORD, "Teacher", "Jane", "Doe", Locale.CANADA, null);

        assertEquals(TaskMessage.Result.SUCCESS, ServerService.lostPassword("v3.lost@example.com", null).getResult());
        // An email that was never signed up gives an error on the email field.
        TaskMessage vUnknown = ServerService.lostPassword("nobody@example.com", null);
        assertEquals(TaskMessage.Result.ERROR, vUnknown.getResult());
        assertEquals("email", vUnknown.getTaskErrors().get(0).getName());
    }

    @Test
    void serverDownGivesError() throws Exception
    {
        // Stopping the server makes every request fail. The finally block restarts it on port 80,
        // so later tests in the same run can still reach it.
        StubServer.stop();
        try
        {
            TaskMessage vDown = ServerService.signIn("v3.down@example.com", PASSWORD, false, null);
            assertEquals(TaskMessage.Result.ERROR, vDown.getResult());
            // The report's XML must name the NULL_SERVER result.
            assertTrue(vDown.getReport().toXml().contains("Result :NULL_SERVER"));
            // A v4 request must fail in the same way while the server is down.
            assertEquals(TaskMessage.Result.ERROR, ServerService.getProfessions(Locale.CANADA, null).getResult());
        }
        finally
        {
            StubServer.start(80);
        }
    }
}
