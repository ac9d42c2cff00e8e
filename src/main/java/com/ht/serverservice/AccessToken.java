/*
 * Holds an access token string, its type and an expiry timestamp kept as text, with a shared
 * static instance that starts with empty values.
 */
package com.ht.serverservice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AccessToken
{
    public static AccessToken Token = new AccessToken("", "", "");

    private String mToken;
    private String mType;
    private String mExpiredDate;

    public AccessToken(String iToken, String iType, String iExpiredDate)
    {
        mToken = iToken;
        mType = iType;
        mExpiredDate = iExpiredDate;
    }

    /**
     * Type comes first, then a space, then the token: type "T" and token "abc" give "T abc".
     */
    public String toString()
    {
        return mType + " " + mToken;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getType()
    {
        return mType;
    }

    /**
     * Parses the stored text on each call with pattern yyyy-MM-dd HH:mm:ss in the default time
     * zone; text that does not begin in that form throws ParseException.
     */
    public Date getExpiredDate() throws ParseException
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mExpiredDate);
    }
}
