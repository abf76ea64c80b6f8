/*
 * Describes one HTTPS call: an action resolved against baseUri, query and body parameter maps, and
 * flags that JsonWebServiceDao reads. sendAsync and sendSync each hand the request to a new
 * JsonWebServiceDao. That sender builds the URL and body, sets statusCode, and passes parsed JSON
 * or a stream holder to onResult, which subclasses override.
 */
package com.dranovio.attendee.model2;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRequest {

	/**
	 * Sent as If-None-Match on GET requests when it is neither null nor empty.
	 */
	public String etag;
	 /**
	  * When false, the sender skips onResult. The constructor sets it to true.
	  */
	 boolean resultsEnabled;
    public String action;
    public Map<String, Object> queryParams;
    /**
     * Any entry makes the sender POST buildJsonBody; an empty map means GET.
     */
    protected Map<String, Object> bodyParams;
    public ResultListener listener;
    protected URI baseUri;
    /**
     * When true, a 200 body is read, stripped of a trailing semicolon and parsed as a JSON object.
     * When false, onResult gets the raw stream and ETag.
     */
    protected boolean parseJson;
    /**
     * The sender sets this to 200 on success and to 1 on failure.
     */
    protected int statusCode;
	public static int STATUS_PENDING=0;
	public static int STATUS_ACTIVE=1;
	public static int STATUS_DONE=2;
	public static int STATUS_FAILED=3;
    
    public static ArrayList<String> requestLog=new ArrayList<String>();
  
    public ServiceRequest() {
        super();
        resultsEnabled = true;
        queryParams = new HashMap<String, Object>();
        bodyParams = new HashMap<String, Object>();
    }

    public final void markSuccess() {
        statusCode = 200;
        if (this.listener!=null)
        	this.listener.onComplete(this);
    }

    public final boolean isSuccessful() {
        // Integer division keeps the hundreds digit: 204/100 is 2, giving true, while the failure
        // marker 1/100 is 0, giving false.
        return statusCode/100 == 2;
    }

    public void onResult(Object resultSet){
    }

    
    public void sendAsync(){
    	 new JsonWebServiceDao().send(this, true);
    	
    }
    public void sendSync(){
    	 new JsonWebServiceDao().send(this, false);
    	
    }
    
    public final URL buildUrl() {
        String query = null;
        // Pairs are joined as key=value with '&', in HashMap iteration order.
        if (queryParams.size() > 0) {
            final Map<String, Object> params = queryParams;
            final StringBuilder qs = new StringBuilder();
            for (final Map.Entry<String, Object> entry : params.entrySet()) {
                if (qs.length() > 0) {
                    qs.append('&');
                }
                qs.append(entry.getKey());
                qs.append('=');
                qs.append(entry.getValue());
            }
            query = qs.toString();
        }
        try {
            final URI address = baseUri.resolve(this.action);
            // Rebuilding with the multi-argument constructor quotes characters that are illegal in
            // the query and drops any fragment.
            URI finalAddress = new URI(address.getScheme(), address.getAuthority(), address.getPath(), query, null);
            return finalAddress.toURL();
        } catch (final URISyntaxException e) {
            e.printStackTrace();
        } catch (final MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null if put throws a JSONException, for example on a NaN double.
     */
    public final String buildJsonBody() {
        try {
            final JSONObject o = new JSONObject();
            for (final Map.Entry<String, Object> entry : bodyParams.entrySet()) {
                o.put(entry.getKey(), toJsonValue(entry.getValue()));
            }
            
            return o.toString();
           
        } catch (final JSONException e) {
        }
        return null;
    }

    /**
     * Recurses into collections and maps and stringifies map keys; other values are returned
     * unchanged.
     */
    private static Object toJsonValue(final Object value) throws JSONException {
        if (value instanceof Collection<?>) {
            final JSONArray a = new JSONArray();
            for (final Object item : (Collection<?>) value) {
                a.put(toJsonValue(item));
            }
            return a;
        }
        if (value instanceof Map<?, ?>) {
            final JSONObject o = new JSONObject();
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                o.put(entry.getKey().toString(), toJsonValue(entry.getValue()));
            }
            return o;
        }
        return value;
    }


}
