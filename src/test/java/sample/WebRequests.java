/*
 * One method per HTTP stack: HttpURLConnection, OkHttp and Apache HttpClient. Each is a single
 * request whose calls the tests match in order.
 */
package sample;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class WebRequests {
    int urlConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        return connection.getResponseCode();
    }

    Response okHttp(OkHttpClient client) throws IOException {
        // The Request is built first; execute on the Call is the call that gets rerouted.
        return client.newCall(new Request.Builder().url("http://localhost/").build()).execute();
    }

    HttpResponse httpClient(HttpClient client) throws IOException {
        // The HttpGet constructor call stays in place ahead of the two callback calls.
        return client.execute(new HttpGet("http://localhost/"));
    }
}
