package com.belrerix.vokacom.util;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.belrerix.vokacom.AppSharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests to the API server. get() sends the params as the query of urlString; postEncrypted()
 * posts to the stored API URL the device id and the params, as a query string encrypted by AESenc
 * under the stored API key. Replies reach the callback on the main thread as the server's text.
 */
public class AsaaseApi {
    private static RequestQueue queue;
    private final Context context;
    public String urlString;

    public AsaaseApi(Context context) {
        this.context = context;
    }

    private static synchronized RequestQueue queue(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }

    public void get(Map<String, String> params, final AsaaseApiResponse response) {
        Uri.Builder uri = Uri.parse(urlString).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            uri.appendQueryParameter(param.getKey(), param.getValue());
        }
        send(Request.Method.GET, uri.build().toString(), null, response);
    }

    public void postEncrypted(Map<String, String> params, final AsaaseApiResponse response) {
        Uri.Builder query = new Uri.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.appendQueryParameter(param.getKey(), param.getValue());
        }
        String key = AppSharedPreferences.get(context, "", Const.APIKey);
        Map<String, String> body = new HashMap<>();
        body.put("DeviceID", Utils.getDeviceID(context));
        body.put("Data", new AESenc(key).encrypt(query.build().getEncodedQuery()));
        send(Request.Method.POST, AppSharedPreferences.get(context, "", Const.APIURL), body, response);
    }

    private void send(int method, String url, final Map<String, String> body, final AsaaseApiResponse response) {
        StringRequest request = new StringRequest(method, url, response::onResponse,
                (VolleyError error) -> response.onError(error.networkResponse == null, String.valueOf(error.getMessage()))) {
            @Override
            protected Map<String, String> getParams() {
                return body;
            }
        };
        queue(context).add(request);
    }
}
