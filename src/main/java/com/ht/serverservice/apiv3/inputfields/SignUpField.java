/*
 * Describes the fields of a sign-up form, each with a wire key and English and French labels.
 * toString gives the key sent to or read from the server, getType turns a key back into a
 * constant, and getName picks the label to show; a SignUpField stores its Type and registers the
 * key with InputField along with its error messages.
 */
package com.ht.serverservice.apiv3.inputfields;

import com.ht.serverservice.InputField;

import java.util.Locale;

public class SignUpField extends InputField {
    private Type mType;

    public enum Type {
        EMAIL("Email", "Courriel"),
        PASSWORD("Password", "Mot de passe"),
        PASSWORDCOFIRM("Password confirmation", "Confirmation de mot de passe"),
        PROFESSION("Profession", "Profession"),
        FIRSTNAME("First name", "Prénom"),
        LASTNAME("Last name", "Nom"),
        LANGUAGE("Language", "Langue");

        private String mNameEn;
        private String mNameFr;

        Type(String nameEn, String nameFr) {
            mNameEn = nameEn;
            mNameFr = nameFr;
        }

        /**
         * Keys differ from constant names in places: PASSWORDCOFIRM maps to
         * "password_confirmation" and LANGUAGE to "preferred_language". A new constant needs a
         * case here and the matching one in getType, or toString throws for it.
         */
        @Override
        public String toString() {
            switch(this) {
                case EMAIL:
                    return "email";
                case PASSWORD:
                    return "password";
                case PASSWORDCOFIRM:
                    return "password_confirmation";
                case PROFESSION:
                    return "profession";
                case FIRSTNAME:
                    return "first_name";
                case LASTNAME:
                    return "last_name";
                case LANGUAGE:
                    return "preferred_language";
                default:
                    throw new IllegalArgumentException();
            }
        }

        public static Type getType(String value) {
            switch (value) {
                case "email": return EMAIL;
                case "password": return PASSWORD;
                case "password_confirmation": return PASSWORDCOFIRM;
                case "profession": return PROFESSION;
                case "first_name": return FIRSTNAME;
                case "last_name": return LASTNAME;
                case "preferred_language": return LANGUAGE;
                default:
                    throw new IllegalArgumentException();
            }
        }

        public String getName(Locale locale) {
            // Every French locale, with or without a country, gives French labels, because the
            // test is by language.
            if (locale != null && locale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
                return mNameFr;
            } else {
                return mNameEn;
            }
        }
    }

    public SignUpField(Type type, String[] errorMsg) {
        super(type.toString(), errorMsg);
        mType = type;
    }

    public Type getType() {
        return mType;
    }
}
