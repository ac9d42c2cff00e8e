/*
 * Sends one authenticated API v3 request and wraps the outcome as a response category plus the
 * decoded JSON body. sendData picks doPost or doGet from the command's method and builds the URL
 * from the shared static ServerSetting and the command's route. It then sorts the HTTP status into
 * SUCCESS, CLIENTERROR or SERVERERROR. Both senders attach the static AccessToken.Token as the
 * Authorization header and, while the call blocks, use a Timer to send BUSY events to the
 * listener.
 */
package com.ht.serverservice.apiv3;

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
import org.apache.http.ParseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest
{
	/**
	 * Only 2xx maps to SUCCESS and only 4xx to CLIENTERROR; every other status and every caught
	 * failure yields SERVERERROR.
	 */
	public enum ServerResponse
	{
		SUCCESS,
		CLIENTERROR,
		SERVERERROR
	}
	
	public enum Command
	{
		SIGN_IN, SIGN_OUT, SIGN_UP, LOST_PASSWORD;
		
        /**
         * The route is appended to the API v3 login URL from the current ServerSetting to form the
         * request URL.
         */
        public String getRoute()
        {
            switch(this)
            {
	            case SIGN_IN:
	                return "auth/signin";
	            case SIGN_OUT:
	                return "auth/signout";
	            case SIGN_UP:
	            	return "auth/signup";
	            case LOST_PASSWORD:
		            return "password/create";
	            default:
	                throw new IllegalArgumentException();
            }
        }

        /**
         * All four commands return POST, so with the current set sendData always goes through
         * doPost.
         */
        public String getMethod()
        {
        	switch(this)
            {
                case SIGN_IN:
                case SIGN_OUT:
                case SIGN_UP:
                case LOST_PASSWORD:
                	return "POST";
                default:
                    throw new IllegalArgumentException();
            }
        }
	}
	
	/**
	 * Shared by all requests and read at call time for the URL mode, proxy and busy interval, so
	 * setServerSetting affects every request sent afterwards.
	 */
	private static ServerSetting mServerSetting = new ServerSetting(null, null, null, ServerSetting.Mode.PRODUCTION, null, 20000);
	
	private ServerResponse mResponseCode;
	private JSONObject mResponseData;
	
	public ServerRequest(ServerResponse responseCode, JSONObject responseData)
	{
		mResponseCode = responseCode;
		mResponseData = responseData;
	}
	
	public static void setServerSetting(ServerSetting settings)
	{
		mServerSetting = settings;
	}
	
	/**
	 * Blocks until the HTTP call finishes. A 2xx or 4xx body is URL-decoded as UTF-8 before JSON
	 * parsing, so a body of %7B%7D becomes {} and then an empty JSONObject. 1xx and 3xx statuses
	 * are only printed and, like 5xx, fall through to SERVERERROR with null data. No response,
	 * IOException, ParseException, JSONException and a malformed %-escape (IllegalArgumentException)
	 * do the same, the exceptions after their stack trace is printed.
	 */
	public static ServerRequest sendData(Command command, Map<String, Object> data, ServerService.ServerServiceMessageListener serverInterface)
	{
		HttpResponse request = null;
		try
		{
			if(command.getMethod().equals("POST"))
				request = doPost(mServerSetting.getMode().getLoginUrl(ServerSetting.Mode.ApiVersion.APIV3) + command.getRoute(), data, serverInterface);
			else if(command.getMethod().equals("GET"))
				request = doGet(mServerSetting.getMode().getLoginUrl(ServerSetting.Mode.ApiVersion.APIV3) + command.getRoute(), serverInterface);
			
			// No response when the request could not be executed
			if(request == null)
				return new ServerRequest(ServerResponse.SERVERERROR, null);
				
			//Manage success or error connection
			final int statusCode = request.getStatusLine().getStatusCode();
			if(statusCode >= 100 && statusCode <= 199) //Informational
			{
				System.out.println("status code: " + statusCode);
	        }
			else if(statusCode >= 200 && statusCode <= 299) //Success
		    {
				return new ServerRequest(ServerResponse.SUCCESS, new JSONObject(URLDecoder.decode(EntityUtils.toString(request.getEntity()), StandardCharsets.UTF_8.name())));
		    }
			else if(statusCode >= 300 && statusCode <= 399) //Redirection
		    {
				System.out.println("status code: " + statusCode);
		    }
			else if(statusCode >= 400 && statusCode <= 499) //Client error
		    {
				return new ServerRequest(ServerResponse.CLIENTERROR, new JSONObject(URLDecoder.decode(EntityUtils.toString(request.getEntity()), StandardCharsets.UTF_8.name())));
		    }
		}
		catch (IOException | ParseException | JSONException | IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		
		//Server Error
		return new ServerRequest(ServerResponse.SERVERERROR, null);
	}
	
	public ServerResponse getResponseCode()
	{
		return mResponseCode;
	}
	
	public JSONObject getResponseData()
	{
		return mResponseData;
	}
	
	/**
	 * Builds a multipart POST from kvPairs: String values become text parts and File values become
	 * binary file parts. Values of any other type are skipped, and a null or empty map sends an
	 * empty multipart body. Returns null if execute or reading the body throws IOException, after
	 * aborting the request.
	 */
	private static HttpResponse doPost(String url, Map<String, Object> kvPairs, ServerService.ServerServiceMessageListener serverInterface)
	{
        final CloseableHttpClient client = HttpClientBuilder.create().setDefaultRequestConfig(RequestConfig.custom().build()).build();
        HttpPost httppost = new HttpPost(url);

        // The per-request config sets only the proxy from the current setting.
        httppost.setConfig(RequestConfig.custom().setProxy(mServerSetting.getProxy()).build());
        httppost.addHeader("Authorization", AccessToken.Token.toString());
        
        final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        
        if(kvPairs != null && !kvPairs.isEmpty())
	        for (Iterator<String> itKeys = kvPairs.keySet().iterator(); itKeys.hasNext();)
	        {
	        	String inputFieldType = itKeys.next();
	        	if(kvPairs.get(inputFieldType) instanceof String)
	        		builder.addTextBody(inputFieldType, (String)kvPairs.get(inputFieldType));
	        	else if(kvPairs.get(inputFieldType) instanceof File)
	        		builder.addPart(inputFieldType, new FileBody((File)kvPairs.get(inputFieldType), ContentType.DEFAULT_BINARY));
	        }
        
        httppost.setEntity(builder.build());
        
        // Sends BUSY with the pending request after the notification interval and then again at
        // each interval, so a listener learns of a slow call while execute blocks this thread. The
        // timer is cancelled once execute returns or throws.
        Timer timer = new Timer();
        timer.schedule(new TimerTask()
	    {
			@Override
			public void run()
			{
				if(serverInterface != null)
					serverInterface.onServerServiceEvent(new ServerMessage(ServerMessage.ServerStatus.BUSY, httppost));
			}
	    }
	    , mServerSetting.getServerTimeOutNotification(), mServerSetting.getServerTimeOutNotification());
        
        CloseableHttpResponse response = null;
        try
        {
            response = client.execute(httppost);
            // The body is read into memory, so the client can be closed before sendData reads it.
            if (response.getEntity() != null)
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
        }
        catch (IOException e)
        {
            httppost.abort();
            response = null;
        }
        
        HttpClientUtils.closeQuietly(client);
        timer.cancel();
        return response;
    }
	
	/**
	 * Works like doPost without a body, but the timer here is given only a delay, so at most one
	 * BUSY event is sent if the call outlasts the interval.
	 */
	private static HttpResponse doGet(String url, ServerService.ServerServiceMessageListener serverInterface)
	{
        final CloseableHttpClient client = HttpClientBuilder.create().setDefaultRequestConfig(RequestConfig.custom().build()).build();
        HttpGet httpget = new HttpGet(url);
        
        httpget.setConfig(RequestConfig.custom().setProxy(mServerSetting.getProxy()).build());
        httpget.addHeader("Authorization", AccessToken.Token.toString());

        Timer timer = new Timer();
        timer.schedule(new TimerTask()
	    {
			@Override
			public void run()
			{
				if(serverInterface != null)
					serverInterface.onServerServiceEvent(new ServerMessage(ServerMessage.ServerStatus.BUSY, httpget));
			}
	    }
	    , mServerSetting.getServerTimeOutNotification());
        
        CloseableHttpResponse response = null;
        try
        {
            response = client.execute(httpget);
            // The body is read into memory, so the client can be closed before sendData reads it.
            if (response.getEntity() != null)
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
        }
        catch (IOException e)
        {
        	httpget.abort();
        	response = null;
        }
        
        HttpClientUtils.closeQuietly(client);
        timer.cancel();
        return response;
    }
}
