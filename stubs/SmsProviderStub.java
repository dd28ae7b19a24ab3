/*
 * Stand-in for the SMS provider's SingleSendSms API, which these machines can't reach. It checks
 * each request the way the provider does, "delivers" a valid one by printing a line per number to
 * standard output, and answers in the Format asked (XML or JSON).
 *
 * Run: java -cp <org.json jar> stubs/SmsProviderStub.java <port>
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class SmsProviderStub {

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        while (true) {
            try (Socket socket = server.accept()) {
                handle(socket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void handle(Socket socket) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        if (requestLine == null) {
            return;
        }
        // Skip the headers; a GET carries no body.
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
        }
        String target = requestLine.split(" ")[1];
        Map<String, String> query = new HashMap<>();
        int q = target.indexOf('?');
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        String requestId = UUID.randomUUID().toString().toUpperCase();
        boolean json = "JSON".equals(query.get("Format"));
        // check looks only at RecNum, SignName, TemplateCode and ParamString; AccessKeyId and
        // Signature go unchecked here, whereas the provider rejects a request whose signature does
        // not verify.
        String[] error = check(query);
        String body;
        if (error == null) {
            String model = UUID.randomUUID().toString();
            for (String number : query.get("RecNum").split(",")) {
                System.out.println(number + " " + query.get("SignName") + " " + query.get("TemplateCode") + " " + query.get("ParamString"));
            }
            body = json ? new JSONObject().put("RequestId", requestId).put("Model", model).toString()
                    : "<SingleSendSmsResponse><RequestId>" + requestId + "</RequestId><Model>" + model + "</Model></SingleSendSmsResponse>";
        } else {
            body = json ? new JSONObject().put("RequestId", requestId).put("Code", error[0]).put("Message", error[1]).toString()
                    : "<Error><RequestId>" + requestId + "</RequestId><Code>" + error[0] + "</Code><Message>" + error[1] + "</Message></Error>";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The SDK looks the header up as "Content-Type", case and all.
        String head = "HTTP/1.1 " + (error == null ? "200 OK" : "400 Bad Request") + "\r\n"
                + "Content-Type: application/" + (json ? "json" : "xml") + ";charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    /** Returns the provider's code and message for a malformed request, or null. */
    private static String[] check(Map<String, String> query) {
        String recNum = query.getOrDefault("RecNum", "");
        String[] numbers = recNum.split(",");
        if (numbers.length > 100 || !recNum.matches("1\\d{10}(,1\\d{10})*")) {
            return new String[]{"InvalidRecNum.Malformed", "RecNum must be 1 to 100 mobile numbers"};
        }
        if (query.getOrDefault("SignName", "").trim().isEmpty()) {
            return new String[]{"InvalidSignName.Malformed", "SignName is blank"};
        }
        if (!query.getOrDefault("TemplateCode", "").matches("SMS_\\d+")) {
            return new String[]{"InvalidTemplateCode.Malformed", "TemplateCode is malformed"};
        }
        String params = query.get("ParamString");
        if (params != null) {
            try {
                new JSONObject(params);
            } catch (Exception e) {
                return new String[]{"InvalidParamString.MalFormed", "ParamString is not a JSON object"};
            }
        }
        return null;
    }
}
