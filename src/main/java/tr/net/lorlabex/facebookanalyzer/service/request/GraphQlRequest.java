/*
 * Posts a query string as multipart form fields, along with the access token and the device
 * locale, and returns the parsed JSON. Subclasses set query before execute is called, and any
 * failure is rethrown as an AnalyzerException.
 */
package tr.net.lorlabex.facebookanalyzer.service.request;

import com.google.gson.JsonElement;

import java.util.Locale;

import tr.net.lorlabex.facebookanalyzer.exception.AnalyzerException;
import tr.net.lorlabex.facebookanalyzer.util.MultipartRequest;

public class GraphQlRequest {

    protected String query;
    private String accessToken;

    public GraphQlRequest(String accessToken) {
        this.accessToken = accessToken;
    }

    public JsonElement execute() throws AnalyzerException {
        try {
            MultipartRequest request = new MultipartRequest("https://graph.facebook.com/graphql", "UTF-8");

            request.addFormField("access_token", this.accessToken, "US-ASCII");
            request.addFormField("q", this.query, "UTF-8");
            request.addFormField("method", "get", "UTF-8");
            // The locale is sent as language_country, for example en_US for English in the United
            // States.
            request.addFormField("locale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry(), "UTF-8");
            request.addFormField("client_country_code", Locale.getDefault().getCountry(), "UTF-8");

            return request.finish();
        } catch (Exception e) {
            e.printStackTrace();
            throw new AnalyzerException();
        }
    }

}
