/*
 * The v4 jobs through ServerService: add picture and professions by country code.
 */
package com.ht.serverservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ht.serverservice.apiv4.dtoobjects.AddPictureDTO;
import com.ht.serverservice.apiv4.dtoobjects.ProfessionDTO;

import java.util.Locale;

import org.junit.jupiter.api.Test;

public class ApiV4Test extends StubServerTest
{
    @Test
    void addPictureNeedsASignedInUserAndAPng() throws Exception
    {
        // The access token is static and shared across tests, so signing out first makes sure no
        // token from an earlier test is still in place.
        ServerService.signOut(null);
        TaskMessage vSignedOut = ServerService.addPicture(file("avatar.png", PNG), null);
        assertEquals("Unauthenticated.", vSignedOut.getTaskMessage());

        signUpAndIn("v4.picture@example.com");
        // These bytes do not begin with the PNG signature even though the name ends in .png, so
        // the error must name the file field.
        TaskMessage vText = ServerService.addPicture(file("avatar.png", "text".getBytes()), null);
        assertEquals(TaskMessage.Result.ERROR, vText.getResult());
        assertEquals("file", vText.getTaskErrors().get(0).getName());

        TaskMessage vAdded = ServerService.addPicture(file("avatar.png", PNG), null);
        assertEquals(TaskMessage.Result.SUCCESS, vAdded.getResult());
        // The first task result is an AddPictureDTO, and it must hold a non-empty uuid.
        assertFalse(((AddPictureDTO) vAdded.getTaskResults().get(0)).getUuid().isEmpty());
    }

    @Test
    void professionsPerCountry() throws Exception
    {
        // Locale.FRANCE has the country code FR, and that country's list has three professions.
        TaskMessage vFrance = ServerService.getProfessions(Locale.FRANCE, null);
        assertEquals(3, vFrance.getTaskResults().size());
        ProfessionDTO vFirst = (ProfessionDTO) vFrance.getTaskResults().get(0);
        // One ProfessionDTO holds both descriptions, and getDescription picks one by the locale it
        // is given.
        assertEquals("Speech therapist", vFirst.getDescription(Locale.ENGLISH));
        assertEquals("Orthophoniste", vFirst.getDescription(Locale.FRANCE));
        assertEquals(ProfessionDTO.Category.PROFESSIONAL, vFirst.getCategory());

        // Locale.JAPAN has the country code JP, which has no profession list, so the call fails
        // with a message that names the code.
        TaskMessage vNone = ServerService.getProfessions(Locale.JAPAN, null);
        assertEquals(TaskMessage.Result.ERROR, vNone.getResult());
        assertEquals("No professions for country code JP.", vNone.getTaskMessage());
    }
}
