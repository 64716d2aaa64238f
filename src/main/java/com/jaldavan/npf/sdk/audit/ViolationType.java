package com.jaldavan.npf.sdk.audit;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.NPFSDK;
import com.jaldavan.npf.sdk.internal.config.ServerConfig;
import com.jaldavan.npf.sdk.internal.http.HttpRequester;
import com.jaldavan.npf.sdk.internal.impl.NPFErrorImpl;
import com.jaldavan.npf.sdk.internal.logging.SdkLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a violation type.
 */
public class ViolationType {

    private final static String logTag = ViolationType.class.getSimpleName();

    /**
     * The identifier of the violation type
     */
    private String violationTypeId;

    /**
     * The name of the violation type
     */
    private String violationTypeName;

    /**
     * The description of the violation type
     */
    private String violationTypeDescription;

    /**
     * The language of the violation type
     */
    private String language;

    /**
     * Constructor
     *
     * @param violationTypeId the id of the violation type
     * @param violationTypeName the name of the violation type
     * @param violationTypeDescription the description of the violation type
     */
    private ViolationType(String violationTypeId, String violationTypeName, String violationTypeDescription, String language) {
        super();
        this.violationTypeId = violationTypeId;
        this.violationTypeName = violationTypeName;
        this.violationTypeDescription = violationTypeDescription;
        this.language = language;
    }

    public String getViolationTypeId() {
        return violationTypeId;
    }

    public String getViolationTypeName() {
        return violationTypeName;
    }

    public String getViolationTypeDescription() {
        return violationTypeDescription;
    }

    public String getLanguage() {
        return language;
    }

    /**
     *
     * This interface represents a callback of a retrieving a list request.
     *
     */
    public interface RetrievingCallback {
        void onComplete(List<ViolationType> violationTypes, NPFError error);
    }

    /**
     * Get a list of violation types defined in the backend.
     * <p>This method is an asynchronous method.
     * It is necessary to log in the system before calling the method.
     *
     * @param language an optional language filter
     * @param callback the callback that handles the response.
     */
    public static void getAsList(String language, final RetrievingCallback callback) {
        SdkLogger.log(logTag, "ViolationType.getAsList() is called");

        String path = ServerConfig.getApiBasePath() + "/violation_types";

        // make request header
        HashMap<String, String> headers = new HashMap<String, String>();
        // Needs a logged-in user. The token is read when the call is made, not when the response
        // arrives.
        headers.put("Authorization", "Bearer " + NPFSDK.getCurrentBaaSUser().getAccessToken());

        // make request parameters
        HashMap<String, String> params = new HashMap<String, String>();
        // A null or empty language sends no filter. Every "_" is replaced, so "ja_JP" is sent as
        // "ja-JP".
        if (language != null && !language.isEmpty()) {
            // The separator of language is sent as "-", so "_" is replaced with "-".
            params.put("language", language.replace("_", "-"));
        }

        // The filter goes out as request parameters, and the body is null.
        HttpRequester.request("GET", "https", ServerConfig.getServerHost(), path, headers, params, "application/json", null, new HttpRequester.ResponseCallback() {
            @Override
            public void onResponse(int respStatusCode, Map<String, List<String>> header, String body) {
                if (respStatusCode >= 200 && respStatusCode < 300) {
                    // An empty "items" array yields an empty list, not an error.
                    List<ViolationType> result = new ArrayList<ViolationType>();
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        // If "items" is missing, or any entry lacks id, name, description or
                        // language, the whole response fails as NPF_ERROR 500. No partial list is
                        // delivered.
                        JSONArray jsonArray = jsonObject.getJSONArray("items");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            String violationTypeId = json.getString("id");
                            String violationTypeName = json.getString("name");
                            // The description is required here, unlike ReportType, which has no
                            // description field.
                            String violationTypeDescription = json.getString("description");
                            String language = json.getString("language");
                            result.add(new ViolationType(violationTypeId, violationTypeName, violationTypeDescription, language));
                        }

                        // The callback is optional. With null, the result is dropped silently.
                        if (callback != null) {
                            callback.onComplete(result, null);
                        }
                    } catch (JSONException ex) {
                        NPFErrorImpl error = new NPFErrorImpl(NPFError.ErrorType.NPF_ERROR, 500, ex.getLocalizedMessage());
                        if (callback != null) {
                            callback.onComplete(null, error);
                        }
                    }
                } else {
                    NPFError.ErrorType errorType = NPFError.ErrorType.NPF_ERROR;
                    // Status 0 is reported as NETWORK_ERROR. Every other non-2xx status becomes
                    // NPF_ERROR and carries the raw status code and body.
                    if (respStatusCode == 0) {
                        errorType = NPFError.ErrorType.NETWORK_ERROR;
                    }
                    NPFErrorImpl error = new NPFErrorImpl(errorType, respStatusCode, body);
                    if (callback != null) {
                        callback.onComplete(null, error);
                    }
                }
            }
        }, true);
    }
}
