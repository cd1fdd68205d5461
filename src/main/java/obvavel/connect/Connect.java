/*
 * Talks to a key server whose address comes from the obvavel.keyserver system property, with a
 * built-in default when the property is absent. Each request method clears the shared response
 * pair, posts a form-style query string, and parses the JSON reply for its code and text fields.
 * The outcome is recorded in response_code and response_message, which the caller reads after the
 * call. Each call overwrites that pair, so a caller must read it before making the next request on
 * the same instance.
 */
package obvavel.connect;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class Connect {
    /**
     * -1 means the latest request recorded no recognised code.
     */
    public int response_code = -1;
    public String response_message = "";
    String shopshaper_prefix = System.getProperty("obvavel.keyserver", "https://api.keyserver.example/keys.php");

    public void resetResponse() {
        response_code = -1;
        response_message = "";
    }

    public void setResponse(int c,String msg) {
        response_code = c;
        response_message = msg;
    }

    // response_code becomes 200 when set, 201 when failed, stays -1 on exception
    public boolean assignActivationKeyToShop(String name,String key) {
        try {
            resetResponse();
            URL url = new URL(shopshaper_prefix);
            HttpsURLConnection uc = (HttpsURLConnection) url.openConnection();
            // Enabling output and then writing the body turns the request into a POST. Closing the
            // writer flushes the body before getInputStream sends the request and reads the reply.
            uc.setDoOutput(true);
            String query = "task=add&shopname=" + name + "&shopkey=" + key + "&date=" + System.currentTimeMillis();
            PrintWriter pw = new PrintWriter(uc.getOutputStream());
            pw.print(query);
            pw.close();
            InputStreamReader isr = new InputStreamReader(uc.getInputStream());
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(isr).getAsJsonObject();
            // A reply without a code field throws here, and the catch turns that into false with
            // the response still reset.
            if (obj.get("code").getAsString().equals("200")) {
                setResponse(200, obj.get("text").getAsString());
                System.out.println(response_code + " " + response_message);
                return true;
            } else if (obj.get("code").getAsString().equals("201")) {
                setResponse(201, obj.get("text").getAsString());
                System.out.println(response_code + " " + response_message);
                return false;
            } else {
                // Any code other than 200 or 201 returns false and leaves response_code at -1 with
                // an empty message.
                return false;
            }
        } catch (Exception ex) {
            System.out.println("EtsyConnect:assignActivationKeyToShop:\n" + ex);
            return false;
        }
    }

    /**
     * Returns true only for code 200 with non-empty text, which is then kept in response_message.
     * Any other reply, and any failure, returns false with the response reset.
     */
    public boolean checkAnnouncement(String v) {
        try {
            resetResponse();
            URL url = new URL(shopshaper_prefix);
            HttpsURLConnection uc = (HttpsURLConnection) url.openConnection();
            uc.setDoOutput(true);
            String query = "task=announcement&version=" + v;
            PrintWriter pw = new PrintWriter(uc.getOutputStream());
            pw.print(query);
            pw.close();
            InputStreamReader isr = new InputStreamReader(uc.getInputStream());
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(isr).getAsJsonObject();
            if (obj.get("code").getAsString().equals("200")) {
                // check if obj.text is not empty
                if (!obj.get("text").getAsString().equals("")) {
                    setResponse(200, obj.get("text").getAsString());
                    return true;
                }
                // fall through to false at the end
            }
            return false;
        } catch (Exception ex) {
            System.out.println("EtsyConnect:checkAnnouncement:\n" + ex);
            return false;
        }
    }

    // response_code becomes 300 if the shop is good
    public boolean checkAccessRight(String name,String key,String version,String os) {
        try {
            resetResponse();
            URL url = new URL(shopshaper_prefix);
            HttpsURLConnection uc = (HttpsURLConnection) url.openConnection();
            uc.setDoOutput(true);
            // One timestamp is reused so that the query sent and the logged line carry the same
            // date.
            long date = System.currentTimeMillis();
            // version and os are URL-encoded because they can contain spaces; for example "mac os
            // x" becomes "mac+os+x". The name and key are sent as given.
            String query = "task=check&shopname=" + name + "&shopkey=" + key + "&version=" + URLEncoder.encode(version) + "&os=" + URLEncoder.encode(os) + "&date=" + date;
            // log the request without the shop key
            System.out.println("task=check&shopname=" + name + "&version=" + URLEncoder.encode(version) + "&os=" + URLEncoder.encode(os) + "&date=" + date);
            PrintWriter pw = new PrintWriter(uc.getOutputStream());
            pw.print(query);
            pw.close();
            InputStreamReader isr = new InputStreamReader(uc.getInputStream());
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(isr).getAsJsonObject();
            // Only code 300 counts as granted; any other code returns false without changing the
            // reset response.
            if (obj.get("code").getAsString().equals("300")) {
                setResponse(300, obj.get("text").getAsString());
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            System.out.println("EtsyConnect:checkAccessRight:\n" + ex);
            return false;
        }
    }
}
