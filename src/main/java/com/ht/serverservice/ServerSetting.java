/*
 * Holds the settings a server client runs with: product and application identifiers, a product
 * version, a target Mode, an optional HTTP proxy and a busy-notification delay. Each value is set
 * once in the constructor and read only through getters. Mode turns each deployment target into a
 * wire code and into the endpoint addresses for each API version. ServerRequest reads the mode,
 * proxy and delay on every request.
 */
package com.ht.serverservice;

import org.apache.http.HttpHost;

public class ServerSetting
{
    /**
     * Each constant gives a code string, a login/base address per ApiVersion and a ping address.
     */
    public enum Mode
    {
        PRODUCTION, DEVELOPMENT, LOCALHOST;
        public enum ApiVersion { APIV2, APIV3, APIV4 };

        @Override
        public String toString()
        {
            // Returns a numeric code rather than the constant name; ServerRequest sends this value
            // as the envelope's "Mode" field, so changing it changes what the server receives.
            switch (this)
            {
                case PRODUCTION:
                    return "100";
                case DEVELOPMENT:
                    return "101";
                case LOCALHOST:
                    return "102";
            }

            // Reached only if a constant is added without a case above.
            throw new IllegalArgumentException();
        }

        /**
         * Selects first by API version, then by this mode. The APIV2 entries name a single request
         * script, while the APIV3 and APIV4 entries end in a slash. A version/mode pair with no
         * entry falls through its break to the exception below.
         */
        public String getLoginUrl(ApiVersion pVersion)
        {
            switch (pVersion)
            {
                case APIV2:
                    switch (this)
                    {
                        case PRODUCTION:
                            return "https://service.api.vendor.example/api-v2/server-request.php";
                        case DEVELOPMENT:
                            return "https://service.development.api.america.vendor.example/api-v2/server-request.php";
                        case LOCALHOST:
                            return "http://localhost/501/Cloud/api-v2/server-request.php";
                    }
                    break;
                case APIV3:
                    switch (this)
                    {
                        case PRODUCTION:
                            return "https://service.customers.api.vendor.example/api-v3/";
                        case DEVELOPMENT:
                            return "https://service.development.customers.api.america.vendor.example/api-v3/";
                        case LOCALHOST:
                            return "http://localhost/508/Cloud/public/api-v3/";
                    }
                    break;
                case APIV4:
                    switch (this)
                    {
                        case PRODUCTION:
                            return "https://service.customers.api.vendor.example/api-v4/";
                        case DEVELOPMENT:
                            return "https://service.development.customers.api.america.vendor.example/api-v4/";
                        case LOCALHOST:
                            return "http://localhost/508/Cloud/public/api-v4/";
                    }
                    break;
            }

            throw new IllegalArgumentException();
        }

        /**
         * Does not depend on an ApiVersion: each mode has one ping script, on the same path as its
         * APIV2 request script. ServerRequest.isServerAvailable posts to it.
         */
        public String getPingUrl()
        {
            switch (this)
            {
                case PRODUCTION:
                    return "https://service.api.vendor.example/api-v2/server-ping.php";
                case DEVELOPMENT:
                    return "https://service.development.api.america.vendor.example/api-v2/server-ping.php";
                case LOCALHOST:
                    return "http://localhost/501/Cloud/api-v2/server-ping.php";
            }

            throw new IllegalArgumentException();
        }
    }

    private String mProductUUID;
    private String mApplicationUUID;
    private String mProductVersion;
    private Mode mMode;
    /**
     * May be null, as in ServerRequest's default setting; it is applied to every request config.
     */
    private HttpHost mProxy;
    /**
     * Delay in milliseconds passed to Timer.schedule in ServerRequest.doPost; when it elapses a
     * BUSY message is sent to the listener, but the request itself keeps running.
     */
    private int mServerTimeOutNotification;

    public ServerSetting(String pProductUUID, String pApplicationUUID, String pProductVersion, Mode pMode, HttpHost pProxy, int pServerTimeOutNotification)
    {
        mProductUUID = pProductUUID;
        mApplicationUUID = pApplicationUUID;
        mProductVersion = pProductVersion;
        mMode = pMode;
        mProxy = pProxy;
        mServerTimeOutNotification = pServerTimeOutNotification;
    }

    public String getProductUuid()
    {
        return mProductUUID;
    }

    public String getApplicationUuid()
    {
        return mApplicationUUID;
    }

    public String getProductVersion()
    {
        return mProductVersion;
    }

    public Mode getMode()
    {
        return mMode;
    }

    public HttpHost getProxy()
    {
        return mProxy;
    }

    public int getServerTimeOutNotification()
    {
        return mServerTimeOutNotification;
    }
}
