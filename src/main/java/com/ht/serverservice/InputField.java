/*
 * Pairs an input field name with its error message array, which is stored and returned as given,
 * not copied.
 */
package com.ht.serverservice;

public class InputField
{
    private String mName;
    private String[] mErrorMsg;

    public InputField(final String iName, final String[] iErrorMsg)
    {
        mName = iName;
        mErrorMsg = iErrorMsg;
    }

    public String getName()
    {
        return mName;
    }

    public String[] getErrorMsg()
    {
        return mErrorMsg;
    }
}
