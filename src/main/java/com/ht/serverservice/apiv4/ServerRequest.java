/*
 * Sends one authorized API v4 call and reduces the HTTP outcome to a ServerRequest holding a
 * ServerResponse category and the decoded body. sendData builds the URL from the shared static
 * ServerSetting's APIV4 base and the Command's route, then hands off to doPost or doGet by the
 * Command's method. Both helpers read the proxy and busy-notice delay from that same setting, add
 * the access token header, and run a Timer that reports BUSY to the listener while the call
 * blocks. setServerSetting replaces that setting for every later request.
 */
package com.ht.serverservice.apiv4;

import com.ht.serverservice.AccessToken;
import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.ServerSetting;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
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

public class ServerRequest {
    public enum ServerResponse {
        SUCCESS,
        CLIENTERROR,
        SERVERERROR
    }

    /**
     * Each command pairs a route under the APIV4 base with an HTTP method; sendData dispatches on
     * the string from getMethod, so a new constant needs a case in both switches.
     */
    public enum Command {
        ADD_PICTURE, // args = none
        GET_PROFESSIONS; // args = country code par exemple = CA



        /**
         * params is read only for GET_PROFESSIONS, whose first element is appended, e.g. "CA"
         * gives platform/professions-by-country-code/CA; a null or empty array there throws.
         */
        public String getRoute(String... params) {
            switch (this) {
                case ADD_PICTURE:
                    return "picture/add-picture";
                case GET_PROFESSIONS:
                    return "platform/professions-by-country-code/" + params[0];
                default:
                    throw new IllegalArgumentException();
            }
        }

        public String getMethod() {
            switch (this) {
                case ADD_PICTURE:
                    return "POST";
                case GET_PROFESSIONS:
                    return "GET";
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Default used until setServerSetting replaces it; it is static, so every doPost and doGet on
     * any thread reads whichever setting is current.
     */
    private static ServerSetting mServerSetting = new ServerSetting(
            null,
            null,
            null,
            ServerSetting.Mode.PRODUCTION,
            null,
            20000);

    private ServerResponse mResponseCode;
    private String mResponseData;

    /**
     * Plain result holder; sendData creates it, with null data on every SERVERERROR.
     */
    public ServerRequest(ServerResponse responseCode, String responseData) {
        mResponseCode = responseCode;
        mResponseData = responseData;
    }

    public static void setServerSetting(ServerSetting settings) {
        mServerSetting = settings;
    }

    public static ServerRequest sendData(Command command,
                                         String[] params,
                                         Map<String, Object> data,
                                         ServerService.ServerServiceMessageListener serverInterface) {
        HttpResponse request = null;
        try
        {
            // Any method other than POST or GET leaves request null, which the check below turns
            // into SERVERERROR.
            if (command.getMethod().equals("POST")) {
                request = doPost(mServerSetting.getMode().getLoginUrl(ServerSetting.Mode.ApiVersion.APIV4) + command.getRoute(params), data, serverInterface);
            } else if (command.getMethod().equals("GET")) {
                request = doGet(mServerSetting.getMode().getLoginUrl(ServerSetting.Mode.ApiVersion.APIV4) + command.getRoute(params), serverInterface);
            }

            // No response when the request could not be executed
            if (request == null) {
                return(new ServerRequest(ServerResponse.SERVERERROR, null));
            }

            // Ranges in order: 1xx and 3xx are printed and then fall through to SERVERERROR; 2xx
            // gives SUCCESS and 4xx CLIENTERROR, both with the body; 5xx and anything else match
            // no branch, so e.g. 302 or 503 both return SERVERERROR with null data.
            int statusCode = request.getStatusLine().getStatusCode();

            // Information
            if (statusCode >= 100 && statusCode <= 199) {
                System.out.println("status code: " + statusCode);
                // Successful
            } else if (statusCode >= 200 && statusCode <= 299) {
                // URLDecoder turns %XX sequences into UTF-8 characters and also every '+' into a
                // space, so a literal plus in the body does not survive.
                return(new ServerRequest(ServerResponse.SUCCESS, URLDecoder.decode(EntityUtils.toString(request.getEntity()), StandardCharsets.UTF_8.name())));
                // Redirection
            } else if (statusCode >= 300 && statusCode <= 399) {
                System.out.println("status code: " + statusCode);
                // Client error
            } else if (statusCode >= 400 && statusCode <= 499) {
                return(new ServerRequest(ServerResponse.CLIENTERROR, URLDecoder.decode(EntityUtils.toString(request.getEntity()), StandardCharsets.UTF_8.name())));
            }
        }
        catch (IOException | IllegalArgumentException e)
        {
            // Failures while reading or decoding the body, such as a malformed %-escape, land
            // here, since doPost and doGet catch execution failures themselves; the trace is
            // printed and SERVERERROR returned.
            e.printStackTrace();
        }

        return(new ServerRequest(ServerResponse.SERVERERROR, null));
    }

    public ServerResponse getResponseCode() { return mResponseCode; }
    public String getResponseData() { return mResponseData; }

    private static HttpResponse doPost(String url,
                                       Map<String, Object> kvPairs,
                                       ServerService.ServerServiceMessageListener serverInterface)
    {
        HttpResponse response = null;
        CloseableHttpClient client = HttpClientBuilder.create()
                .setDefaultRequestConfig(RequestConfig.custom().build()).build();
        HttpPost httppost = new HttpPost(url);
        httppost.setConfig(RequestConfig.custom().setProxy(mServerSetting.getProxy()).build());
        httppost.addHeader("Authorization", AccessToken.Token.toString());

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Only String values become text parts and File values binary file parts, each named by
        // its key; other value types are dropped without notice. A null or empty map still sends
        // an empty multipart body.
        if (kvPairs != null && !kvPairs.isEmpty()) {
            for (Iterator<String> itKeys = kvPairs.keySet().iterator(); itKeys.hasNext();) {
                String inputFieldType = itKeys.next();
                if (kvPairs.get(inputFieldType) instanceof String) {
                    builder.addTextBody(inputFieldType, (String) kvPairs.get(inputFieldType));
                } else if (kvPairs.get(inputFieldType) instanceof File) {
                    builder.addPart(inputFieldType, new FileBody((File) kvPairs.get(inputFieldType), ContentType.DEFAULT_BINARY));
                }
            }
        }

        httppost.setEntity(builder.build());

        // One-shot: if the call is still running after the setting's notification delay in
        // milliseconds, the listener gets a single BUSY message carrying the request; a null
        // listener gets nothing.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (serverInterface != null) {
                    serverInterface.onServerServiceEvent(new ServerMessage(ServerMessage.ServerStatus.BUSY, httppost));
                }
            }
        }, mServerSetting.getServerTimeOutNotification());

