package bridano;

final class HttpRequest {
    public static String send(String url, String post, String method) {
        HttpConnection2 client = new HttpConnection2();
        client.open(url, post, method);
        // POST bodies are sent as URL-encoded form data.
        if (method.equals("POST")) {
            client.setHeader("Content-type", "application/x-www-form-urlencoded");
        }
        client.execute();
        String theResponse = client.readResponse();
        client.close();
        return theResponse;
    }
}
