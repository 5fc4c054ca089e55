/*
 * Performs one HTTP exchange with the device's web API in doInBackground and reports the outcome
 * through onPostExecute. With loginBlock set and a session needed, it reads a cookie and token
 * from SesTokInfo. When credentials are given, it posts a hashed-password login. It then sends the
 * target request with the resulting cookie and token. Otherwise it sends the request with the
 * cookie and token stored in MyApp. Tokens and cookies from each reply land in gtoken, gtoken2,
 * gcookie and session. The public fields error, response and headerDate carry the result that
 * MainActivity.DoResponse receives together with the task itself.
 */
package pl.eldazo.huactrl;

import android.app.Activity;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Runs one HTTP request to the device on a background thread and, on success, hands the result to
 * MainActivity.DoResponse. When loginBlock is set, it first fetches a session and token from
 * SesTokInfo, optionally logs in with the credentials, and then sends the request.
 */
public class AsyncTask extends android.os.AsyncTask<Void,Void,Boolean>{
    AsyncTask(Activity a, String host, String url, String post, String credentials, String cookie, String token, boolean isSec, boolean logBlock){
        try {
            activity=a;
            app=((MyApp)a.getApplication());
            this.inUrl=url.replace("http://"+app.getIP(),"");
            this.url = new URL(url);
            this.host=host;
            this.post=post;
            this.credentials=credentials;
            this.gcookie=cookie;
            this.gtoken=token;
            this.isSecond=isSec;
            this.loginBlock=logBlock;
        }catch (Exception ex){

        }
    }