        try {
            response = client.execute(httppost);
            // The body is read into memory, so the client can be closed before sendData reads it.
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
        } catch (IOException e) {
            // On an I/O failure, while sending or reading the body, the request is aborted and
            // null is returned, which sendData reports as SERVERERROR.
            httppost.abort();
            response = null;
        }

        HttpClientUtils.closeQuietly(client);
        // Cancelling after execute, whether it succeeded or failed, stops any pending BUSY notice
        // and ends the timer's thread.
        timer.cancel();
        return response;
    }

    private static HttpResponse doGet(String url, ServerService.ServerServiceMessageListener serverInterface)
    {
        HttpResponse response = null;
        CloseableHttpClient client = HttpClientBuilder.create()
                .setDefaultRequestConfig(RequestConfig.custom().build()).build();
        HttpGet httpget = new HttpGet(url);
        httpget.setConfig(RequestConfig.custom().setProxy(mServerSetting.getProxy()).build());
        httpget.addHeader("Authorization", AccessToken.Token.toString());

        Timer timer = new Timer();
        // Unlike doPost, this timer repeats: a BUSY message is sent after the delay and again
        // every delay period until execute returns and the timer is cancelled.
        timer.schedule(new TimerTask() {
            @Override public void run()
            {
                if (serverInterface != null)
                    serverInterface.onServerServiceEvent(new ServerMessage(ServerMessage.ServerStatus.BUSY, httpget));
            }
        }, mServerSetting.getServerTimeOutNotification(), mServerSetting.getServerTimeOutNotification());

        try {
            response = client.execute(httpget);
            // The body is read into memory, so the client can be closed before sendData reads it.
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
        } catch (IOException e) {
            httpget.abort();
            response = null;
        }

        HttpClientUtils.closeQuietly(client);
        timer.cancel();
        return response;
    }
}
