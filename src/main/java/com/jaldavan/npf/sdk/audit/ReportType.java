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
* This class represents a report type.
*/
public class ReportType {

    private final static String logTag = ReportType.class.getSimpleName();

    /**
     * The identifier of the report type
     */
    private String reportTypeId;

    /**
     * The name of the report type
     */
    private String reportTypeName;

    /**
     * The language of the report type
     */
    private String language;

    /**
     * Constructor
     * @param reportTypeId the id of the report type
     * @param reportTypeName the name of the report type
     */
    private ReportType(String reportTypeId, String reportTypeName, String language) {
        super();
        this.reportTypeId = reportTypeId;
        this.reportTypeName = reportTypeName;
        this.language = language;
    }

    public String getReportTypeId() {
        return reportTypeId;
    }

    public String getReportTypeName() {
        return reportTypeName;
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
        void onComplete(List<ReportType> reportTypes, NPFError error);
    }

    /**
     * Get a list of report types defined in the backend.
     * <p>This method is an asynchronous method.
     * It is necessary to log in the system before calling the method.
     *
     * @param language an optional language filter
     * @param callback the callback that handles the response.
     */
    public static void getAsList(String language, final RetrievingCallback callback) {
        SdkLogger.log(logTag, "ReportType.getAsList() is called");

        String path = ServerConfig.getApiBasePath() + "/report_types";

        // make request header
        HashMap<String, String> headers = new HashMap<String, String>();
        // Needs a logged-in user. The token is read when the call is made.
        headers.put("Authorization", "Bearer " + NPFSDK.getCurrentBaaSUser().getAccessToken());

        // make request parameters
        HashMap<String, String> params = new HashMap<String, String>();
        // A null or empty language sends no filter. Every "_" is replaced, so "en_US" is sent as
        // "en-US".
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
                    List<ReportType> result = new ArrayList<ReportType>();
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        // If "items" is missing, or any entry lacks id, name or language, the
                        // whole response fails as NPF_ERROR 500. No partial list is delivered.
                        JSONArray jsonArray = jsonObject.getJSONArray("items");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            String reportTypeId = json.getString("id");
                            String reportTypeName = json.getString("name");
                            String language = json.getString("language");
                            result.add(new ReportType(reportTypeId, reportTypeName, language));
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
