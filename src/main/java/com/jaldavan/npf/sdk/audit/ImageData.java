package com.jaldavan.npf.sdk.audit;

import android.util.Base64;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.NPFSDK;
import com.jaldavan.npf.sdk.internal.config.ServerConfig;
import com.jaldavan.npf.sdk.internal.http.HttpRequester;
import com.jaldavan.npf.sdk.internal.impl.NPFErrorImpl;
import com.jaldavan.npf.sdk.internal.logging.SdkLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an image data.
 */
public class ImageData {

    private final static String logTag = ImageData.class.getSimpleName();

    /**
     * The id of image data
     */
    private String imageId;

    /**
     * The url of the image information
     */
    private String url;

    /**
     * The image format
     */
    private String format;

    /**
     * The number of horizontal pixels of the image
     */
    private int width;

    /**
     * The number of vertical pixels of the image
     */
    private int height;

    /**
     * The time the image data was created
     */
    private long createdAt;

    public String getImageId() {
        return imageId;
    }

    public String getUrl() {
        return url;
    }

    public String getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     *
     * This interface represents a callback of an image data store request.
     *
     */
    public interface StoreImageCallback {
        void onComplete(ImageData imageData, NPFError error);
    }

    /**
     * Stores an image data in the backend.
     * <p>This method is an asynchronous method.
     * It is necessary to log in the system before calling the method.
     *
     * @param imageRawContent the raw image content.
     * @param callback the callback that handles the response.
     */
    public static void storeImageData(byte[] imageRawContent, final StoreImageCallback callback) {
        SdkLogger.log(logTag, "ImageData.storeImageData() is called");
        // A null array is rejected synchronously, before any request is made. An empty array is
        // still sent.
        if (imageRawContent == null) {
            throw new IllegalArgumentException("Please check data parameter");
        }

        String path = ServerConfig.getApiBasePath() + "/image_upload";

        // make request header
        HashMap<String, String> headers = new HashMap<String, String>();
        // Needs a logged-in user. The token is read when the call is made, not when the response
        // arrives.
        headers.put("Authorization", "Bearer " + NPFSDK.getCurrentBaaSUser().getAccessToken());

        // make request body json
        JSONObject params = new JSONObject();
        try {
            // NO_WRAP keeps the Base64 text on a single line with no embedded line breaks.
            params.put("rawContent", Base64.encodeToString(imageRawContent, Base64.NO_WRAP));
        } catch (JSONException ex) {
            SdkLogger.log(logTag, "Failed making request JSON object", ex);
            throw new IllegalArgumentException("Please check data parameter");
        }

        HttpRequester.request("POST", "https", ServerConfig.getServerHost(), path, headers, null, "application/json", params.toString().getBytes(), new HttpRequester.ResponseCallback() {
            @Override
            public void onResponse(int respStatusCode, Map<String, List<String>> header, String body) {
                // Any 2xx response is parsed. If the body lacks a field or a field has the wrong
                // type, the result is reported as NPF_ERROR with code 500, even though the HTTP
                // call succeeded.
                if (respStatusCode >= 200 && respStatusCode < 300) {
                    try {
                        ImageData imageData = new ImageData();
                        JSONObject jsonObject = new JSONObject(body);
                        imageData.imageId = jsonObject.getString("id");
                        imageData.createdAt = jsonObject.getLong("createdAt");
                        JSONObject jsonContent = jsonObject.getJSONObject("content");
                        imageData.width = jsonContent.getInt("width");
                        imageData.height = jsonContent.getInt("height");
                        imageData.format = jsonContent.getString("format");
                        imageData.url = jsonContent.getString("url");

                        // The callback is optional. With null, the result is dropped silently.
                        if (callback != null) {
                            callback.onComplete(imageData, null);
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
