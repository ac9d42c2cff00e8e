/*
 * Wraps a server status with the HTTP request it concerns, so a listener can abort that request
 * through abordConnection, which calls HttpRequestBase.abort.
 */
package com.ht.serverservice;

import org.apache.http.client.methods.HttpRequestBase;

public class ServerMessage
{
    /**
     * BUSY is the only status defined.
     */
    public enum ServerStatus
    {
        BUSY,
    }

    private ServerStatus mServerStatus;
    private HttpRequestBase mHttpRequestBase;

    public ServerMessage(ServerStatus iServerStatus, HttpRequestBase iHttpRequestBase)
    {
        mServerStatus = iServerStatus;
        mHttpRequestBase = iHttpRequestBase;
    }

    public ServerStatus getServerStatus()
    {
        return mServerStatus;
    }

    public void abordConnection()
    {
        mHttpRequestBase.abort();
    }
}
