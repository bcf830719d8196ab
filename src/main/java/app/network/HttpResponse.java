/*
 * Mutable holder that HttpRequest.get fills with the status code, the header map and the raw body
 * bytes.
 */
package app.network;

import java.util.Map;

public class HttpResponse
{
    private Map headers;
    private byte[] body;
    private int statusCode;

    public String getBody(){
        // Decodes with the platform default charset. Throws NullPointerException if setBody was
        // never called.
        return new String(this.body);
    }

    public int getStatusCode(){
        return this.statusCode;
    }

    public Map getHeaders(){
        return this.headers;
    }

    public void setBody(byte[] bytes){
        this.body = bytes;
    }

    public void setHeaders(Map headers){
        this.headers = headers;
    }

    public void setStatusCode(int code){
        this.statusCode = code;
    }
}
