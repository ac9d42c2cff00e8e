/*
 * Describes the fields of a sign-in form, each enum constant pairing a wire key with English and
 * French labels. toString and getType convert between a constant and its key in both directions,
 * and each SignInField keeps its Type while passing that key, with its error messages, up to
 * InputField.
 */
package com.ht.serverservice.apiv3.inputfields;

import com.ht.serverservice.InputField;

import java.util.Locale;

public class SignInField extends InputField {
    private Type mType;

    public enum Type {
        EMAIL("Email", "Courriel"),
        PASSWORD("Password", "Mot de passe"),
        REMEMBER_ME("Remember me", "Se souvenir de moi");

        private String mNameEn;
        private String mNameFr;

        Type(String nameEn, String nameFr) {
            mNameEn = nameEn;
            mNameFr = nameFr;
        }

        @Override
        public String toString() {
            switch(this) {
                case EMAIL:
                    return "email";
                case PASSWORD:
                    return "password";
                case REMEMBER_ME:
                    return "remember_me";
                default:
                    throw new IllegalArgumentException();
            }
        }

        /**
         * Inverse of toString, e.g. "remember_me" gives REMEMBER_ME; keys are case-sensitive, an
         * unknown key throws IllegalArgumentException and a null key throws NullPointerException
         * from the string switch.
         */
        public static Type getType(String value) {
            switch(value) {
                case "email": return EMAIL;
                case "password": return PASSWORD;
                case "remember_me": return REMEMBER_ME;
                default:
                    throw new IllegalArgumentException();
            }
        }

        public String getName(Locale locale) {
            if (locale != null && locale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
                return mNameFr;
            } else {
                return mNameEn;
            }
        }
    }

    public SignInField(Type type, String[] errorMsg) {
        super(type.toString(), errorMsg);
        mType = type;
    }

    public Type getType() {
        return mType;
    }
}
