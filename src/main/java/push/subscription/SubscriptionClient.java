package push.subscription;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.pushpf.util.PushException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import lh.PushConfig;
import mh.PushHttpRequest;
import qh.PushApiResponse;
import push.util.PushLog;

/***
 * This class is abstract.
 * This class defines and implements common operations of using subscription API.
 * Please use inherited subscription client.
 *
 */
public abstract class SubscriptionClient {

    ///////////////////////
    // Protecteds
    ///////////////////////

    protected static String TAG = "";

    /**
     * These URL fields are static, so every client instance shares them. Construction, setApiCode
     * and setEnvironment on any instance clear them for all instances.
     */
    protected static String updateUrl = "";
    protected static String unsubscribeUrl = "";
    protected static String changeConsumerUriUrl = "";
    protected static String listUrl = "";
    protected static String registerUrl = "";
    protected static String ownerUrl = "";
    protected static String changeUserIdUrl = "";

    protected Context context = null;
    protected PushConfig.ApiCode apiCode = PushConfig.ApiCode.FIRST;
    protected PushConfig.ServerEnvironment environment = PushConfig.ServerEnvironment.PROD;
    protected String prodId = "";
    protected String appId = "";

    protected final String platform = "android";

    protected final String outputFormat = "json";

    //
    // The definition which must sets from outside.
    //

    // API params
    protected String target = "";
    protected String registrationId = "";
    protected String userId = "";
    protected String userIdType = "";
    protected String consumerUri = "";
    protected int resultNumber = 100;

    public SubscriptionClient(Context ctx) {
        this.context = ctx;
        // TAG is static, so each construction assigns it again with this class's simple name.
        TAG = SubscriptionClient.class.getSimpleName();

        // resetUrls is overridable and runs from this constructor, so a subclass override runs
        // before that subclass's own field initializers.
        resetUrls();
    }

    /**
     * Get the host name to call.
     * @return The host name to call.
     */
    protected String getHost() {
        // This host depends only on apiCode and feeds the Host header. Unlike getEnvHost, it gives
        // the same value for MINIY and PROD.
        switch (this.apiCode) {
            case GYAO:
                return "gsub.push.yahooapis.jp";
            case TNG:
                return "sub.push.yahooapis.jp";
            default:
                return "subscription.push.yahooapis.jp";
        }
    }

    /***
     * Update the subscription flag of topicId on server.
     * @param topicId topic id.
     * @param subFlag true to subscribe, false to unsubscribe.
     * @throws PushException This method throws PushException.
     */
    public void updateSubscription(
            String topicId, boolean subFlag
    ) throws PushException {
        // The server takes subflag as the string "1" to subscribe or "0" to unsubscribe.
        final String flag = subFlag ? "1" : "0";
        PushLog.i("url: ", SubscriptionClient.updateUrl);

        final Map<String, String> params = new HashMap<>();
        params.put("prod_id", this.prodId);
        // target is sent only when non-empty.
        if (!this.target.equals("")) {
            params.put("target", this.target);
        }
        params.put("topic_id", topicId);
        params.put("consumeruri", this.consumerUri);
        params.put("consumeruri_type", this.platform);
        params.put("subflag", flag);
        params.put("output", this.outputFormat);

        // userId and userIdType start as "", so they are sent as empty values unless set to null.
        // Null leaves the parameter out.
        if (this.userId != null) {
            params.put("userid", this.userId);
        }
        if (this.userIdType != null) {
            params.put("userid_type", this.userIdType);
        }
        PushLog.d("params: ", params.toString());

        final Map<String, String> headers = this.buildHeaders();
        final PushHttpRequest request = new PushHttpRequest(this.context,
                SubscriptionClient.updateUrl, headers);
        request.post(params);

        this.checkResponse(request);
    }


