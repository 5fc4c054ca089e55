package pl.eldazo.huactrl;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyApp extends Application {
    /**
     * Opened lazily by whichever accessor needs it first; every accessor checks for null before
     * use, so no setup call is required.
     */
    public SharedPreferences settings;

    private String _cookie = "";
    private String _recentBand = "";
    private String _token="";
    public String token2 = "";
    public String devName = "";
    private String _hostip = "";
    private String _user = "admin";
    private String _pass = "";
    private String _passO = "";
    public String currentBand = "";
    public String currentBand2="";
    public String currentBandName2="";
    public String netMode = "";
    public String netMode2 = "";
    public String netType = "2g";
    public String ispName = "none";
    public String wanIp = "";
    public Long headerDate = 0L;
    private int _maxSpeed = 0;
    /**
     * 99 marks the theme as not yet loaded; getMyTheme replaces it with the stored value,
     * defaulting to 0.
     */
    private int _theme = 99;
    /**
     * Starts as hueTheme, which is the style ApplyTheme picks for the default theme value 0.
     */
    public int themeRes = R.style.hueTheme;
    /**
     * Slot for requests that need login; a new request starts only when this is null or reports
     * FINISHED.
     */
    private AsyncTask downloadTask;
    /**
     * Separate slot for requests made without login, so they neither wait for nor block the
     * login-path task.
     */
    private AsyncTask downloadTask2;
    /**
     * Cleared by the first login-path routerOp call; only that call builds credentials up front.
     */
    public boolean firstLogin = true;
    public boolean logged = false;
    /**
     * Set once routerOp has started a task with true as its last argument; while this or logged is
     * true, later requests pass false there.
     */
    public boolean loginFlag = false;
    /**
     * Band labels paired by index with vals; both arrays hold 21 entries, every value in vals is a
     * distinct power of two, and e.g. B7 pairs with 64.
     */
    public String[] names = new String[]{ "B1", "B2", "B3", "B4", "B5", "B7", "B8", "B11", "B12", "B13", "B17", "B19", "B20", "B26", "B28", "B32", "B38", "B40", "B41", "B43", "B44" };
    public Long[] vals = new Long[]{ 1L, 2L, 4L, 8L, 16L, 64L, 128L, 2048L, 4096L, 8192L, 131072L, 262144L, 524288L, 67108864L, 134217728L, 68719476736L, 137438953472L, 549755813888L, 1099511627776L, 4398046511104L, 8796093022208L };

    public List<String> queue = new ArrayList<String>();

    private ArrayList<Fragment> _fragments;
    /**
     * Returns null until addFragment has been called once.
     */
    public ArrayList<Fragment> getFragments(){
        return this._fragments;
    }

    /**
     * Creates the list on first use; duplicates are kept, so adding the same fragment twice stores
     * it twice.
     */
    public void addFragment(Fragment frag){
        if(this._fragments == null){
            this._fragments = new ArrayList<Fragment>();
        }
        this._fragments.add(frag);
    }

    /**
     * Like the other setters, updates the cache first and then queues the preference write with
     * apply, so reads see the new value at once while the disk write finishes in the background.
     */
    public void setRecent(String val){
        this._recentBand = val;
        if(this.settings == null){
            this.settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = this.settings.edit();
        editor.putString("RecentBand", val);
        editor.apply();
    }

    public String getRecent(){
        // A stored empty value leaves the cache empty, so the preference read repeats on later
        // calls.
        if(this._recentBand == ""){
            if(this.settings == null){
                this.settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
            }
            this._recentBand = this.settings.getString("RecentBand", "");
        }
        return this._recentBand;
    }

    public void setMyTheme(int val){
        this._theme = val;
        if(this.settings == null){
            this.settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = this.settings.edit();
        editor.putInt("Theme", val);
        editor.apply();
        // Applies the style straight away, so themeRes matches the saved value immediately.
        ApplyTheme(this._theme);
    }
    /**
     * 0 selects hueTheme and any other value, e.g. 1 or 5, selects hueThemeLight; the choice is
     * also set on this Application context.
     */
    private void ApplyTheme(int theme){

        if(theme == 0){
            this.themeRes = R.style.hueTheme;
        } else {
            this.themeRes = R.style.hueThemeLight;
        }

        this.setTheme(this.themeRes);
    }
    public int getMyTheme(){
        // Loads and applies the stored theme only on the first call; later calls return the cached
        // value.
        if(this._theme == 99){
            if(this.settings == null){
                this.settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
            }
            this._theme = this.settings.getInt("Theme", 0);
            ApplyTheme(this._theme);
        }
        return this._theme;
    }

    public void setCookie(String val){
        this._cookie = val;
        if(this.settings == null){
            this.settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = this.settings.edit();
        editor.putString("Cookie", val);
        editor.apply();
    }
    public String getCookie(){
        if(this._cookie == ""){
            if(this.settings == null){
                this.settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
            }
            this._cookie = this.settings.getString("Cookie", "");
        }
        return this._cookie;
    }
    public void setToken(String val){
        this._token = val;
        if(this.settings == null){
            this.settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = this.settings.edit();
        editor.putString("Token", val);
        editor.apply();
    }
    public String getToken(){
        if(this._token == ""){
            if(this.settings == null){
                this.settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
            }
            this._token = this.settings.getString("Token", "");
        }
        return this._token;
    }
    public void setMaxSpeed(int speed){
        this._maxSpeed = speed;
        if(this.settings == null){
            this.settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = this.settings.edit();
        editor.putInt("MaxSpeed", speed);
        editor.apply();
    }
    public int getMaxSpeed(){
        // 0 doubles as not-loaded, so a missing key yields 100, while a stored 0 is reread on
        // every call and still returns 0.
        if(this._maxSpeed == 0){
            if(this.settings == null){
                this.settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
            }
            this._maxSpeed = this.settings.getInt("MaxSpeed", 100);
        }
        return this._maxSpeed;
    }

    public void setUser(String val){
        this._user = val;
        if(this.settings == null){
            this.settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = this.settings.edit();
        editor.putString("User", val);
        editor.apply();
    }
    public String getUserName(){
        if(this._user == ""){
            if(this.settings == null){
                this.settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
            }
            this._user = this.settings.getString("User", "");
        }
        return this._user;
    }

    public void setIP(String val){
        this._hostip = val;
        if(this.settings == null){
            this.settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = this.settings.edit();
        editor.putString("IP", val);
        editor.apply();
        // The cached WAN address belonged to the previous host, so it is cleared.
        this.wanIp = "";
    }
    public String getIP(){
        if(this._hostip == ""){
            if(this.settings == null){
                this.settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
            }
            this._hostip = this.settings.getString("IP", "");
        }
        return this._hostip;
    }

    /**
     * Both values go through one editor and one apply, so Pass and PassO are written together.
     */
    public void setPass(String val, String valO){
        this._pass = val;
        this._passO = valO;
        if(this.settings == null){
            this.settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = this.settings.edit();
        editor.putString("Pass", val);
        editor.putString("PassO", valO);
        editor.apply();
    }
    public String getPass(){
        if(this._pass == ""){
            if(this.settings == null){
                this.settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
            }
            this._pass = this.settings.getString("Pass", "");
        }
        return this._pass;
    }
    public String getPassO(){
        if(this._passO == ""){
            if(this.settings == null){
                this.settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
            }
            this._passO = this.settings.getString("PassO", "");
        }
        return this._passO;
    }

    /**
     * Synchronized so that checking a slot and starting its task cannot interleave between
     * callers, including the retry timers below.
     */
    public synchronized void routerOp(Activity activity, boolean needLogin, String url, String post){
        if(needLogin == false){
            // Without login, a request made while the previous one still runs is dropped rather
            // than queued.
            if(downloadTask2 == null || downloadTask2.getStatus() == android.os.AsyncTask.Status.FINISHED){
                String fullUrl ="http://"+ getIP() + url;
                downloadTask2 = new AsyncTask(activity, getIP(), fullUrl, post, "", getCookie(), getToken(), true, false);
                downloadTask2.execute();
            }
            return;
        }
        try{
            if(downloadTask == null || downloadTask.getStatus() == android.os.AsyncTask.Status.FINISHED){
                String login = "";
                // Credentials are built here only on the very first login-path call; afterwards
                // login stays empty unless the branch below fills it.
                if (firstLogin == true) {
                    login = getUserName() + ":" + getPass();
                }
                String fullUrl ="http://"+ getIP() + url;
                if (firstLogin == true) {
                    firstLogin = false;
                }
                // The first request after startup carries user:pass and true as its last argument;
                // e.g. user admin and pass abc give admin:abc.
                if(loginFlag == false && logged == false){
                    loginFlag = true;
                    login = getUserName() + ":" + getPass();
                    downloadTask = new AsyncTask(activity, getIP(), fullUrl, post, login, getCookie(), getToken(), false, true);
                } else {
                    // Other requests pass login, which is empty unless firstLogin was still set on
                    // this call.
                    downloadTask = new AsyncTask(activity, getIP(), fullUrl, post, login, getCookie(), getToken(), false, false);
                }
                downloadTask.execute();
            }else{
                // Polling requests are dropped while busy; others retry once the running task finishes
                if(downloadTask != null && !url.equals("/api/monitoring/status") && !url.equals("/api/device/signal") && !url.equals("/api/monitoring/traffic-statistics")){
                    // Each deferred request gets its own timer, which checks every 350 ms after a
                    // 150 ms delay; once the task is FINISHED it calls routerOp again, which may
                    // find another request has taken the slot and defer once more.
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if(downloadTask.getStatus() == android.os.AsyncTask.Status.FINISHED){
                                // Cancelling stops further ticks, so each timer triggers at most
                                // one retry.
                                t.purge();
                                t.cancel();
                                routerOp(activity, needLogin, url, post);
                            }
                        }
                    },150,350);

                }

            }

        } catch (Exception e) {
        }

    }

    /**
     * Reads the whole file into one array in a single readFully call.
     */
    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] data;
        try {
            // Get and check length
            long longlength = f.length();
            // A 3221225472-byte file casts to -1073741824, which differs from the long, so files
            // of 2^31 bytes or more are rejected before any allocation.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            data = new byte[length];
            // Throws EOFException if fewer bytes than the measured length can be read.
            f.readFully(data);
            return data;
        } finally {
            // Closes the file on success and on any exception.
            f.close();
        }
    }

}
