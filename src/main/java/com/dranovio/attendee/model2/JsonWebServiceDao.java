package com.dranovio.attendee.model2;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * This class knows how to connect, send, acquire and parse basic JSON web service
 * responses from the internet.
 */
public final class JsonWebServiceDao extends BaseDao {

	/**
	 * true runs the request on an AsyncTask and returns at once. false runs it on the calling
	 * thread, which blocks until the response is handled.
	 */
	@Override
	public final void send(ServiceRequest request, boolean background) {
			if(background==true){
				// From Honeycomb on, plain execute() runs tasks one at a time, so the pool
				// executor is named to let requests run in parallel.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
				else
					new RequestTask().execute(request);		
			}else{
					executeRequest(request);		
			}
		
	}
	
    
    /**
     * Hands the raw, unread response stream to onResult when parseJson is false.
     */
    public final class ResponseHolder
    {
    	public InputStream stream;
    	public boolean failed;
    	public String etag;
    	
    	public ResponseHolder()
    	{
    		// Starts empty rather than null. A 200 response overwrites it with the ETag header,
    		// which is null when the server sends none.
    		etag="";
    	}
    }
    
    private final class RequestTask extends AsyncTask<ServiceRequest,Integer,Object> {

        /**
         * onPostExecute is not overridden, so onResult runs on the pool thread, not the UI thread.
         */
        @Override
        protected final Object doInBackground(ServiceRequest... params) {
        	ServiceRequest job = params[0];
            // Perform the WebService call in a Background Thread
        	Log.i("JSONDAO","<<<<<In PerformWebServiceInBackgroundTask");
   		 
            executeRequest(job);
    
            return job;

        }
    }
    
	/**
	 * Returns false if any exception is thrown while sending or reading; an IOException leaves
	 * statusCode untouched, any other failure (such as a body read cut short) sets 1. A non-200
	 * reply still returns true.
	 */
	public final boolean executeRequest(ServiceRequest request)
    {

        Log.i("JSONWebServiceDAO", "@@For action: "+request.action);
        ServiceRequest job = request;
		 ResponseHolder responseHolder = null;
        String response = null;
        int responseCode = 0;
        URL fullUrl = request.buildUrl();
        // A null connection fails on first use inside the try, so the generic Exception handler
        // returns false.
        HttpsURLConnection connection = createConnection(fullUrl);

        try
        {
        	
            // Any body parameter makes this a POST. An empty body map means GET.
            if (job.bodyParams.size() > 0)
            {
            	Log.i("JSONWebServiceDAO", "@@For action: Im a post call" + ":" + "fullUrl: "+fullUrl);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // getOutputStream opens the connection itself, so the body is written before
                // connect().
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.write(job.buildJsonBody().getBytes("UTF-8"));
                outputStream.flush();
                outputStream.close();
                
                Log.i("JSONWebServiceDAO", "Encoded post data: "+job.buildJsonBody());
                connection.connect();
            }
            else
            {
            	Log.i("JSONWebServiceDAO", "@@For action: Im a get call" + ":" + "fullUrl: "+fullUrl);
            	// 120 s here replaces the 100 s connect timeout set in createConnection. POST
            	// keeps 100 s to connect and no read timeout.
            	connection.setReadTimeout(120000);
            	connection.setConnectTimeout(120000);
            	
               
            
				// Conditional GET: a 304 reply is not 200, so no body is read and no result is
				// produced.
				if(request.etag!=null && !request.etag.equals(""))
				{
					connection.setRequestProperty("If-None-Match",request.etag);
					Log.i("JSONWebServiceDAO","Sending If-None-Match: "+request.etag);
				}
            	
            	connection.setRequestMethod("GET");
               connection.setDoInput(true);
              connection.setDoOutput(false);
            }
            // Read the HTTP response code
            responseCode = connection.getResponseCode();
    		Log.i("JSONWebServiceDAO","For action: " + job.action+" responseCode: " + responseCode);
    		// JSON mode reads the whole body into a string. Stream mode hands the stream on
    		// unread.
    		if(request.parseJson==true){
	            if (responseCode == 200)
	            {
	            	// readStream ends every line with '\n', so trim lets the semicolon check see
	            	// the last real character: "{...};\n" becomes "{...}".
	            	response = readStream(connection.getInputStream()).trim();
	                // Make sure you close all streams of you application
	            	connection.getInputStream().close();
	            	
	            	//sometimes the json comes with a semicolon at the end, removing it here.
	            	if(response.endsWith(";"))
	            		response = response.substring(0,response.length()-1);
	            }
    		}
    		else{
    			
				if (responseCode == 200)
				{
					responseHolder = new ResponseHolder();
					responseHolder.stream = connection.getInputStream();
					responseHolder.etag=connection.getHeaderField("ETag");
				}
    		
    		}
    		
            
        }
        catch(ConnectTimeoutException ex){
        	if (responseHolder != null){
        		responseHolder.failed=true;
        	}
            ex.printStackTrace();
            Log.i("JSONWebServiceDAO", "@@For action: ConnectTimeoutException ");
            return false;
        }catch(ClientProtocolException ex){
        	if (responseHolder != null){
        		responseHolder.failed=true;
        	}
            ex.printStackTrace();
            Log.i("JSONWebServiceDAO", "@@For action: ClientProtocolException ");
            return false;
        }catch(HttpHostConnectException ex){
        	if (responseHolder != null){
        		responseHolder.failed=true;
        	}
            ex.printStackTrace();
            Log.i("JSONWebServiceDAO", "@@For action: HttpHostConnectException ");
            return false;
        }catch(java.net.ConnectException ex){
        	if (responseHolder != null){
        		responseHolder.failed=true;
        	}
            ex.printStackTrace();
            Log.i("JSONWebServiceDAO", "@@For action: ConnectException ");
            return false;
            
        }catch(java.io.IOException ex){
        	if (responseHolder != null){
        		responseHolder.failed=true;
        	}
            ex.printStackTrace();
            Log.i("JSONWebServiceDAO", "@@For action: IOException ");
            return false;
        }
        catch (Exception e)
        {
        	if (responseHolder != null){
        		responseHolder.failed=true;
        	}
        	job.statusCode = 1;
        	e.printStackTrace();
        	Log.i("JSONWebServiceDAO", "@@For action: Exception ");
        	return false;
        }

        // Stream mode with no holder (non-200 or 304) sets 1, which isSuccessful rejects. JSON
        // mode with no body read (non-200) sets 1 as well.
        if (request.parseJson ? response==null : responseHolder==null){
        	job.statusCode = 1;
			Log.i("JSONWebServiceDAO", "Failed For action: "+job.action);
        }else
        	job.statusCode = 200;

        // When results are disabled, onResult is never called.
        if (job.resultsEnabled)
        {
        	if(request.parseJson==true){
	                org.json.simple.JSONObject jsonData = null;
	                // No body is read for a non-200 response
	                if (response != null)
	                {
	                    StringReader sr=new StringReader(response);
	                    jsonData = (org.json.simple.JSONObject)org.json.simple.JSONValue.parse(sr);
	                }
	                if (jsonData != null)
	                {
	    				Log.i("JSONWebServiceDAO","All izz Well!! : " + job.action + " calling setResultsData ");
	    				job.onResult(jsonData);

	                }
	                else
	                {
	                    Log.i("JSONWebServiceDAO","Finished executing but json is null");
	                }
            }
        	else{
				if (responseHolder!=null) {
					Log.i("JSONWebServiceDAO","All izz Well!! : " + job.action + " calling setResultsData ");
					job.onResult(responseHolder);

				}
				else{
					Log.i("JSONWebServiceDAO","Finished executing but responseMessage is null");
				}
        	
        	}
		}
        else if (job.statusCode != 1)
            job.statusCode = 200;

        // Reached only after onResult returns, so a handed-over stream must be read inside
        // onResult.
        connection.disconnect();
        
        return true;

    }
	

