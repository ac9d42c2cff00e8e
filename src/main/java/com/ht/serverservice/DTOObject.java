/*
 * Carries only a name string, set once at construction.
 */
package com.ht.serverservice;

public class DTOObject
{
    String mDTOName;

    public DTOObject(String iDTOName)
    {
        mDTOName = iDTOName;
    }

    public String getDTOName()
    {
        return mDTOName;
    }
}
