/*
 * Wraps one profession object from the professions list and reads its fields on demand. Each
 * getter catches JSONException and falls back to null, or to 0 for the id. The nested Category
 * enum maps the category string to a constant and gives a French or English label for it.
 */
package com.ht.serverservice.apiv4.dtoobjects;

import com.ht.serverservice.DTOObject;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfessionDTO extends DTOObject {
    public enum Category {
        PROFESSIONAL, STUDENT, REGULAR, INSTITUTIONAL;

        /**
         * Matching is exact and case-sensitive. Any other text throws IllegalArgumentException,
         * and a null string throws NullPointerException from the switch.
         */
        public static Category toCategory(String value) {
            switch (value) {
                case "Professional":
                    return Category.PROFESSIONAL;
                case "Student":
                    return Category.STUDENT;
                case "Regular":
                    return Category.REGULAR;
                case "Institutional":
                    return Category.INSTITUTIONAL;
                default:
                    throw new IllegalArgumentException();
            }
        }

        public String toString(Locale lang) {
            // Any locale of language fr, such as fr or fr_FR, gets French; any other locale gets
            // English.
            if (lang.getLanguage().equals(Locale.FRENCH.getLanguage())) {
                switch (this) {
                    case PROFESSIONAL:
                        return "Professionnels";
                    case STUDENT:
                        return "Étudiants";
                    case REGULAR:
                        return "Autres";
                    case INSTITUTIONAL:
                        return "Spécialistes scolaires";
                }
            } else {
                switch (this) {
                    case PROFESSIONAL:
                        return "Professionnals";
                    case STUDENT:
                        return "Students";
                    case REGULAR:
                        return "Others";
                    case INSTITUTIONAL:
                        return "School specialists";
                }
            }
            throw new IllegalArgumentException();
        }
    }

    JSONObject mDTOObject;

    public ProfessionDTO(JSONObject obj) {
        super(ProfessionDTO.class.getSimpleName());
        mDTOObject = obj;
    }

    /**
     * Returns 0 when the lookup throws JSONException.
     */
    public int getId() {
        try {
            return mDTOObject.getInt("id");
        } catch (JSONException e) {
            return 0;
        }
    }

    public String getName() {
        try {
            return mDTOObject.getString("name");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Uses the same locale test as Category.toString: description_fr for a locale of language fr,
     * description_en otherwise.
     */
    public String getDescription(Locale lang) {
        try {
            if (lang.getLanguage().equals(Locale.FRENCH.getLanguage())) {
                return mDTOObject.getString("description_fr");
            } else {
                return mDTOObject.getString("description_en");
            }
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Only JSONException is caught, so an unrecognised category string still throws
     * IllegalArgumentException out of this getter.
     */
    public Category getCategory() {
        try {
            return Category.toCategory(mDTOObject.getString("category"));
        } catch (JSONException e) {
            return null;
        }
    }
}