    //////////////////////
    // Protected Methods
    //////////////////////
    /**
     * Check http response.
     * @param req The request object after request HTTP to server.
     * @return Http response object.
     * @throws PushException This method throws PushException.
     */
    private PushApiResponse checkResponse(PushHttpRequest req) throws PushException {
        final int code = req.getStatusCode();
        PushLog.d(TAG, "code: " + code);
        // A status of 0 counts as a failed request, so the body and headers are never read.
        if ((code) == 0) {
            final String message = "Http request Error occured.";
            PushLog.w(TAG, message);
            throw new PushException(message);
        }
        final String response = req.getBody();
        PushLog.d(TAG, "response: " + response);

        final Map<String, String> headers = req.getHeaders();
        // Every non-200 status throws, including other 2xx codes. The parser is picked by a
        // substring match, so "application/json; charset=utf-8" still counts as JSON.
        if (code != 200) {
            String message;
            final String contentType = headers.get("content-type") != null ? headers.get("content-type") : "";
            if (contentType.contains("application/xml")) {
                PushLog.i(TAG, "xml parse.");
                final String errorMessage = this.parseXmlError(response);
                message = "StatusCode:" + code + "; " + errorMessage;
                PushLog.d(TAG, message);
                final PushApiResponse result = new PushApiResponse(code, response, headers);
                throw new PushException(message, result);
            }
            if (contentType.contains("application/json")) {
                PushLog.i(TAG, "json parse.");
                final Map<String, String> errors = this.parseJsonError(response);
                // parseJsonError always stores a decimal string, so this parse gets "0" when the
                // body has no Code or is not valid JSON.
                int errorCode = Integer.parseInt(errors.get("errorCode"));
                final String errorMessage = errors.get("errorMessage");
                message = "StatusCode:" + code + "; " + errorMessage;
                PushLog.d(TAG, message);
                final PushApiResponse result = new PushApiResponse(code, errorCode, response, headers);
                throw new PushException(message, result);
            }
            message = "Illegal Error occured.";
            PushLog.e(TAG, message);
            final PushApiResponse result = new PushApiResponse(code, response, headers);
            throw new PushException(message, result);
        }
        // Only a 200 response gets past the checks above.
        return new PushApiResponse(code, response, headers);
    }

    /**
     * Parse json errors.
     * @param errorString Error message from server.
     * @return Parsed error message.
     */
    private Map<String, String> parseJsonError(String errorString) {
        // Never throws a JSONException and always returns both keys. For {"Error":{"Code":5,...}}
        // errorCode becomes "5"; without Code it stays "0" and only Message is reported.
        int errorCode = 0;
        String errorMessage = "";
        try {
            final JSONObject error = new JSONObject(errorString);
            final JSONObject errorData = (JSONObject) error.get("Error");
            if (errorData.has("Code")) {
                errorCode = errorData.getInt("Code");
                errorMessage = "PushErrorCode:" + errorCode +
                        "; Message:" + errorData.getString("Message") +
                        "; Detal:" + errorData.getString("Detail");
            } else {
                errorMessage = "Message:" + errorData.getString("Message");
            }
        } catch (JSONException ex) {
            errorMessage = "Json parse error occured; Message: " + ex.getMessage();
        }
        final Map<String, String> result = new HashMap<>();
        result.put("errorCode", String.valueOf(errorCode));
        result.put("errorMessage", errorMessage);
        return result;
    }