    private URL url;
    private String credentials;
    /**
     * The cookie sent with the session-path request; the login path replaces it with the first
     * part of the login reply's Set-Cookie.
     */
    public String gcookie;
    public String gtoken;
    private String host;
    private Activity activity;
    /**
     * Taken from the X-Android-Received-Millis header of the last reply that carried it; stays 0
     * when none did.
     */
    public Long headerDate=Long.valueOf(0);
    /**
     * isSecond and loginBlock are handed unchanged to DoResponse; loginBlock also selects the
     * session path.
     */
    private boolean isSecond=false;
    private boolean loginBlock=false;
    public String post;
    /**
     * "" on success; the text of the reply's code element on an error reply; "again" when no
     * cookie or token could be used; or the exception message.
     */
    public String error;
    /**
     * The reply body when it contains no "error" text, else "".
     */
    public String response;
    /**
     * The part of Set-Cookie before the first ';', e.g. "SessionID=x; path=/" gives "SessionID=x".
     */
    public String session;
    public String inUrl;
    /**
     * Set only from a non-empty __RequestVerificationTokentwo reply header.
     */
    public String gtoken2;
    private MyApp app;
    /**
     * A true result makes onPostExecute call DoResponse. It returns true on any HTTP 200 reply,
     * even one whose body reports an error, and in the "again" case. It returns false on a non-200
     * reply or when an exception occurs before response is set.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // Both helper URLs are built from host, while the target request goes to url.
            String sesurl = "http://" + host + "/api/webserver/SesTokInfo";
            String login = "http://" + host + "/api/user/login";

            // The session path runs only with loginBlock set and either a missing cookie/token or
            // given credentials. Logout requests always skip it and use the app's stored cookie
            // and token.
            if (loginBlock && ( gcookie==null || gcookie.equals("") || gtoken.equals("") || !(credentials==null || credentials.equals("")) ) && !url.getPath().contains("logout")){
                HttpURLConnection fetch = (HttpURLConnection)(new URL(sesurl)).openConnection();
                fetch.setUseCaches(true);
                fetch.setConnectTimeout(5000);
                fetch.connect();
                // A non-200 SesTokInfo reply ends the task with false, so no request is sent.
                if (fetch.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream input = fetch.getInputStream();
                    byte[] buffer = readAll(input);
                    input.close();
                    fetch.disconnect();
                    String rsp = new String(buffer, "UTF-8");
                    // TokInfo is the verification token and SesInfo the cookie. They are sent on
                    // the login call below; without credentials, the request itself is sent with
                    // them.
                    String gtheader = getXMLField("TokInfo", rsp);
                    String cookie = getXMLField("SesInfo", rsp);

                    if (!(credentials==null || credentials.equals(""))) {
                        HttpURLConnection con = (HttpURLConnection) (new URL(login)).openConnection();
                        // The login call carries the token and cookie just fetched, and the same
                        // token is mixed into the password hash.
                        con.setRequestProperty("__RequestVerificationToken", gtheader);
                        con.setRequestProperty("Cookie", cookie);
                        con.setConnectTimeout(5000);
                        con.setUseCaches(true);
                        con.setRequestMethod("POST");
                        con.setRequestProperty("Connection", "Keep-Alive");
                        con.setRequestProperty("Cache-Control", "no-cache");
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        con.setDoOutput(true);
                        con.connect();
                        // credentials holds "user:password". auth[0] is the username and auth[1]
                        // the password.
                        String[] auth = credentials.split(":");
                        // A credentials string without ':' makes auth[1] throw; the outer catch
                        // then returns false.
                        String passHash = GetHashedPass(auth[0], auth[1], gtheader);
                        String xml = "<?xml version = \"1.0\" encoding = \"UTF-8\"?>";
                        // The username is inserted into the XML as is.
                        xml = xml + "<request><Username>" + auth[0] + "</Username>";
                        xml = xml + "<Password>" + passHash + "</Password>";
                        xml = xml + "<password_type>4</password_type></request>";

                        DataOutputStream dout = new DataOutputStream(con.getOutputStream());
                        dout.writeBytes(xml);
                        dout.flush();
                        dout.close();

                        if (con.getHeaderField("X-Android-Received-Millis") != null) {
                            headerDate = Long.parseLong(con.getHeaderField("X-Android-Received-Millis"));
                        }

                        // The login reply may rotate the token: tokenone replaces gtoken and
                        // tokentwo goes to gtoken2.
                        String gThead = con.getHeaderField("__RequestVerificationTokenone");
                        String gThead2 = con.getHeaderField("__RequestVerificationTokentwo");

                        if (!(gThead2==null || gThead2.equals(""))){
                            gtoken2=gThead2;
                        }

                        if (gThead != null) {
                            if (gtoken != gThead) {
                                gtoken = gThead;
                            }
                        }
                        String set = con.getHeaderField("Set-Cookie");

                        // A login Set-Cookie marks the app as logged in and stores cookie and
                        // token in MyApp, which the direct path below reads on later tasks.
                        if (!(set==null || set=="")){
                            String[] arr=set.split(";");
                            session=arr[0];
                            gcookie=session;
                            app.logged=true;
                            app.setCookie(session);
                            app.setToken(gtoken);
                        }

                        InputStream response = con.getInputStream();
                        byte[] data = readAll(response);
                        response.close();
                        con.disconnect();
                        String rspCon = new String(data, "UTF-8");

                        // A login error does not stop the task: error keeps the code, and the
                        // request below still runs if a cookie and token are held.
                        if (rspCon.contains("error")){
                            error=getXMLField("code",rspCon);
                        }
                    } else {
                        // Without credentials, the fetched cookie and token are used as they are.
                        gcookie=cookie;
                        gtoken=gtheader;
                    }
                    // The request is sent only when both a cookie and a token are held, either
                    // passed in, fetched above or set by the login above.
                    if (!gcookie.equals("") && !gtoken.equals("")){
                        // request with the session obtained above
                        HttpURLConnection req = (HttpURLConnection)url.openConnection();
                        req.setRequestProperty("__RequestVerificationToken", gtoken);
                        req.setRequestProperty("Cookie", gcookie);
                        req.setConnectTimeout(5000);
                        req.setUseCaches(true);
                        // An empty post gives a GET with no body; any other text is sent as a
                        // form-encoded POST body. post is read with equals, so it must not be
                        // null.
                        req.setRequestMethod(post.equals("")?"GET":"POST");
                        req.setRequestProperty("Connection", "Keep-Alive");
                        req.setRequestProperty("Cache-Control", "no-cache");
                        if (!post.equals("")){
                            req.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                            req.setDoOutput(true);
                        }
                        req.connect();

                        if (!post.equals("")){
                            DataOutputStream dout = new DataOutputStream(req.getOutputStream());
                            dout.writeBytes(post);
                            dout.flush();
                            dout.close();
                        }

                        // Only a 200 reply is read; anything else returns false and DoResponse is
                        // skipped.
                        if (req.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            if (req.getHeaderField("X-Android-Received-Millis") != null) {
                                headerDate = Long.parseLong(req.getHeaderField("X-Android-Received-Millis"));
                            }

                            String gThead = req.getHeaderField("__RequestVerificationTokenone");
                            String gThead2 = req.getHeaderField("__RequestVerificationTokentwo");

                            if (!(gThead2==null || gThead2.equals(""))){
                                gtoken2=gThead2;
                            }

                            // The rotated token comes from tokenone if present, else from a plain
                            // __RequestVerificationToken reply header.
                            if (gThead!=null ) {
                                if (gtoken != gThead) {
                                    gtoken = gThead;
                                }
                            }else {
                                String x=req.getHeaderField("__RequestVerificationToken");
                                if (x!=null){
                                    if (gtoken != x) {
                                        gtoken =x;
                                    }
                                }
                            }

                            String set = req.getHeaderField("Set-Cookie");

                            // This Set-Cookie updates MyApp's cookie and token, but not gcookie or
                            // the logged flag.
                            if (!(set==null || set=="")){
                                String[] arr=set.split(";");
                                session=arr[0];
                                app.setCookie(session);
                                app.setToken(gtoken);
                            }

                            InputStream body = req.getInputStream();
                            byte[] data = readAll(body);
                            body.close();
                            req.disconnect();
                            String rspReq = new String(data, "UTF-8");
                            // Any body containing "error" anywhere counts as an error reply; e.g.
                            // "<error><code>100</code></error>" sets error to "100" and response
                            // to "".
                            if(rspReq.contains("error")){
                                error=getXMLField("code",rspReq);
                                if (error==null)
                                    error = "";
                                response="";
                            }
                            else {
                                error = "";
                                response = rspReq;
                                if (response==null){
                                    response="";
                                }
                            }
                            return true;
                        }
                        return false;
                    }
                    // Reached when the cookie or token is empty. A login error code set above is
                    // kept; otherwise error becomes "again". Returning true lets DoResponse see
                    // it.
                    if (error==null)
                        error="again";
                    response="";
                    return true;
                }
                else
                    return false;
            }

            // Direct path: the request uses MyApp's stored token and cookie, not the ones passed
            // to the constructor.
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestProperty("__RequestVerificationToken", app.getToken());
            con.setRequestProperty("Cookie", app.getCookie());
            con.setConnectTimeout(5000);
            con.setUseCaches(true);
            con.setRequestMethod((post=="")?"GET":"POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Cache-Control", "no-cache");
            con.setDoOutput(post!="");
            con.connect();

            if (post!=""){
                DataOutputStream dout = new DataOutputStream(con.getOutputStream());
                dout.writeBytes(post);
                dout.flush();
                dout.close();
            }

            // Reading the status code completes the exchange before the headers below are read.
            int responseCode = con.getResponseCode();

            if (con.getHeaderField("X-Android-Received-Millis")!=null){
                headerDate=Long.parseLong(con.getHeaderField("X-Android-Received-Millis"));
            }

            // A Cookie header on the reply replaces gcookie.
            String set= con.getHeaderField("Cookie");
            if (set!=null) {
                if (gcookie != set) {
                    gcookie = set;
                }
            }

            String gThead=con.getHeaderField("__RequestVerificationTokenone");
            String gThead2=con.getHeaderField("__RequestVerificationTokentwo");

            if (!(gThead2==null || gThead2.equals(""))){
                gtoken2=gThead2;
            }

            if (gThead!=null ) {
                if (gtoken != gThead) {
                    gtoken = gThead;
                }
            }else {
                String x=con.getHeaderField("__RequestVerificationToken");
                if (x!=null){
                    if (gtoken != x) {
                        gtoken =x;
                    }
                }
            }

            // Here Set-Cookie only fills session; MyApp is not updated on this path.
            set=con.getHeaderField("Set-Cookie");

            if (!(set==null || set=="")){
                String[] arr=set.split(";");
                session=arr[0];
            }

            if(responseCode == HttpURLConnection.HTTP_OK) {
                InputStream input = con.getInputStream();
                byte[] buffer = readAll(input);
                input.close();
                con.disconnect();
                String rsp = new String(buffer, "UTF-8");
                if(rsp.contains("error")){
                    error=getXMLField("code",rsp);
                    if (error==null)
                        error = "";
                    response="";
                }
                else {
                    error = "";
                    response = rsp;
                    if (response==null){
                        response="";
                    }
                }
                return true;
            } else {
                return false;
            }
        }catch (Exception ex){
            // Returns true, so DoResponse still runs, only when response was already assigned
            // before the exception; otherwise response becomes "" and the task reports failure.
            error=ex.getMessage();
            if (error==null){
                error="";
            }
            if (response==null){
                response="";
                return false;
            }else
                return true;
        }
    }

    /**
     * The result is Base64 of the lowercase hex SHA-256 of username + password + token. The hex
     * text is encoded rather than the raw digest, so 64 hex characters give 88 Base64 characters.
     */
    private String GetHashedPass(String user, String pass, String token){
        // Username, password and token are joined with no separator, e.g. "u", "p" and "t" give
        // "upt".
        String pre=user+pass+token;
        String hash=GetSHA256(pre);

        return Base64.encodeToString(hash.getBytes(),Base64.NO_WRAP);
    }