    /**
     * Creates a Connection.
     * @param fullUrl url for connection.
     * @return a ready-to-use HTTPS Connection, or null if it could not be set up
     */
    private static HttpsURLConnection createConnection(URL fullUrl)
    {
    	// Any failure while building the TLS context or opening the connection yields null instead
    	// of an exception.
    	HttpsURLConnection connection=null;
    	try{
    	// Build an SSL context from the default key store type
    	KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType()); 
    	KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    	keyManagerFactory.init(ks, null);
    	// Null trust managers and random source keep the platform defaults for verifying the
    	// server.
    	SSLContext ssl_ctx = SSLContext.getInstance("TLS");
    	ssl_ctx.init(keyManagerFactory.getKeyManagers(), null, null);
    	
    	        connection = (HttpsURLConnection)fullUrl.openConnection();
	            connection.setConnectTimeout(100000);
	            // 0 means reads wait indefinitely. GET requests override this with 120 s.
	            connection.setReadTimeout(0);
		            
		        connection.setSSLSocketFactory(ssl_ctx.getSocketFactory());
		
		        // Sent on every request, GET included.
		        connection.setRequestProperty("Content-Type","application/json; charset=utf-8");
    	} catch (Exception e) {
   		connection = null;
   	}
        return connection;
    }

  
    /**
     * Reads from a stream into a string.
     * @param is stream to read from.
     * @return Response in the stream as a String
     * @throws java.io.UnsupportedEncodingException incompatible Encoding
     */
    private static String readStream(InputStream is)throws UnsupportedEncodingException{
    	
    	// Bytes are decoded as UTF-8. Line breaks are normalised to '\n'.
    	// An IOException mid-read is rethrown unchecked.
    	BufferedReader reader = null;
    	if (is != null) {
    		reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    	} else {
    		reader = new BufferedReader(new InputStreamReader(is, "8859_1"));
    	}
    	final StringBuilder sb = new StringBuilder();
    	String line = null;
    	try {
    		while ((line = reader.readLine()) != null) {
    			sb.append(line).append('\n');
    		}
    	} catch (final IOException e) {
    		e.printStackTrace();
    		throw new RuntimeException(e);
    	}
    	return sb.toString();
    }
}