    /**
     * Parse xml errors.
     * @param errorString Error message from server.
     * @return Parsed error message.
     */
    private String parseXmlError(String errorString)
    {
        // Takes the text of the first element named Message anywhere in the document. Any
        // exception becomes the returned message, so this never throws.
        StringReader sr = null;
        String errorMessage = "";
        try {
            sr = new StringReader(errorString);
            final XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(sr);

            int eventType = xpp.getEventType();
            // Stop at the first "Message" element.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The literal goes first because getName returns null for events without a name,
                // such as START_DOCUMENT.
                if ("Message".equals(xpp.getName())) {
                    errorMessage = xpp.nextText();
                    break;
                }
                eventType = xpp.next();
            }
            // An empty Message element is reported the same way as a missing one.
            if (!errorMessage.equals("")) {
                errorMessage = "Message:" + errorMessage;
            } else {
                errorMessage = "Xml response string cannot parse. " +
                        "Parse format is invalid.";
            }
        } catch (Exception e) {
            errorMessage = "Xml parse error; Message: " + e.getMessage();
        } finally {
            PushLog.i(TAG, "In finally.");
            if (sr != null) {
                sr.close();
            }
        }
        return errorMessage;
    }

    /**
     * Create http headers.
     * @return Build http headers.
     */
    protected Map<String, String> buildHeaders() {
        final Map<String, String> headers = new HashMap<>();
        // Prod id and app id travel together in the single User-Agent value, joined by "; ". An
        // unset appId leaves the app id label with an empty value.
        String agent = "YahooJAndroidPushPFSDK/5.2.0; prod_id: " + this.prodId;
        String appid = "Yahoo AppID: " + this.appId;
        headers.put("User-Agent", agent + "; " + appid);
        // The Host header comes from getHost, not getEnvHost.
        headers.put("Host", this.getHost());
        PushLog.d("headers: ", headers.toString());
        return headers;
    }

    /**
     * Make host URL per environment.
     * @return URL of registering api.
     */
    protected String getEnvHost() {
        String host;
        switch (this.apiCode) {
            // For GYAO under MINIY this returns the default subscription MINIY host, not a gsub
            // variant.
            case GYAO:
                if (this.environment == PushConfig.ServerEnvironment.MINIY) {
                    host = "subscription.push.miniy.yahooapis.jp";
                } else {
                    host = "gsub.push.yahooapis.jp";
                }
                break;
            case TNG:
                if (this.environment == PushConfig.ServerEnvironment.MINIY) {
                    host = "sub.push.miniy.yahooapis.jp";
                } else {
                    host = "sub.push.yahooapis.jp";
                }
                break;
            default:
                if (this.environment == PushConfig.ServerEnvironment.MINIY) {
                    host = "subscription.push.miniy.yahooapis.jp";
                } else {
                    host = "subscription.push.yahooapis.jp";
                }
                break;
        }
        return host;
    }

    //////////////////////
    // Public Methods
    //////////////////////

    /**
     * Get all subscriptions( Topic ids / subflag) per user_id.
     * @return The all topicids that a user is subscribing.
     * @throws PushException This method throws PushException.
     */
    public Map<String, Boolean> getSubscriptions() throws PushException {
        // Only the first page is asked for, with start=1 and results=resultNumber. Totals above
        // resultNumber throw instead of paging.
        final Map<String, String> params = new HashMap<>();
        params.put("prod_id", this.prodId);
        params.put("consumeruri_type", this.platform);
        params.put("consumeruri", this.consumerUri);
        params.put("output", this.outputFormat);
        if (this.userId != null) {
            params.put("userid", this.userId);
        }
        if (this.userIdType != null) {
            params.put("userid_type", this.userIdType);
        }
        params.put("start", "1");
        params.put("results", String.valueOf(this.resultNumber));

        final String query = PushHttpRequest.buildQuery(params);
        final String url = SubscriptionClient.listUrl + "?" + query;
        PushLog.d("url: ", url);

        final Map<String, String> headers = this.buildHeaders();
        final PushHttpRequest request = new PushHttpRequest(this.context, url, headers);
        request.send();

        final PushApiResponse response = this.checkResponse(request);

        final Map<String, Boolean> results = new HashMap<>();
        try {
            final JSONObject obj = new JSONObject(response.body);

            final JSONObject resultSet = obj.getJSONObject("ResultSet");
            int totalResult = resultSet.getInt("@totalResultsAvailable");

            // A zero total returns the empty map before "Result" is read.
            if (totalResult == 0) {
                // If result is no, return empty array map.
                return results;
            }
            // With resultNumber 100, a total of 150 throws here, carrying the response.
            if (totalResult > this.resultNumber) {
                String message = "Result number of this class is allowed only " +
                        this.resultNumber + " topicids.";
                PushLog.e(TAG, message);
                throw new PushException(message, response);
            }
            final JSONArray sets = obj.getJSONArray("Result");

            // The loop runs to the reported total, not the array length. A shorter array raises
            // JSONException, which becomes a PushException.
            for (int i = 0; i < totalResult; i++) {
                final JSONObject set = sets.getJSONObject(i);
                // Any subflag other than "0" maps to true. For a repeated topic_id the last entry
                // wins.
                results.put(set.getString("topic_id"), !set.getString("subflag").equals("0"));
            }
        } catch (JSONException ex) {
            String message = "Json parse error occured; Message: " + ex.getMessage();
            PushLog.e(TAG, message);
            throw new PushException(message, response);
        }
        return results;
    }

    /**
     * Internal reset url method.
     */
    protected void resetUrls() {
        // Clearing the statics here affects every instance, not just this one.
        SubscriptionClient.updateUrl = "";
        SubscriptionClient.unsubscribeUrl = "";
        SubscriptionClient.changeConsumerUriUrl = "";
        SubscriptionClient.listUrl = "";
        SubscriptionClient.registerUrl = "";
        SubscriptionClient.ownerUrl = "";
        SubscriptionClient.changeUserIdUrl = "";
    }

    /****
     * Set api code to use specified code.
     * @param apiCode api code to set.
     */
    public void setApiCode(
            PushConfig.ApiCode apiCode
    ) {
        this.apiCode = apiCode;
        // Changing the API code clears all shared URLs.
        this.resetUrls();
    }

    /****
     * Set server environment.
     * @param environment server environment.
     */
    public void setEnvironment(
            PushConfig.ServerEnvironment environment
    ) {
      this.environment = environment;
      // Changing the environment clears all shared URLs.
      this.resetUrls();
    }

    /**
     * Set consumeruri to subscription API.
     * @param consumerUri consumeruri to set.
     */
    public void setConsumerUri(String consumerUri) {
        this.consumerUri = consumerUri;
    }

    /*
     * API setters
     */

    /**
     * Set PROD ID to subscription API.
     * @param prodId prod_id to set.
     */
    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    /**
     * Set target to subscription API.
     * @param target target to set.
     */
    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Set result number.
     * @param resultNumber Result number to set.
     */
    public void setResultNumber(int resultNumber) {
        // No check happens here. Only the builder rejects 0.
        this.resultNumber = resultNumber;
    }


    /**
     * Set user id.
     * @param userId user id to set.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Get user id.
     * @return userId user id to set.
     */
    public String getUserId() {
        return this.userId;
    }

    /**
     * Get user id type.
     * @return user id type to set.
     */
    public String getUserIdType() {
        return this.userIdType;
    }

    /**
     * Set user id type.
     * @param userIdType user id type to set.
     */
    public void setUserIdType(String userIdType) {
        this.userIdType = userIdType;
    }

    /*
     * Management setters
     */

    /**
     * Set token.
     * @param token to set.
     */
    public void setRegistrationId(String token) {
        this.registrationId = token;
    }

    /**
     * Set app id to use http header.
     * @param appId to use in http header.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Unsubscribe topicid.
     * @param topicId to unsubscribe.
     * @throws PushException This method throws PushException.
     */
    public void unsubscribe(String topicId) throws PushException {
        PushLog.i("url: ", SubscriptionClient.unsubscribeUrl);

        final Map<String, String> params = new HashMap<>();
        params.put("prod_id", this.prodId);
        // A null topicId leaves topic_id out of the request.
        if (topicId != null) {
            params.put("topic_id", topicId);
        }
        params.put("consumeruri", this.consumerUri);
        params.put("consumeruri_type", this.platform);
        params.put("output", this.outputFormat);

        if (!this.target.equals("")) {
            params.put("target", this.target);
        }

        if (this.userId != null) {
            params.put("userid", this.userId);
        }
        if (this.userIdType != null) {
            params.put("userid_type", this.userIdType);
        }
        PushLog.d("params: ", params.toString());

        final Map<String, String> headers = this.buildHeaders();
        final PushHttpRequest request = new PushHttpRequest(this.context,
                SubscriptionClient.unsubscribeUrl, headers);
        request.delete(params);

        this.checkResponse(request);
    }

    /**
     * Change consumer uri.
     * @param newConsumerUri after change.
     * @param oldConsumerUri for change.
     * @throws PushException This method throws PushException.
     */
    public void changeConsumerUri(String newConsumerUri, String oldConsumerUri) 
	    throws PushException
    {
        PushLog.i("url: ", SubscriptionClient.changeConsumerUriUrl);

        final Map<String, String> params = new HashMap<>();
        params.put("prod_id", this.prodId);
        params.put("consumeruri", newConsumerUri);
        params.put("old_consumeruri", oldConsumerUri);
        params.put("consumeruri_type", this.platform);
        params.put("output", this.outputFormat);
        // Unlike updateSubscription and unsubscribe, target is sent here even when empty.
        params.put("target", this.target);
        PushLog.d("params: ", params.toString());

        final Map<String, String> headers = this.buildHeaders();
        final PushHttpRequest request = new PushHttpRequest(this.context,
                SubscriptionClient.changeConsumerUriUrl, headers);
        request.put(params);

        this.checkResponse(request);
    }

    /**
     * Change user id.
     * @param newUserId for change.
     * @throws PushException This method throws PushException.
     */
    public void changeUserId(String newUserId) throws PushException {
        PushLog.i("url: ", SubscriptionClient.changeUserIdUrl);

        // No output or target parameter is sent. The old id and type come from the current fields,
        // which stay unchanged after the call.
        final Map<String, String> params = new HashMap<>();
        params.put("prod_id", this.prodId);
        params.put("userid", newUserId);
        params.put("old_userid", this.getUserId());
        params.put("old_userid_type", this.getUserIdType());
        params.put("consumeruri", this.consumerUri);
        params.put("consumeruri_type", this.platform);

        final Map<String, String> headers = this.buildHeaders();

        PushLog.d("params: ", params.toString());
        final PushHttpRequest request = new PushHttpRequest(this.context,
                SubscriptionClient.changeUserIdUrl, headers);
        request.put(params);

        this.checkResponse(request);
    }
}
