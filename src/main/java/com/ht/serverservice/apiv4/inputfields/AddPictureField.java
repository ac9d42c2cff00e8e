/*
 * Describes the fields of an add-picture form, each enum constant pairing a wire key with English
 * and French labels. toString and getType convert between a constant and its key, and each
 * AddPictureField keeps its Type while passing that key, with its error messages, up to
 * InputField.
 */
package com.ht.serverservice.apiv4.inputfields;

import com.ht.serverservice.InputField;

import java.util.Locale;

public class AddPictureField extends InputField {
    private Type mType;

    public enum Type {
        FILE("File", "Fichier"),
        TYPE("Type", "Type");

        private String mNameEn;
        private String mNameFr;

        Type(String nameEn, String nameFr) {
            mNameEn = nameEn;
            mNameFr = nameFr;
        }

        @Override
        public String toString() {
            switch(this) {
                case FILE:
                    return "file";
                case TYPE:
                    return "type";
                default:
                    throw new IllegalArgumentException();
            }
        }

        public static Type getType(String value) {
            switch(value) {
                case "file": return FILE;
                case "type": return TYPE;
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

    public AddPictureField(Type type, String[] errorMsg) {
        super(type.toString(), errorMsg);
        mType = type;
    }

    public Type getType() {
        return mType;
    }
}
