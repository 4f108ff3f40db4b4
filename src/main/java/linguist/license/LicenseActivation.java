/*
 * Checks a user's license against a WooCommerce shop over HTTPS and writes the outcome into
 * AppPreferences. loginToWordPress posts a login form and reports whether a logged-in cookie came
 * back. connectToWooCommerceOrders fetches an order, checks its billing email and paid date, and
 * returns its product id. connectToWooCommerceProduct then checks that product's attributes, or a
 * trial window, and returns 1 for a valid license. All methods are static and share
 * connectionWPError, which callers read through getWPConnectionError after a failed call.
 */
package linguist.license;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import linguist.AppPreferences;
import linguist.EncryptUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseActivation {

    private static String loginUrl = "https://shop.example/wp-login.php";
    private static String ordersURL = "https://shop.example/wp-json/wc/v3/orders/";
    private static String productsURL = "https://shop.example/wp-json/wc/v3/products/";
    private static String consumerKey = "YOUR_CONSUMER_KEY";
    private static String consumerSecret = "YOUR_CONSUMER_SECRET";
    /**
     * Holds the last failure message. loginToWordPress clears it, but the other two methods only
     * overwrite it, so a message from an earlier call survives a later successful one.
     */
    private static String connectionWPError = null;
    /**
     * Holds the last fetched product's description text and is reset to an empty string at the
     * start of every product lookup.
     */
    private static String productDescription = null;
    
    /**
     * Returns true only when the login page answers 200 and sets a cookie whose name starts with
     * wordpress_logged_in. Any other status or an I/O failure returns false and leaves the reason
     * in connectionWPError.
     */
    public static boolean loginToWordPress(String username, String password) {
        connectionWPError = null;
        boolean loginCookie = false;
        try {
            // Open a connection to the login URL
            URL url = new URL(loginUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Redirects are not followed, so the cookies of the login response itself are
            // inspected, and a redirect status such as 302 is reported as a connection error.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Prepare the POST parameters
            String postData = "log=" + URLEncoder.encode(username, "UTF-8") +
                    "&pwd=" + URLEncoder.encode(password, "UTF-8") +
                    "&wp-submit=Log In" + 
                    "&testcookie=1" +
                    "&redirect_to="+URLEncoder.encode("https://www.app.example/", "UTF-8");

            // Send the POST data
            OutputStream os = connection.getOutputStream();
            byte[] input = postData.getBytes("UTF-8");
            os.write(input, 0, input.length);
            
            // Reading the response code completes the request after the form body has been
            // written.
            int responseCode = connection.getResponseCode();
            if(responseCode == 200){    
                loginCookie = hasLoginCookie(connection);
            }else
                connectionWPError =  "Connection error: "+responseCode;
        } catch (MalformedURLException ex) {
            connectionWPError = ex.getMessage();
            Logger.getLogger(LicenseActivation.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            connectionWPError = ex.getMessage();
            Logger.getLogger(LicenseActivation.class.getName()).log(Level.SEVERE, null, ex);
        }catch(Throwable e){
            
        }
        return loginCookie;
    }
    
    /**
     * Checks each Set-Cookie header value for the prefix; a response with no Set-Cookie header
     * yields false.
     */
    private static boolean hasLoginCookie(HttpURLConnection connection){
        boolean loginCookie = false;
        Map<String, List<String>> headers = connection.getHeaderFields();
        List<String> cookies = headers.get("Set-Cookie");
        if (cookies != null) {
            for (String cookie : cookies) {
                if(cookie.startsWith("wordpress_logged_in")){
                    return true;
                }
            }
        }
        return loginCookie;
    }

    /**
     * Returns the product id from the order's line items, or -1 in four cases: the order can't be
     * fetched, its id differs from the requested one, the billing email is missing or differs
     * ignoring case, or the paid license period has ended. The Basic credentials are the consumer
     * key and secret joined as key:secret and encoded in Base64.
     */
    public static int connectToWooCommerceOrders(int order, String email) {
        int pid = -1;
        String name = null;
        try {
            String auth = consumerKey + ":" + consumerSecret;
            String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());

            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(ordersURL+order))
                    .header("Authorization", "Basic " + encodedAuth)
                    .GET()
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            int statusCode = response.statusCode();
            if(statusCode != 200){
                connectionWPError = "Connection Error: "+statusCode;
                return pid;
            }
            JSONObject jResponse = new JSONObject(response.body());
            int id = jResponse.getInt("id");
            // A body whose id differs from the requested order skips every check and returns -1
            // without setting an error.
            if(id == order){
                LocalDate datePaid = null;
                if(jResponse.has("billing")){
                    JSONObject jo = jResponse.getJSONObject("billing");
                    String mail;
                    if(jo.has("email")){
                        mail = jo.getString("email");
                    }else{
                        connectionWPError = "Missing email address";
                        return pid;
                    }
                    if(!mail.equalsIgnoreCase(email)){
                        connectionWPError = "Please check the email address for this order.";
                        return pid;
                    }
                    // date_paid is read only inside the billing branch, as an ISO local date-time
                    // with no offset. An order without billing or without a paid date returns its
                    // product id with no period check and no change to AppPreferences.
                    if(jResponse.has("date_paid")){
                        String  date = jResponse.getString("date_paid");
                        datePaid = LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE_TIME);		
                    }
                }
                
                if(jResponse.has("line_items")){
                    JSONArray lineItems = jResponse.getJSONArray("line_items");
                    // When there are several line items, the last one having each field wins, so
                    // pid and name may come from different items.
                    for (int i = 0; i < lineItems.length(); i++) {
                        JSONObject item = lineItems.getJSONObject(i);
                        if(item.has("product_id")){
                            pid = item.getInt("product_id");
                        }
                        if(item.has("name")){
                            name = item.getString("name");
                        }
                    }
                }
                
                if(datePaid != null){
                    LocalDate currentDate = LocalDate.now();		
                    // A product name containing "365" gets a 366-day window and licenseActivation
                    // 3; any other name gets 32 days and licenseActivation 2. Because isBefore is
                    // strict, a yearly payment on epoch day 1000 stays valid through day 1365 and
                    // expires on day 1366.
                    if(name.indexOf("365") != -1){
                        LocalDate dateEnd = datePaid.plusDays(366);
                        boolean b = currentDate.isBefore(dateEnd);
                        if(!b){
                            connectionWPError = "License period expired";
                            return -1;
                        }
                        AppPreferences.licenseActivation = 3;
                    }else{
                        LocalDate dateEnd = datePaid.plusDays(32);
                        boolean b = currentDate.isBefore(dateEnd);
                        // Order number 269 is exempt from the 32-day expiry.
                        if(!b && order != 269){
                            connectionWPError = "License period expired";
                            return -1;
                        }
                        AppPreferences.licenseActivation = 2;
                    }
                    // A payment newer than the stored start day restarts usage counting:
                    // epochTimeStart moves to the paid day and the token and spoken-character
                    // totals are zeroed. An older or equal payment keeps the counters.
                    long epoch = datePaid.toEpochDay();
                    if(epoch > AppPreferences.epochTimeStart){
                        AppPreferences.epochTimeStart = epoch;
                        AppPreferences.totalTokens = 0;
                        AppPreferences.spokenCharacters = 0;
                    }
                }
            }
        } catch (IOException ex) {
            connectionWPError = ex.getMessage();
            Logger.getLogger(LicenseActivation.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            connectionWPError = ex.getMessage();
            Logger.getLogger(LicenseActivation.class.getName()).log(Level.SEVERE, null, ex);
        } catch (JSONException ex) {
            connectionWPError = ex.getMessage();
            Logger.getLogger(LicenseActivation.class.getName()).log(Level.SEVERE, null, ex);
        }
        return pid;
    }
    
    // return 1 if valid license
    public static int connectToWooCommerceProduct(int product) {
        productDescription = "";
        try {
            String auth = consumerKey + ":" + consumerSecret;
            String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());

            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(productsURL+product))
                    .header("Authorization", "Basic " + encodedAuth)
                    .GET()
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            int statusCode = response.statusCode();
            if (statusCode != 200) {
                connectionWPError = "Connection Error: " + statusCode;
                return -1;
            }
            JSONObject jResponse = new JSONObject(response.body());
            int id = jResponse.getInt("id");
            // A mismatched id returns -1 without setting connectionWPError.
            if (id != product) {
                return -1;
            }
            String desc = jResponse.getString("description");
            // A description starting with <p> loses its first three and last five characters, so
            // "<p>Pro</p>\n" becomes "Pro". Any other description leaves productDescription empty.
            if(desc.startsWith("<p>")){
                productDescription = desc.substring(3, desc.length()-5);
            }
            JSONArray jarr = jResponse.getJSONArray("attributes");
            if (jarr.length() > 0) {
                int diff = -1;
                // Every attribute is processed before the result is decided, so the API key and
                // the token and TTS limits are stored in AppPreferences even when the expiration
                // date has passed. Only the first option of each attribute is read.
                for (int i=0; i < jarr.length(); i++) {
                    JSONObject jo = jarr.getJSONObject(i);
                    if (jo.has("name")) {
                        String n = jo.getString("name");
                        if (n.equals("Expiration date")) {
                            JSONArray options = jo.getJSONArray("options");
                            String date = options.getString(0);
                            LocalDate ldate = LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                            LocalDate currentDate = LocalDate.now();
                            // The license counts as valid only when today is strictly before the
                            // expiration date, so it already fails on that date.
                            boolean b = currentDate.isBefore(ldate);
                            if (b) {
                                diff = 1;
                            }
                        } else if (n.equals("API key")) {
                            JSONArray options = jo.getJSONArray("options");
                            String ekey = options.getString(0);
                            // Keys of 25 characters or fewer are ignored and leave
                            // chatGPTAPIKeyTrail unchanged.
                            if(ekey.length() > 25){
                                String key = EncryptUtils.decodeKey(ekey, "YOUR_DECODE_KEY");
                                AppPreferences.chatGPTAPIKeyTrail = key;
                            }
                        }else if (n.equals("Tokens limit")) {
                            JSONArray options = jo.getJSONArray("options");
                            String limit = options.getString(0);
                            AppPreferences.tokensLimit = Integer.parseInt(limit);
                        }else if (n.equals("TTS limit")) {
                            JSONArray options = jo.getJSONArray("options");
                            String limit = options.getString(0);
                            AppPreferences.ttsLimit = Integer.parseInt(limit);
                        }
                    }
                }
                if (diff == 1) {
                    return diff;
                }                
            }
            // A product without a future expiration date is valid only when it is product 103,
            // which falls through to the evaluation window.
            if(product != 103)
                return -1;
            //trial license
            LocalDate currentDate = LocalDate.now();
            // An epochTimeStart of -1 means no start is recorded, so the first check stores
            // today's epoch day and succeeds. Later checks succeed while today is before the start
            // plus 15 days; for example, start day 500 passes through day 514 and fails from day
            // 515.
            if(AppPreferences.epochTimeStart == -1){
                AppPreferences.epochTimeStart = currentDate.toEpochDay();
                return 1;
            }
            LocalDate ld = LocalDate.ofEpochDay(AppPreferences.epochTimeStart);
            LocalDate dateEnd = ld.plusDays(15);
            boolean b = currentDate.isBefore(dateEnd);
            if(b){
                return 1;
            }else{
                connectionWPError = "Evaluation period is over.";
                return -1;
            }

        } catch (IOException ex) {
            connectionWPError = ex.getMessage();
            // Some I/O failures carry no message, so a generic text keeps getWPConnectionError
            // non-null after a failure here.
            if(connectionWPError == null)
                connectionWPError = "Connection Error";
            Logger.getLogger(LicenseActivation.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            connectionWPError = ex.getMessage();
            Logger.getLogger(LicenseActivation.class.getName()).log(Level.SEVERE, null, ex);
        } catch (JSONException ex) {
            connectionWPError = ex.getMessage();
            Logger.getLogger(LicenseActivation.class.getName()).log(Level.SEVERE, null, ex);
        }
        return -1;
    }
    
    public static String getWPConnectionError(){
        return connectionWPError;
    }

    public static String getProductDescription(){
        return productDescription;
    }
}
