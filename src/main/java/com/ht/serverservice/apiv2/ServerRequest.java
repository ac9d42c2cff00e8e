/*
 * Sends API v2 commands to the configured server and returns the Data field of its reply. A
 * command code, an Identifier built from this machine and the current ServerSetting, and JSON data
 * go into a JSON envelope. The envelope is encrypted and posted as multipart form data, optionally
 * with files, and the reply is URL-decoded and decrypted. All state is static and shared. The
 * static initializer gathers machine info once and installs a PRODUCTION default with null product
 * fields. setServerSetting then replaces both the setting and the Identifier. Each post starts a
 * timer that reports BUSY to the listener if the response is slow.
 */
package com.ht.serverservice.apiv2;

import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.ServerSetting;
import com.ht.serverservice.apiv2.crypt.EncryptTool;
import com.ht.serverservice.apiv2.param.Apiv2Exception;
import com.ht.serverservice.apiv2.param.ComputerInfo;
import com.ht.serverservice.apiv2.param.ComputerInfoRetrieverAndroid;
import com.ht.serverservice.apiv2.param.ComputerInfoRetrieverOSX;
import com.ht.serverservice.apiv2.param.ComputerInfoRetrieverWindows;
import com.ht.serverservice.apiv2.param.Identifier;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest
{
    /**
     * The same value encrypts outgoing envelopes and decrypts replies in requestCryptData.
     */
    private final static String CRYPT_PASSWORD = "CRYPT_PASSWORD_PLACEHOLDER";
    /**
     * isServerAvailable compares the whole ping body to this text with equals, so any extra
     * characters or whitespace give false.
     */
    private final static String DEFAULT_PING_RESPONSE = "Connection Succeeded";
    /**
     * Stays null when machine info could not be gathered; the failure is then kept in
     * mComputerInfoException.
     */
    private static ComputerInfo mComputerInfo; // SHARED    
    private static Apiv2Exception mComputerInfoException; // SHARED
    /**
     * mServerSetting and mIdentifier are replaced together by setServerSetting, so the identifier
     * always reflects the current setting's product fields.
     */
    private static ServerSetting mServerSetting; // SHARED
    private static Identifier mIdentifier; // SHARED
    /**
     * The ServerState a decrypted reply must carry for sendCryptData to return its Data; any other
     * value, including SERVER_STATE_ERROR, yields null.
     */
    public static final int SERVER_STATE_ACTIVE = 101;
    public static final int SERVER_STATE_ERROR = 102;
    // API V2 commands
    public static final int CMD_ACTIVE_LICENSE = 200;
    /**
     * Codes run consecutively from 200; callers pass one as pServerRequestCode, and sendCryptData
     * puts it in the envelope's Command field.
     */
    public static final int CMD_GET_BUYLINK = 201;
    public static final int CMD_GET_FILES_TREE = 202;
    public static final int CMD_GET_LICENSE = 203;
    public static final int CMD_SEND_PASSWORD_RECOVERY_MAIL = 204;
    public static final int CMD_SEND_REPORT = 205;
    public static final int CMD_GET_MESSAGES = 206;
    public static final int CMD_GET_READY_TO_ACTIVATE_ACCOUNTS = 207;
    public static final int CMD_SEND_FILES_TO_CLOUD = 208;
    public static final int CMD_GET_PROFILES = 209;
    public static final int CMD_GET_FILES_FROM_CLOUD = 210;
    public static final int CMD_MODIFY_PROFILE = 211;
    public static final int CMD_CREATE_PROFILE = 212;
    public static final int CMD_LINK_PROFILE = 213;
    public static final int CMD_UNLINK_PROFILE = 214;
    public static final int CMD_OPEN_CONNECTION = 215;
    public static final int CMD_REFRESH_CONNECTION = 216;
    public static final int CMD_CLOSE_CONNECTION = 217;
    public static final int CMD_SEND_PICTURE_TO_CLOUD = 218;
    public static final int CMD_GET_PICTURE_FROM_CLOUD = 219;
    public static final int CMD_SEND_WRITING_SESSIONS = 220;
    /**
     * If the decoded reply contains this doctype, requestCryptData treats it as an HTML error page
     * and returns null instead of decrypting it.
     */
    public static final String HTTP_ERROR_HEADER = "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">";

    static
    {
        try
        {
            // Android is checked first. Any other system whose name does not contain "Windows",
            // Linux included, falls to the OSX retriever.
            String vOperatingSystem = System.getProperty("os.name");

            if (ComputerInfoRetrieverAndroid.isAndroid())
                mComputerInfo = ComputerInfoRetrieverAndroid.getComputerInfo();
            else if (vOperatingSystem.contains("Windows"))
                mComputerInfo = ComputerInfoRetrieverWindows.getComputerInfo();
            else
                mComputerInfo = ComputerInfoRetrieverOSX.getComputerInfo();
        }
        catch (Apiv2Exception pException)
        {
            // The failure is stored rather than thrown, so class loading still succeeds;
            // getUniqueIdentifier and setServerSetting rethrow it later.
            mComputerInfoException = pException;
        }

        // Default setting
        mServerSetting = new ServerSetting(null, null, null, ServerSetting.Mode.PRODUCTION, null, 20000);

        // Built from the default setting, so product, application and version are null until
        // setServerSetting is called.
        mIdentifier = new Identifier
        (
            mServerSetting.getProductUuid(),
            mServerSetting.getApplicationUuid(),
            mServerSetting.getProductVersion(),
            mComputerInfo
        );
    }

    /**
     * Feeds Param4, Param3, Param2 and Param1 into MD5 in that order, using the platform default
     * charset, so reordering them changes every identifier. The digest is read as an unsigned
     * BigInteger and printed in uppercase hex, which drops leading zeros: a digest starting with
     * byte 0x0A gives 31 characters, not 32.
     */
    public static String getUniqueIdentifier() throws Apiv2Exception
    {
        if (mComputerInfoException != null) throw mComputerInfoException;

        MessageDigest vDigest;

        try
        {
            vDigest = MessageDigest.getInstance("MD5");
            vDigest.update(mComputerInfo.Param4.getBytes());
            vDigest.update(mComputerInfo.Param3.getBytes());
            vDigest.update(mComputerInfo.Param2.getBytes());
            vDigest.update(mComputerInfo.Param1.getBytes());

            BigInteger vResult = new BigInteger(1, vDigest.digest());
            return vResult.toString(16).toUpperCase(); // Hash
        }
        catch (NoSuchAlgorithmException vException)
        {
            return null;
        }
    }

    /**
     * When machine info failed, this throws before assigning, so the default setting stays in
     * place.
     */
    public static void setServerSetting(ServerSetting pServerSetting) throws Apiv2Exception
    {
        if (mComputerInfoException != null) throw mComputerInfoException;

        mServerSetting = pServerSetting;

        mIdentifier = new Identifier
        (
            mServerSetting.getProductUuid(),
            mServerSetting.getApplicationUuid(),
            mServerSetting.getProductVersion(),
            mComputerInfo
        );
    }

    /**
     * Posts an empty multipart body to the mode's ping address. A null response, which doPost
     * returns after an IOException, gives false, as does any body other than
     * DEFAULT_PING_RESPONSE.
     */
    public static boolean isServerAvailable(ServerService.ServerServiceMessageListener pServerInterface)
    {
        try
        {
            HttpResponse vHttpResponse = doPost(mServerSetting.getMode().getPingUrl(), null, pServerInterface);

            if (vHttpResponse == null)
                return false;

            String vResponse = EntityUtils.toString(vHttpResponse.getEntity());

            if ((vResponse != null) && (vResponse.equals(DEFAULT_PING_RESPONSE)))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Data is sent as the JSON text of pServerRequest, not as a nested object, and Mode is sent as
     * the code from Mode.toString. Any JSON or encryption failure, and any reply without an active
     * ServerState, gives null.
     */
    public static String sendCryptData(int pServerRequestCode, JSONObject pServerRequest, Map<String, File> pFileLst, ServerService.ServerServiceMessageListener pServerInterface)
    {
        try
        {
            JSONObject vRequest = new JSONObject();
            vRequest.put("Command", pServerRequestCode);
            vRequest.put("Identifier", mIdentifier.toXml());
            vRequest.put("Data", pServerRequest.toString());
            vRequest.put("Mode",  mServerSetting.getMode().toString());

            JSONObject vResponse = requestCryptData(vRequest, pFileLst, pServerInterface);

            // A reply missing ServerState or Data throws JSONException here, which the catch below
            // turns into null.
            if ((vResponse != null) && (vResponse.getInt("ServerState") == SERVER_STATE_ACTIVE) && (vResponse.getString("Data") != null))
            {
                return vResponse.getString("Data");
            }
            else
            {
                return null;
            }
        }
        catch (JSONException | Apiv2Exception e)
        {
            return null;
        }
    }
    
    /**
     * Puts the encrypted envelope in the text field "data", adds each file under its own key and
     * posts to the APIV2 request script. A file keyed "data" replaces the encrypted payload, since
     * both share one map. Every Throwable ends in null, including a null HttpResponse from doPost
     * and a reply that fails to decrypt or parse.
     */
    private static JSONObject requestCryptData(JSONObject pJsonData, Map<String, File> pFileLst, ServerService.ServerServiceMessageListener pServerInterface)
    {
        try
        {
            Map<String, Object> vKeyValuePairs = new HashMap<>();
            String vCryptData = EncryptTool.encrypt(pJsonData.toString(), CRYPT_PASSWORD);
            vKeyValuePairs.put("data", vCryptData);
            if ((pFileLst != null) && (!pFileLst.isEmpty()) )
            {
                for (Iterator<String> itKeys = pFileLst.keySet().iterator(); itKeys.hasNext();)
                {
                    String vKey = itKeys.next();
                    vKeyValuePairs.put(vKey, pFileLst.get(vKey));
                }
            }
            HttpResponse vHttpResponse = doPost(mServerSetting.getMode().getLoginUrl(ServerSetting.Mode.ApiVersion.APIV2), vKeyValuePairs, pServerInterface);
            // The body is URL-decoded before the error-page check and before decryption.
            String vResponse = URLDecoder.decode(EntityUtils.toString(vHttpResponse.getEntity()));

           if (vResponse.contains(HTTP_ERROR_HEADER))
           {
               return null;
           }
           else 
           {
               return new JSONObject(EncryptTool.decrypt(vResponse, CRYPT_PASSWORD));
           }
        }
        catch (Throwable mException)
        {
            return null;
        }
    }

    /**
     * Builds a new client per call and applies the setting's proxy to the post. A null or empty
     * map gives an empty multipart body. The timer fires once after the configured delay and hands
     * the listener a BUSY message together with this HttpPost. On IOException the post is aborted
     * and null is returned.
     */
    private static HttpResponse doPost(String pUrl, Map<String, Object> pKeyValuePairs, final ServerService.ServerServiceMessageListener pServerInterface)
    {
        CloseableHttpClient httpclient = HttpClientBuilder.create().setDefaultRequestConfig(RequestConfig.custom().build()).build();

        final HttpPost httppost = new HttpPost(pUrl);
        httppost.setConfig(RequestConfig.custom().setProxy(mServerSetting.getProxy()).build());

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        if ((pKeyValuePairs != null) && (!pKeyValuePairs.isEmpty()))
        {
            for (Iterator<String> itKeys = pKeyValuePairs.keySet().iterator(); itKeys.hasNext();)
            {
                String vKey = itKeys.next();

                // Values that are neither String nor File are skipped without error.
                if (pKeyValuePairs.get(vKey) instanceof String)
                {
                    builder.addTextBody(vKey, (String) pKeyValuePairs.get(vKey));
                }
                else if (pKeyValuePairs.get(vKey) instanceof File)
                {
                    // Files are sent as binary parts under their map key, whatever their actual
                    // content type.
                    builder.addPart(vKey, new FileBody((File) pKeyValuePairs.get(vKey), ContentType.DEFAULT_BINARY));
                }
            }
        }

        httppost.setEntity(builder.build());

        // Notifies the listener that the server is busy when the request takes too long
        Timer vTimerNotification = new Timer();
        vTimerNotification.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if (pServerInterface != null)
                {
                    pServerInterface.onServerServiceEvent(new ServerMessage(ServerMessage.ServerStatus.BUSY, httppost));
                }
            }
        }, mServerSetting.getServerTimeOutNotification());
        CloseableHttpResponse vHttpResponse = null;
        
        try
        {
           vHttpResponse = httpclient.execute(httppost);
           // The body is read into memory, so the client can be closed before the caller reads it.
           if (vHttpResponse.getEntity() != null)
           {
               vHttpResponse.setEntity(new BufferedHttpEntity(vHttpResponse.getEntity()));
           }
        }
        catch (IOException vException)
        {
            httppost.abort();
            vHttpResponse = null;
        }
        HttpClientUtils.closeQuietly(httpclient);

        // Cancelled whether execute returned or failed; if the delay already passed, the BUSY
        // message has been sent and only the timer thread ends here.
        vTimerNotification.cancel();

        return vHttpResponse;
    }
}
