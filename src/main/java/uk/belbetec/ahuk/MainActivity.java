/*
 * Shows an eight-page tabbed forecast screen whose pages are rebuilt from the activity's fields
 * after each network refresh. onCreate reads two preference switches, may subscribe to the push
 * topic and save the messaging token, asks for permissions, links the tabs to the ViewPager and,
 * unless auto refresh is off, starts a refresh. refreshData launches DownloadAllTask with the
 * current url; the task fetches text off the main thread and then parses it into the shared
 * fields, choosing what to parse by the page id it captured when it was built. The all-data and
 * Ovation paths also start ImageDownloader, which stores the bitmap and finishes the refresh.
 * SectionsPagerAdapter reads the shared fields whenever a page is recreated, so new values reach
 * the screen only when they are written before notifyDataSetChanged is called.
 */
package uk.belbetec.ahuk;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The url and id fields together form the request for the next refresh. The buttons set both and
 * then call refreshData. A DownloadAllTask reads id when it is constructed and url when it is
 * executed.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Created once in onCreate. Calling its notifyDataSetChanged is how newly parsed field values
     * reach the visible pages.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Shown in DownloadAllTask.onPreExecute. It is hidden by whichever step ends the refresh: a
     * per-page success branch, refreshFailed, the connection dialog, or ImageDownloader on the
     * all-data and image paths.
     */
    ProgressBar progressBar;
    /**
     * Address the next DownloadAllTask will fetch. onCreate sets it to the all-data address and
     * each refresh button overwrites it. The empty string means there is nothing to fetch.
     */
    String url;
    private static final String TAG = "MainActivity";
    String token;

    /**
     * Live-data values for the second page, filled by the id 9 and id 1 branches. bz, ws and pd
     * are replaced by "0" when they cannot be parsed or fall out of range.
     */
    String date = "";
    String time = "";
    String bz = "0";
    String ws = "0";
    String pd = "0";
    String kp = "0";
    /**
     * Set to the text after "Z" when a kp value is longer than five characters. Otherwise it keeps
     * its last value, which is "ok" at start.
     */
    String kpFail = "ok";
    /**
     * Set true once any live-data entry has been parsed and never set back to false in this class.
     * It is passed to the data page.
     */
    Boolean hasData = false;

    /**
     * Prefix for the snackbar that ImageDownloader shows. It is set just before an image download
     * starts, so the message names which refresh finished: "All Data " gives "All Data Refreshed".
     */
    String msgRefreshString;
    String outlook = "";

    /**
     * Image address taken either from the all-data JSON or from an img tag in the Ovation HTML
     * page, then handed to ImageDownloader.
     */
    String ovalBitmapHttp;
    /**
     * Decoded image for the Ovation page. ImageDownloader stores its result unconditionally, so
     * this is null after a failed download.
     */
    Bitmap ovalImage;

    /**
     * Short-forecast fields for the first page, written by the id 9 and id 0 branches from the
     * last entry of the forecast array.
     */
    String status = "";
    String details = "";
    String timestamp = "";

    /**
     * Seven historic Kp values for the fifth page, written by the id 9 and id 4 branches from the
     * last entry of the historic array.
     */
    String day1 = "0";
    String day2 = "0";
    String day3 = "0";
    String day4 = "0";
    String day5 = "0";
    String day6 = "0";
    String day7 = "0";

    /**
     * Values for the 27 day page, read from keys day0 to day26 into indexes 0 to 26. Before an
     * all-data or page-6 refresh they are reset to "0", and a fresh array replaces them once the
     * reply parses.
     */
    String[] month = new String[27];
    /**
     * Eleven lines for the 3 day page, read from keys line0 to line10. They are reset to "0"
     * before an all-data or page-5 refresh, in the same way as month.
     */
    String[] threeDay = new String[11];
    /**
     * Cleared when a checked entry fails the first-character test in Utils.isInteger. All 27 month
     * entries are tested, but only the first eight threeDay lines are.
     */
    Boolean monthHasData = false;
    Boolean threeDayHasData = false;


    /**
     * Page being refreshed: 0 to 7 match the tab positions and 9 means all pages. It starts at 9
     * so the automatic refresh in onCreate loads everything.
     */
    int id =9;

    /**
     * Order matters here: the layout must be set before any findViewById, and the adapter and url
     * must exist before refreshData runs at the end of the auto-refresh check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Both switches are stored as strings in this private preferences file and default to "on"
        // when absent. On a fresh install the app therefore refreshes and subscribes.
        final SharedPreferences sp = getSharedPreferences("uk.belbetec.ahuk", Context.MODE_PRIVATE);

        String refresh = sp.getString("refresh", "on");

        String receive = sp.getString("receiveMessages", "on");

        //if receive message
        if (receive.equals("on")) {

            //if a message payload is received
            if (this.getIntent().getExtras() != null) {
                // Any launch extras are only logged. Bundle.getString yields null for values that
                // are not strings.
                for (String key : this.getIntent().getExtras().keySet()) {
                    String value = this.getIntent().getExtras().getString(key);
                    Log.d(TAG, "Key: " + key + " Value: " + value);
                }
            }

            //Subscribe to news topic if not already
            FirebaseMessaging.getInstance().subscribeToTopic("news");
            // The subscription is requested again on every launch while messages are on.
            Log.d(TAG, "Subscribed to news topic");
            String token = FirebaseInstanceId.getInstance().getToken();
            // Log
            Log.d(TAG, "InstanceID token: " + token);

            // The field copy, not the local variable above, is what gets written to preferences
            // under the key "token".
            this.token = FirebaseInstanceId.getInstance().getToken();

            //place the token in shared preferences
            sp.edit().putString("token", this.token).apply();
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Skywatch Forecast");


        // Tab order must match the switch in SectionsPagerAdapter.getItem and the page ids used by
        // the refresh-this handler, because tab position, page index and id are used
        // interchangeably.
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Short Forecast"));
        tabLayout.addTab(tabLayout.newTab().setText("Live Data"));
        tabLayout.addTab(tabLayout.newTab().setText("SWPC Forecast"));
        tabLayout.addTab(tabLayout.newTab().setText("Ovation"));
        tabLayout.addTab(tabLayout.newTab().setText("Historic Kp"));
        tabLayout.addTab(tabLayout.newTab().setText("3 Day Kp Forecast"));
        tabLayout.addTab(tabLayout.newTab().setText("27 Day Kp Forecast"));
        tabLayout.addTab(tabLayout.newTab().setText("Guide"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);


        //Permissions for android 6+
        TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
        // Devices reporting no phone type are asked only for storage and internet; phones are also
        // asked for coarse and fine location. A request is made only when the checked permission
        // is missing and no rationale is due. After a first denial makes a rationale due, this
        // block stops asking.
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.INTERNET},
                        1);
            }
        } else {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.INTERNET},
                        1);
            }

        }

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.fragmentContainer);
        assert mViewPager != null;
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // A limit of 8 keeps every other page alive, so none are destroyed while swiping. All
        // pages are still recreated on notifyDataSetChanged because getItemPosition returns
        // POSITION_NONE.
        mViewPager.setOffscreenPageLimit(8);

        // The two listeners keep tabs and pager in step in both directions: swiping moves the tab
        // indicator, and tapping a tab moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Paired with the initial id of 9, this is the all-data request.
        url = "http://skywatch.example/data/swpcdata/androiddata.php";

        //if the refresh preference is not different to on, refresh on opening app otherwise
        // just display dialog and get the user to refresh manually
        if (refresh.equals("on")) {
            refreshData();
        } else {
            // With auto refresh off nothing is downloaded, so every page shows its defaults, such
            // as "0" for the live values, until a refresh button is used.
            progressBar.setVisibility(View.INVISIBLE);
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Auto Refresh Disabled");
            alertDialog.setMessage("Refresh manually or change in the settings");
            alertDialog.setIcon(R.mipmap.ic_launcher);

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
        //refresh all data pages
        findViewById(R.id.action_refresh_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh-all resets id to 9 as well as url, because an earlier refresh-this may
                // have left id at a single page index.
                FloatingActionsMenu menuMultipleActions = (FloatingActionsMenu) findViewById(R.id.refreshButton);
                menuMultipleActions.collapse();
                url = "http://skywatch.example/data/swpcdata/androiddata.php";
                id = 9;
                refreshData();

            }
        });

        //refresh the current data page
        findViewById(R.id.action_refresh_this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current pager index becomes the page id, so the task parses the reply the
                // way that page expects. Indexes 5 and 6 fetch androiddata6 and androiddata5
                // respectively. The task chooses the JSON key by id, not by address, so each reply
                // must carry the key for its page.
                id = mViewPager.getCurrentItem();
                switch (id) {
                    case 0:
                        url = "http://skywatch.example/data/swpcdata/androiddata0.php";
                        break;
                    case 1:
                        url = "http://skywatch.example/data/swpcdata/androiddata1.php";
                        break;
                    case 2:
                        url = "http://skywatch.example/data/swpcdata/androiddata2.php";
                        break;
                    case 3:
                        // This page fetches HTML rather than JSON; the id 3 branch pulls the image
                        // address out of it with a regex.
                        url = "http://www.skywatch.example/mobile/androidapp/v6data/forecastmap.html";
                        break;
                    case 4:
                        url = "http://skywatch.example/data/swpcdata/androiddata4.php";
                        break;
                    case 5:
                        url = "http://skywatch.example/data/swpcdata/androiddata6.php";
                        break;
                    case 6:
                        url = "http://skywatch.example/data/swpcdata/androiddata5.php";
                        break;
                    case 7:
                        // The Guide page has nothing to download. The empty url makes refreshData
                        // show "Nothing Refreshed" instead of starting a task.
                        url = "";
                        break;
                }
                refreshData();
                FloatingActionsMenu menu = (FloatingActionsMenu) findViewById(R.id.refreshButton);
                menu.collapse();
            }
        });
    }


    /**
     * A new task is created on every call because an AsyncTask instance can run only once, and
     * creating it is also what captures the current id. execute uses the default serial executor,
     * so overlapping refreshes run one after another.
     */
    public void refreshData() {
        DownloadAllTask task = new DownloadAllTask();
        if (!url.equals("")) {
            try {
                // The task itself shows the progress bar in onPreExecute.
                task.execute(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (url == "") {
            // No task runs on this path, so this branch hides the bar and reports the outcome
            // itself.
            progressBar.setVisibility(View.INVISIBLE);
            Snackbar.make(findViewById(R.id.fragmentContainer), "Nothing Refreshed", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Each handled item opens a dialog fragment and returns true. Any other item falls back to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //settings fragment
        if (id == R.id.action_settings) {
            FragmentManager fm = getSupportFragmentManager();
            SettingsFragment sf = new SettingsFragment();
            sf.show(fm, "Settings Fragment");
            ret = true;
        }
        //about fragment
        else if (id == R.id.action_about) {
            FragmentManager fm = getSupportFragmentManager();
            AboutFragment af = new AboutFragment();
            af.show(fm, "About Fragment");
            ret = true;
        }
        //emergency alert fragment
        else if (id == R.id.emergency) {

            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
            // Devices reporting no phone type get EmergencyFailFragment instead of the emergency
            // dialog.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                FragmentManager fm = getSupportFragmentManager();
                EmergencyFailFragment ef = new EmergencyFailFragment();
                ef.show(fm, "Boobs");
                ret = true;
            } else {
                // The check uses READ_CONTACTS alone. When it is missing, contacts and SMS are
                // requested together, a toast explains why if a rationale is due, and
                // EmergencyFragment is not opened on this tap.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        Utils.customToast(this, R.mipmap.ic_launcher, "Allow Contacts and SMS to send an emergency alert");
                    }
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.SEND_SMS},
                            1);
                } else {
                    FragmentManager fm = getSupportFragmentManager();
                    EmergencyFragment ef = new EmergencyFragment();
                    ef.show(fm, "Boobs");
                }
                ret = true;
            }
        }
        //else handle by default
        else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    //perform download task for setting new data depending on which url
    public class DownloadAllTask extends AsyncTask<String, Void, String> {

        //the page this task refreshes, kept from when it was started
        private final int id = MainActivity.this.id;

        /**
         * Runs on the main thread before the download. month and threeDay are filled with "0" only
         * for refresh types that will replace them. Until a reply parses, any later page rebuild
         * shows zeros rather than the previous forecast.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //show progress bar and reset 3 and 27 day forecast
            progressBar.setVisibility(View.VISIBLE);
            if (id == 9 || id == 6) {
                Arrays.fill(month, "0");
            }

            if (id == 9 || id == 5) {
                Arrays.fill(threeDay, "0");
            }
        }

        /**
         * Reads the whole reply on a worker thread, joining lines with no separator, so a reply of
         * "{"a":" then "1}" on two lines becomes "{"a":1}". Any exception leaves the sentinel
         * "failed", including an HTTP error status that makes getInputStream throw. The connection
         * is disconnected in finally whether or not reading succeeded.
         */
        @Override
        protected String doInBackground(String... urls) {
            String ret = "failed";
            URL u;
            HttpURLConnection connection = null;
            try {
                u = new URL(urls[0]);
                connection = (HttpURLConnection) u.openConnection();
                InputStream is = connection.getInputStream();
                if (is != null) {
                    InputStreamReader in = new InputStreamReader(is);
                    BufferedReader bf = new BufferedReader(in);
                    StringBuilder builder = new StringBuilder();
                    String receiveString;
                    while ((receiveString = bf.readLine()) != null) {
                        builder.append(receiveString);
                    }
                    is.close();
                    ret = builder.toString();
                    Log.i("msg: ", "returning ret");
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return ret;
        }

        //hide the progress bar and say so when a reply can't be read
        private void refreshFailed() {
            // Used for JSON parse errors. A connection failure shows the longer dialog in
            // onPostExecute instead.
            progressBar.setVisibility(View.INVISIBLE);
            Snackbar.make(findViewById(R.id.fragmentContainer), "Refresh Failed", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }

        /**
         * Runs on the main thread with the downloaded text and picks a branch by the id captured
         * when the task was built. Each page branch writes its fields, calls notifyDataSetChanged
         * so the pager recreates pages from them, hides the bar and names the page in a snackbar.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.i("*-*Result", result);


            // A download failure shows connection advice and writes no data fields. Only the reset
            // already done in onPreExecute has changed anything.
            if (result.equals("failed")) {
                progressBar.setVisibility(View.INVISIBLE);
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("Connection Problem");
                alertDialog.setMessage("Check that you have either WiFi or Mobile Data enabled and that you have an internet connection.\n\n" +
                        "If the problem persists, try disabling auto refresh in the settings and then refreshing each page manually.\n" +
                        "The Ovation is the largest so leave that page till last.");
                alertDialog.setIcon(R.mipmap.ic_launcher);

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            } else {

                //if id is 9 then refresh all pages
                if (id == 9) {
                    // The all-data branch neither hides the bar nor rebuilds pages itself. The
                    // ImageDownloader it starts does both when the image arrives, so every page is
                    // rebuilt together and the snackbar reads "All Data Refreshed".
                    try {

                        msgRefreshString = "All Data ";
                        // All six keys must be present. Every getString and JSONArray parse
                        // happens before the loops, so a missing key throws JSONException before
                        // any field is written.
                        JSONObject jsonObject = new JSONObject(result);

                        String dataInfo = jsonObject.getString("data");
                        String forecastInfo = jsonObject.getString("forecast");
                        String imageAddrs = jsonObject.getString("imageaddrs");
                        String historicKpInfo = jsonObject.getString("historickp");
                        String monthForecast = jsonObject.getString("month");
                        String dayForecast = jsonObject.getString("threeday");


                        Log.i("*-*JSON data", dataInfo);
                        Log.i("*-*JSON forecast", forecastInfo);
                        Log.i("*-*JSON historicKp", historicKpInfo);
                        Log.i("*-*JSON month", monthForecast);
                        Log.i("*-*JSON 3day", dayForecast);
                        Log.i("*-*JSON month length", String.valueOf(monthForecast.length()));
                        Log.i("*-*JSON 3day", String.valueOf(dayForecast.length()));

                        JSONArray arrayLiveData = new JSONArray(dataInfo);
                        JSONArray arrayForecastData = new JSONArray(forecastInfo);
                        JSONArray arrayImageAddrsData = new JSONArray(imageAddrs);
                        JSONArray arrayhistKp = new JSONArray(historicKpInfo);
                        JSONArray arrayMonth = new JSONArray(monthForecast);
                        JSONArray arrayDay = new JSONArray(dayForecast);

                        // Both flags start true here and are cleared by the first-character checks
                        // further down if any entry fails.
                        monthHasData = true;
                        threeDayHasData = true;

                        //Live data array loop
                        for (int i = 0; i < arrayLiveData.length(); i++) {

                            // Each loop keeps only the last array element, because every iteration
                            // overwrites the same fields. An empty array leaves the previous
                            // values untouched.
                            JSONObject jsonPart = arrayLiveData.getJSONObject(i);

                            date = jsonPart.getString("date");
                            time = jsonPart.getString("time");
                            bz = jsonPart.getString("bz");
                            ws = jsonPart.getString("ws");
                            pd = jsonPart.getString("pd");
                            kp = jsonPart.getString("kp");
                            hasData = true;

                            // value is reset to 0.0 before each parse, so when a parse fails the
                            // string is already "0" and the range test passes. For example, bz
                            // "-150" parses to -150 and is replaced by "0", while bz "n/a" fails
                            // to parse and becomes "0" directly.
                            double value = 0.0;
                            try {
                                value = Double.parseDouble(bz);
                            } catch (Exception e) {
                                bz = "0";
                            }

                            // bz is kept only within -100 to 100 inclusive.
                            if (value < -100 || value > 100) {
                                bz = "0";
                            }

                            value = 0.0;
                            try {
                                value = Double.parseDouble(pd);
                            } catch (Exception e) {
                                pd = "0";
                            }

                            // pd is kept only within 0 to 100 inclusive.
                            if (value < 0 || value > 100) {
                                pd = "0";
                            }

                            value = 0.0;
                            try {
                                value = Double.parseDouble(ws);
                            } catch (Exception e) {
                                ws = "0";
                            }

                            // ws is kept only within 0 to 999 inclusive.
                            if (value < 0 || value > 999) {
                                ws = "0";
                            }

                            // A kp longer than five characters is treated as a value, then "Z",
                            // then extra text: "2.67Zxyz" gives kp "2.67" and kpFail "xyz".
                            // Shorter values leave kpFail unchanged.
                            if (kp.length() > 5) {
                                String[] arrOfStr = kp.split("Z");
                                kp = arrOfStr[0];
                                kpFail = arrOfStr[1];
                                Log.i("*-*kp", kp);
                                Log.i("*-*kpFail", kpFail);
                            }

                            // outlook for the third page comes from the same live-data entries.
                            outlook = jsonPart.getString("outlook");
                        }

                        //Forecast loop
                        for (int i = 0; i < arrayForecastData.length(); i++) {

                            JSONObject jsonPart = arrayForecastData.getJSONObject(i);

                            status = jsonPart.getString("status");
                            details = jsonPart.getString("details");
                            timestamp = jsonPart.getString("timestamp");

                        }


                        //Oval image loop
                        for (int i = 0; i < arrayImageAddrsData.length(); i++) {

                            JSONObject jsonPart = arrayImageAddrsData.getJSONObject(i);

                            ovalBitmapHttp = jsonPart.getString("ovaladdr");

                        }

                        //Run an asynctask to get the immage off the server

                        ImageDownloader OvalImageTask = new ImageDownloader();

                        try {
                            // The image task starts after msgRefreshString has been set. Its
                            // onPostExecute also runs on the main thread, so it cannot run before
                            // this method finishes the historic, month and threeDay loops below.
                            // The rebuild it triggers therefore sees all of them.
                            OvalImageTask.execute(ovalBitmapHttp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        //Historic Kp loop
                        for (int i = 0; i < arrayhistKp.length(); i++) {

                            // The seven day keys are read together, so a missing one throws and
                            // skips the month and threeDay parsing that follows.
                            JSONObject jsonPart = arrayhistKp.getJSONObject(i);

                            day1 = jsonPart.getString("day1");
                            day2 = jsonPart.getString("day2");
                            day3 = jsonPart.getString("day3");
                            day4 = jsonPart.getString("day4");
                            day5 = jsonPart.getString("day5");
                            day6 = jsonPart.getString("day6");
                            day7 = jsonPart.getString("day7");
                        }

                        //Month loop
                        month = new String[27];

                        // month was replaced by a fresh array just above, discarding the zeros
                        // from onPreExecute. If arrayMonth is empty, every entry stays null.
                        for (int i = 0; i < arrayMonth.length(); i++) {

                            JSONObject jsonPart = arrayMonth.getJSONObject(i);

                            for (int line = 0; line < 27; line++) {
                                month[line] = jsonPart.getString(String.format("day%d", line));
                                // An entry whose first character Utils.isInteger rejects, for
                                // example one starting with a letter, clears monthHasData.
                                if (!Utils.isInteger(month[line].substring(0, 1))) {
                                    month[line].equals(null);
                                    monthHasData = false;
                                }
                            }
                        }


                        //Three day loop and write to global string array threeDay
                        threeDay = new String[11];
                        // As with month, threeDay is a fresh array here. An empty arrayDay leaves
                        // all eleven entries null.
                        for (int i = 0; i < arrayDay.length(); i++) {

                            JSONObject jsonPart = arrayDay.getJSONObject(i);

                            for (int a = 0; a < 11; a++) {
                                threeDay[a] = jsonPart.getString(String.format("line%d", a));
                                Log.i("3day array ", "Line " + a + threeDay[a]);
                            }

                            // Only line0 to line7 are tested; line8 to line10 are stored without
                            // the check.
                            for (int b = 0; b < 8; b++) {
                                if (!Utils.isInteger(threeDay[b].substring(0, 1))) {
                                    threeDay[b].equals(null);
                                    threeDayHasData = false;
                                }
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Fields assigned before the parse error keep their new values, but pages
                        // are not rebuilt until a later refresh succeeds.
                        refreshFailed();
                    }
                } else if (id == 0) {
                    try {
                        // Only the "forecast" key is needed for this page; other keys in the reply
                        // are ignored.
                        JSONObject jsonObject = new JSONObject(result);
                        String forecastInfo = jsonObject.getString("forecast");
                        Log.i("*-*JSON forecast", forecastInfo);

                        JSONArray arrayForecastData = new JSONArray(forecastInfo);

                        //Forecast loop
                        for (int i = 0; i < arrayForecastData.length(); i++) {

                            JSONObject jsonPart = arrayForecastData.getJSONObject(i);

                            status = jsonPart.getString("status");
                            details = jsonPart.getString("details");
                            timestamp = jsonPart.getString("timestamp");

                        }

                        // Through POSITION_NONE, notifyDataSetChanged recreates every page, not
                        // only the forecast page, from the current field values.
                        mViewPager.invalidate();
                        mSectionsPagerAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.INVISIBLE);
                        Snackbar.make(findViewById(R.id.fragmentContainer), "Forecast Refreshed", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        refreshFailed();
                    }


                } else if (id == 1) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Applies the same range checks and kp split as the all-data branch, but
                        // leaves outlook alone because it belongs to page 2.
                        String dataInfo = jsonObject.getString("data");
                        Log.i("*-*JSON data", dataInfo);

                        JSONArray arrayLiveData = new JSONArray(dataInfo);

                        //Live data array loop
                        for (int i = 0; i < arrayLiveData.length(); i++) {

                            JSONObject jsonPart = arrayLiveData.getJSONObject(i);

                            date = jsonPart.getString("date");
                            time = jsonPart.getString("time");
                            bz = jsonPart.getString("bz");
                            ws = jsonPart.getString("ws");
                            pd = jsonPart.getString("pd");
                            kp = jsonPart.getString("kp");
                            hasData = true;

                            double value = 0.0;
                            try {
                                value = Double.parseDouble(bz);
                            } catch (Exception e) {
                                bz = "0";
                            }

                            if (value < -100 || value > 100) {
                                bz = "0";
                            }

                            value = 0.0;
                            try {
                                value = Double.parseDouble(pd);
                            } catch (Exception e) {
                                pd = "0";
                            }

                            if (value < 0 || value > 100) {
                                pd = "0";
                            }

                            value = 0.0;
                            try {
                                value = Double.parseDouble(ws);
                            } catch (Exception e) {
                                ws = "0";
                            }

                            if (value < 0 || value > 999) {
                                ws = "0";
                            }

                            if (kp.length() > 5) {
                                String[] arrOfStr = kp.split("Z");
                                kp = arrOfStr[0];
                                kpFail = arrOfStr[1];
                                Log.i("*-*kp", kp);
                                Log.i("*-*kpFail", kpFail);
                            }
                        }


                        mViewPager.invalidate();
                        mSectionsPagerAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.INVISIBLE);
                        Snackbar.make(findViewById(R.id.fragmentContainer), "SWPC Data Refreshed", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();


                    } catch (JSONException e) {
                        e.printStackTrace();
                        refreshFailed();
                    }
                } else if (id == 2) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Page 2 reads its outlook from the same "data" array as the live data and
                        // keeps only that field.
                        String dataInfo = jsonObject.getString("data");
                        Log.i("*-*JSON data", dataInfo);

                        JSONArray arrayLiveData = new JSONArray(dataInfo);

                        //Live data array loop
                        for (int i = 0; i < arrayLiveData.length(); i++) {

                            JSONObject jsonPart = arrayLiveData.getJSONObject(i);

                            outlook = jsonPart.getString("outlook");

                        }

                        mViewPager.invalidate();
                        mSectionsPagerAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.INVISIBLE);
                        Snackbar.make(findViewById(R.id.fragmentContainer), "SWPC Forecast Refreshed", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();


                    } catch (JSONException e) {
                        e.printStackTrace();
                        refreshFailed();
                    }
                } else if (id == 3) {
                    try {
                        // The reply is HTML. The lazy group captures each img src and the loop
                        // keeps the last one: tags with src "a.png" then "b.png" leave "b.png".
                        // With no match, ovalBitmapHttp keeps its previous value.
                        Pattern p = Pattern.compile("<img src=\"(.*?)\"");
                        Matcher m = p.matcher(result);
                        while (m.find()) {
                            ovalBitmapHttp = m.group(1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i("*-*ovalBitmapHttp:", ovalBitmapHttp);


                    // This branch leaves the bar visible; ImageDownloader's onPostExecute hides it
                    // and shows "Ovation Image Refreshed".
                    msgRefreshString = "Ovation Image ";

                    //Run an asynctask to get the image from the server

                    ImageDownloader imageTask = new ImageDownloader();

                    try {
                        imageTask.execute(ovalBitmapHttp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (id == 4) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        // Only the "historickp" key is needed for this page.
                        String historicKpInfo = jsonObject.getString("historickp");

                        Log.i("*-*JSON data", historicKpInfo);

                        JSONArray arrayhistKp = new JSONArray(historicKpInfo);


                        //Historic Kp loop
                        for (int i = 0; i < arrayhistKp.length(); i++) {

                            JSONObject jsonPart = arrayhistKp.getJSONObject(i);

                            day1 = jsonPart.getString("day1");
                            day2 = jsonPart.getString("day2");
                            day3 = jsonPart.getString("day3");
                            day4 = jsonPart.getString("day4");
                            day5 = jsonPart.getString("day5");
                            day6 = jsonPart.getString("day6");
                            day7 = jsonPart.getString("day7");
                        }
                        mViewPager.invalidate();
                        mSectionsPagerAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.INVISIBLE);
                        Snackbar.make(findViewById(R.id.fragmentContainer), "Kp Historic Data Refreshed", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        refreshFailed();
                    }
                } else if (id == 5) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        String threeDayInfo = jsonObject.getString("threeday");

                        Log.i("*-*JSON data", threeDayInfo);

                        JSONArray arrayDay = new JSONArray(threeDayInfo);

                        //Three day loop and write to global string array threeDay
                        threeDayHasData = true;
                        // threeDayHasData is set true before the new array is filled, matching the
                        // all-data branch, so only a failing line can clear it.
                        threeDay = new String[11];
                        for (int i = 0; i < arrayDay.length(); i++) {

                            JSONObject jsonPart = arrayDay.getJSONObject(i);

                            for (int a = 0; a < 11; a++) {
                                threeDay[a] = jsonPart.getString(String.format("line%d", a));
                                Log.i("3day array ", threeDay[a]);
                            }

                            for (int b = 0; b < 8; b++) {
                                if (!Utils.isInteger(threeDay[b].substring(0, 1))) {
                                    threeDay[b].equals(null);
                                    threeDayHasData = false;
                                }
                            }

                        }
                        mViewPager.invalidate();
                        mSectionsPagerAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.INVISIBLE);
                        Snackbar.make(findViewById(R.id.fragmentContainer), "3 Day Forecast Data Refreshed", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        refreshFailed();
                    }
                } else if (id == 6) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String monthForecast = jsonObject.getString("month");
                        Log.i("*-*JSON data", monthForecast);
                        JSONArray arrayMonth = new JSONArray(monthForecast);

                        monthHasData = true;
                        // monthHasData is reset to true first so that an earlier failure does not
                        // persist once a valid month arrives.
                        month = new String[27];
                        for (int i = 0; i < arrayMonth.length(); i++) {

                            JSONObject jsonPart = arrayMonth.getJSONObject(i);

                            for (int line = 0; line < 27; line++) {
                                month[line] = jsonPart.getString(String.format("day%d", line));
                                Log.i("month array ", month[line]);
                                if (!Utils.isInteger(month[line].substring(0, 1))) {
                                    month[line].equals(null);
                                    monthHasData = false;
                                }
                            }
                        }


                        mViewPager.invalidate();
                        mSectionsPagerAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.INVISIBLE);
                        Snackbar.make(findViewById(R.id.fragmentContainer), "27 Day Forecast Data Refreshed", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();


                    } catch (JSONException ec) {
                        ec.printStackTrace();
                        refreshFailed();
                    }
                }
            }

        }
    }

    //Asynch task for downloading and setting image
    public class ImageDownloader extends AsyncTask<String, Void, Bitmap> {

        /**
         * Returns null for any failure, including a malformed or null address, so onPostExecute
         * still runs and hides the bar. BitmapFactory.decodeStream also returns null when the
         * bytes do not decode as an image.
         */
        @Override
        protected Bitmap doInBackground(String... urls) {

            Bitmap downloadedImage;
            HttpURLConnection connection = null;
            try {

                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                downloadedImage = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return downloadedImage;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // The result is stored unconditionally, so a failed download replaces the previous
            // image with null.
            ovalImage = result;

            // Rebuilds every page, which is also how the all-data branch's text fields reach the
            // screen.
            mViewPager.invalidate();
            mSectionsPagerAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.INVISIBLE);
            Snackbar.make(findViewById(R.id.fragmentContainer), msgRefreshString + "Refreshed", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();

        }
    }


    /**
     * Holds no data of its own. getItem builds each page from the activity's fields at the moment
     * it is called.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        /**
         * Returning POSITION_NONE marks every existing page as stale. notifyDataSetChanged then
         * destroys and recreates all pages through getItem, which picks up the new field values.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Must equal the eight tabs added in onCreate, so that tab and page indexes line up.
            return 8;
        }

        @Override
        public Fragment getItem(int position) {
            // A position outside 0 to 7 falls through the switch and returns null.
            Fragment tabItem = null;

            switch (position) {
                case 0: {

                    tabItem = ForecastFragment.newInstance(status, details, timestamp);
                    break;
                }

                case 1: {

                    tabItem = DataFragment.newInstance(date, time, bz, ws, pd, kp, kpFail, hasData);
                    break;
                }
                case 2: {

                    tabItem = OutlookFragment.newInstance(outlook);

                    break;
                }
                case 3: {

                    // The bitmap is passed as it stands, which is null until a download succeeds.
                    tabItem = OvalFragment.newInstance(ovalImage);

                    break;
                }

                case 4: {

                    tabItem = KpFragment.newInstance(day1, day2, day3, day4, day5, day6, day7);

                    break;
                }
                case 5: {

                    // Passes the current threeDay array together with its validity flag.
                    tabItem = ThreeDayFragment.newInstance(threeDay, threeDayHasData);

                    break;
                }
                case 6: {

                    tabItem = MonthFragment.newInstance(month, monthHasData);

                    break;
                }
                case 7: {
                    tabItem = GuideFragment.newInstance("Boobs");

                    break;
                }
            }

            return tabItem;
        }
    }


}
