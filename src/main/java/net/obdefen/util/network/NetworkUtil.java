package net.obdefen.util.network;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.List;

/**
 * GETs a URL with form-encoded parameters and keeps the response body for getData().
 */
public class NetworkUtil {

    private String data = null;

    public NetworkUtil() {
    }

    /**
     * url ends with "?", and the parameters are appended in UTF-8. The body is kept only on
     * HTTP 200; otherwise getData() returns null. Connection errors are thrown.
     */
    public void doGetHttp(String url, List<NameValuePair> params) throws Exception {
        data = null;
        HttpGet httpRequest = new HttpGet(url + URLEncodedUtils.format(params, "UTF-8"));
        httpRequest.setHeader("ClientName", "myojiAndroid");

        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                data = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            }
        } finally {
            httpClient.close();
        }
    }

    public String getData() {
        return data;
    }
}
