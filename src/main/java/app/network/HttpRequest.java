/*
 * Performs a blocking HTTP GET with fixed connection settings and gathers the status, headers and
 * body into an HttpResponse. get reads the body from the input stream. When that stream throws
 * FileNotFoundException, it reads the error stream instead. The connection is disconnected in a
 * finally block on every path.
 */
package app.network;

import approach.sdk.ApproachLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {

    protected static HttpURLConnection openConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // Redirects are not followed, so a 3xx comes back as the response itself. Caching is off,
        // and the connect and read timeouts are 3000 ms each.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setReadTimeout(3000);
        connection.setConnectTimeout(3000);

        return connection;
    }

    public static HttpResponse get(String urlString, String token) throws IOException {
        HttpURLConnection connection = openConnection(urlString);
        connection.setRequestMethod("GET");
        // A null token sends no Authorization header.
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        connection.connect();

        HttpResponse response = new HttpResponse();
        response.setHeaders(connection.getHeaderFields());
        // The status is read before the body, so it is available in both the success and error
        // branches.
        int status = connection.getResponseCode();
        response.setStatusCode(status);

        BufferedInputStream in = null;
        ByteArrayOutputStream outputStream = null;

        try {
            FileNotFoundException notFound;
            try {
                in = new BufferedInputStream(connection.getInputStream());
                outputStream = new ByteArrayOutputStream();

                int byteRead;
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read returns -1.
                while ((byteRead = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, byteRead);
                }

                response.setBody(outputStream.toByteArray());

                connection.getInputStream().close();
                return response;
            } catch (FileNotFoundException e) {
                // HttpURLConnection throws this for error statuses such as 404. Only this case
                // falls through to reading the error stream. Any other IOException is logged and
                // rethrown.
                notFound = e;
            } catch (IOException e) {
                ApproachLogger.errorWithTrace("HttpRequest", "GET Request failed.", e);
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    errorStream.close();
                }
                throw e;
            }

            // Error status: read the body from the error stream instead
            in = new BufferedInputStream(connection.getErrorStream());
            outputStream = new ByteArrayOutputStream();

            int byteRead;
            byte[] buffer = new byte[8192];
            while ((byteRead = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, byteRead);
            }

            response.setBody(outputStream.toByteArray());

            ApproachLogger.error("HttpRequest", "GET Request failed. Status:" + status);
            ApproachLogger.debug("HttpRequest", "Header:" + response.getHeaders().toString() + " Body: " + response.getBody());

            connection.getErrorStream().close();
            // a 404 is handed back to the caller as a normal response
            if(status != HttpURLConnection.HTTP_NOT_FOUND){
                throw notFound;
            }
            return response;
        } finally {
            // Runs after both return and throw.
            connection.disconnect();
            if (in != null) {
                in.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }
}
