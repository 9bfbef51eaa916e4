package com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class implements the OAuth 2.0 device authorization flow.
 */
public class DeviceFlow {

    private static final Gson GSON = new Gson();

    public enum Step {
        UNINITIALIZED, INITIALIZED, COMPLETED
    }

    private String endpoint = "https://login.salesforce.com";
    private String clientId;
    private String verificationLink;
    private String verificationCode;
    private String deviceCode;
    private String refreshToken;
    private Step step = Step.UNINITIALIZED;

    /**
     * @return the OAuth endpoint
     */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Sets the OAuth endpoint.
     *
     * <b>Default:</b> <code>https://login.salesforce.com</code>
     *
     * @param endpoint
     *      the base URL of the OAuth endpoint
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * @return the client id
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Sets the client id.
     *
     * <b>Prerequisite:</b> A connected app with device flow enabled
     *
     * @param clientId
     *      the client id of the connected app
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * @return the verification link where users can authorize the external device.
     */
    public String getVerificationLink() {
        return verificationLink;
    }

    /**
     * @return the user code for device verification.
     */
    public String getVerificationCode() {
        return verificationCode;
    }

    /**
     * @return the refresh token
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * @return the current step of the flow
     */
    public Step getStep() {
        return step;
    }

    /**
     * Uses the OAuth API to create a verification link and code for the device flow.
     *
     * The verification link and code created by this can be displayed to users.
     * Opening the link in any browser and providing the code there will authenticate the external device.
     *
     * Implementation note: This call must be followed by {@link #pollVerificationStatus()} to complete the flow.
     *
     * @throws IOException
     *      if an I/O error occurs
     * @throws ApiException
     *      if the OAuth API responds with an error or an unexpected response
     */
    public synchronized void requestVerificationLink() throws IOException {
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("response_type", "device_code"));
        form.add(new BasicNameValuePair("client_id", clientId));
        form.add(new BasicNameValuePair("scope", "refresh_token api"));

        HttpPost request = new HttpPost(endpoint + "/services/oauth2/token");
        request.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));

        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {

            checkStatus(response);

            InputStream body = response.getEntity().getContent();
            JsonObject content = GSON.fromJson(new InputStreamReader(body), JsonObject.class);
            verificationLink = content.get("verification_uri").getAsString();
            verificationCode = content.get("user_code").getAsString();
            deviceCode = content.get("device_code").getAsString();

            step = Step.INITIALIZED;
        } catch (JsonParseException | NullPointerException e) {
            throw new ApiException("Failed to parse the API response.", e);
        }
    }

    /**
     * Queries the OAuth API for the verification status of the code created by {@link #requestVerificationLink()}.
     *
     * On success, the result can be read from {@link #getRefreshToken()}.
     *
     * @throws IOException
     *      if an I/O error occurs
     * @throws ApiException
     *      if the OAuth API responds with an error or an unexpected response
     * @see #requestVerificationLink()
     */
    public synchronized void pollVerificationStatus() throws IOException {
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("grant_type", "device"));
        form.add(new BasicNameValuePair("client_id", clientId));
        form.add(new BasicNameValuePair("code", deviceCode));

        HttpPost request = new HttpPost(endpoint + "/services/oauth2/token");
        request.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));

        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {

            checkStatus(response);

            InputStream body = response.getEntity().getContent();
            JsonObject content = GSON.fromJson(new InputStreamReader(body), JsonObject.class);
            if (!content.has("refresh_token")) {
                throw new ApiException("The API response does not contain a refresh token. Please check the scope of the connected app.");
            }
            refreshToken = content.get("refresh_token").getAsString();
            step = Step.COMPLETED;
        } catch (JsonParseException | NullPointerException e) {
            throw new ApiException("Failed to parse the API response.", e);
        }
    }

    private void checkStatus(CloseableHttpResponse response) throws ApiException {
        int status = response.getStatusLine().getStatusCode();
        if (status >= 400) {
            String errorDescription;
            try {
                InputStream body = response.getEntity().getContent();
                JsonObject content = GSON.fromJson(new InputStreamReader(body), JsonObject.class);
                errorDescription = content.get("error_description").getAsString();
            } catch (Exception e) {
                throw new ApiException("Request failed with HTTP status code " + status + ".", e);
            }
            throw new ApiException("Request failed with error message: " + errorDescription + '.');
        }
    }

    /**
     * Signals that the OAuth API responded with an error or with a response that could not be understood.
     */
    public static class ApiException extends IOException {
        private ApiException(String message) {
            super(message);
        }
        private ApiException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