    private String GetSHA256(String input){
        try{
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(input.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest();
            // BigInteger(1, digest) reads the digest as positive, and %064x pads it to 64
            // lowercase hex digits, so a digest starting with byte 0x0a keeps its leading "0a".
            return String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e){
            // On failure this returns "", which GetHashedPass encodes to an empty password.
            return "";
        }
    }

    /** Reads the body to its end: a reply sent in chunks has no content length, and one read may
     *  return only part of it. */
    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = input.read(chunk)) != -1; ) out.write(chunk, 0, n);
        return out.toByteArray();
    }

    /**
     * Returns the text between the first '>' after the first occurrence of field and the next '<'.
     * For "<code>7</code>" and field "code", that gives "7". When field is absent, indexOf gives
     * -1 and the search runs from the start, so the text after the first '>' is returned. When no
     * '<' follows, substring throws.
     */
    private static String getXMLField(String field, String xml){
        String resp=xml.substring(xml.indexOf(">",xml.indexOf(field))+1);
        resp=resp.substring(0,resp.indexOf("<"));
        return resp;
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * activity is cast to MainActivity, so the task must be created with a MainActivity.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        // On failure, or once the activity is destroyed, nothing reaches it; only response is
        // cleared.
        if (success && !activity.isDestroyed()){
            ((MainActivity)activity).DoResponse(this, url, response, error, isSecond, loginBlock);
        } else {
            response="";
        }
    }
}
