/*
 * Wraps the additional-details object of an add-picture reply; getUuid reads its uuid field and
 * returns null when that lookup throws JSONException.
 */
package com.ht.serverservice.apiv4.dtoobjects;

import com.ht.serverservice.DTOObject;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPictureDTO extends DTOObject {
    JSONObject mDTOObject;

    public AddPictureDTO(JSONObject obj) {
        super(AddPictureDTO.class.getSimpleName());
        mDTOObject = obj;
    }

    public String getUuid() {
        try {
            return mDTOObject.getString("uuid");
        } catch (JSONException e) {
            return null;
        }
    }
}
