/*
 * Sends one request through a new HttpConnection2 and returns its response text, adding a
 * form-urlencoded Content-type header only when the method is exactly "POST".
 */
package bridano;

final class HttpRequest {
    public static String send(String url, String body, String method) {
        HttpConnection2 client = new HttpConnection2();
        client.configure(url, body, method);
        if (method.equals("POST")) {
            client.addHeader("Content-type", "application/x-www-form-urlencoded");
        }
        client.execute();
        String response = client.getResponse();
        client.cancel();
        return response;
    }
}
