/*
 * Describes the one field of a lost-password form: the Type enum maps between the field's wire
 * key, its constant and an English or French label, and LostPasswordField keeps one Type while
 * handing its key to InputField as the field name, along with the error messages.
 */
package com.ht.serverservice.apiv3.inputfields;

import com.ht.serverservice.InputField;

import java.util.Locale;

public class LostPasswordField extends InputField {
    private Type mType;

    public enum Type {
        EMAIL("Email", "Courriel");

        private String mNameEn;
        private String mNameFr;

        Type(String nameEn, String nameFr) {
            mNameEn = nameEn;
            mNameFr = nameFr;
        }

        @Override
        public String toString() {
            switch(this) {
                case EMAIL: return "email";
                default: throw new IllegalArgumentException();
            }
        }

        public static Type getType(String value) {
            switch(value) {
                case "email": return EMAIL;
                default: throw new IllegalArgumentException();
            }
        }

        public String getName(Locale locale) {
            // The test compares languages, so Locale.FRENCH and Locale.FRANCE select French;
            // any other locale gets the English label.
            if (locale != null && locale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
                return mNameFr;
            } else {
                return mNameEn;
            }
        }
    }

    public LostPasswordField(Type type, String[] errorMsg) {
        super(type.toString(), errorMsg);
        mType = type;
    }

    public Type getType() {
        return mType;
    }
}
