/*
 * Shows one tone, named by the launching intent's "name" extra, as a web page in a WebView, with
 * buttons that play it, set it as the default ringtone, give it to one picked contact, or share
 * it. Each button starts an AsyncTask that first downloads the mp3 into the app's external
 * Ringtones directory, unless a file of that name is already there, and shows the shared progress
 * dialog while it runs. The two ringtone tasks then register the file in the internal MediaStore
 * audio table. The default path hands the new row URI to RingtoneManager; the per-contact path
 * stores it in contactSet and opens a contact picker, whose result in onActivityResult writes it
 * as that contact's custom ringtone. On Android M and later, writing system settings needs a user
 * grant, and myTarget remembers which action onResume should run once the settings screen returns.
 */
package com.lordanor.supertones;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;


public class player extends AppCompatActivity implements View.OnClickListener {

    /**
     * Dialog that hosts the popup WebView made in onCreateWindow; onCloseWindow dismisses it.
     */
    private AlertDialog popupDialog;
    /**
     * Popup WebView. Each onCreateWindow call replaces it, so only the latest popup is held and
     * closed.
     */
    private WebView mWebviewPop;
    private WebView mWebview;
    /**
     * Application context set in onCreate before loadUrl, so it is ready by the time a page first
     * asks for a popup window.
     */
    private Context mContext;

    String webviewUrl="";
    String webviewUrl_prefix="";

    /**
     * Active MediaPlayer, non-null only after PlayTone falls back to local playback.
     * PlayTone.onPreExecute, onBackPressed and onDestroy each stop, release and null it.
     */
    MediaPlayer mp;
    /**
     * Remote mp3 address built from sname in onCreate; every task receives it as args[0].
     */
    String song_path="";
    /**
     * Tone name from the intent. It becomes the local file name (sname + ".mp3"), the last part of
     * the page and mp3 addresses, and the MediaStore title.
     */
    String sname="";
    /**
     * MediaStore row URI written by SetforOne just before contactSearch and read by
     * onActivityResult when the picked contact is updated.
     */
    String contactSet="";
    /**
     * Action waiting on the write-settings grant: 1 means set for one contact, 100 means set as
     * default, 0 means none. onResume moves 1 to 2 and 100 to 10 when it starts the task, so a
     * later resume does not start it again.
     */
    int myTarget = 0;

    /**
     * One progress dialog, created lazily and shared by all four tasks through showProgressDialog
     * and dismissProgressDialog.
     */
    ProgressDialog pDialog = null;

    /**
     * WebView client used for both the main and popup WebViews; its only override logs SSL errors.
     */
    private class UriWebViewClient extends WebViewClient {

        public void onReceivedSslError(WebView view , SslErrorHandler handler, SslError error) {
            Log.d("onReceivedSslError","onReceivedSslError");
        }
    }

    /**
     * Chrome client that turns window-open requests from the page into a new WebView shown inside
     * an AlertDialog. Requests reach it because onCreate enables multiple windows and lets
     * JavaScript open windows automatically.
     */
    class UriChromeClient extends WebChromeClient {

        /**
         * Builds a child WebView with the same clients, JavaScript and saved-form settings, shows
         * it in a dialog, enables cookies (third-party ones too on Lollipop and later), then binds
         * it to the opener through the transport in resultMsg. Returning true tells WebView that a
         * window was created.
         */
        public boolean onCreateWindow(WebView view , boolean isDialog, boolean isUserGesture, Message resultMsg) {

            mWebviewPop = new WebView(mContext);
            mWebviewPop.setVerticalScrollBarEnabled(false);
            mWebviewPop.setHorizontalScrollBarEnabled(false);
            mWebviewPop.setWebViewClient(new UriWebViewClient());
            mWebviewPop.setWebChromeClient(new UriChromeClient());
            mWebviewPop.getSettings().setJavaScriptEnabled(true);
            mWebviewPop.getSettings().setSavePassword(true);
            mWebviewPop.getSettings().setSaveFormData(true);
            popupDialog = new AlertDialog.Builder(player.this).create();
            popupDialog.setTitle("");
            popupDialog.setView(mWebviewPop);
            popupDialog.show();
            // AlertDialog windows without a text field keep these flags, which would stop the soft
            // keyboard from reaching input fields in the popup page; clearing them after show()
            // lets the user type there.
            popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            CookieManager cookieManager = CookieManager .getInstance();
            cookieManager.setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(mWebviewPop,true);
            }
            ( ( WebView.WebViewTransport ) resultMsg.obj).setWebView(mWebviewPop);
            // The transport must receive the WebView before the message is sent; sending it
            // completes the opener's request and attaches the new window to mWebviewPop.
            resultMsg.sendToTarget();

            return true;
        }

        /**
         * Destroys the latest popup WebView and dismisses its dialog. Each step has its own empty
         * catch, so a failing destroy, or a null field when no popup was ever made, still lets the
         * other step run.
         */
        public void onCloseWindow( WebView window ) {
            try{
                mWebviewPop.destroy();
            }catch(Exception e){}

            try{
                popupDialog.dismiss();
            }catch(Exception e){}

        }
    }

    /**
     * The launching intent must carry extras with "name"; if there are no extras, getExtras()
     * returns null and the next line throws. The layout must provide the WebView, the four buttons
     * and the logo image looked up below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        Bundle extras = getIntent().getExtras();
        sname = extras.getString("name");
        // The tone name plus ".mp3" forms the last path segment; a name of abc, for example,
        // fetches abc.mp3 from the media directory.
        song_path = "http://media-files.example/SuperTones/STones/"+sname+".mp3";

        webviewUrl = "http://tone-pages.example/"+sname;

        this.getSupportActionBar().hide();

        // The screen stays on for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // WEBVIEW
        mWebview = findViewById(R.id.mainWebView);
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled( true );

        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Together with the previous line, this routes window-open calls from the page to
        // UriChromeClient.onCreateWindow instead of loading them in the main WebView.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);

        mWebview.setWebViewClient( new UriWebViewClient() );
        mWebview.setWebChromeClient( new UriChromeClient() );

        CookieManager cookieManager = CookieManager .getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebview,true);
        }

        // Assigned before loadUrl, so the popup builder in UriChromeClient finds it set.
        mContext = getApplicationContext();

        mWebview.loadUrl(webviewUrl);

        // On SDK levels above Gingerbread, sets a StrictMode thread policy that permits all
        // operations for this thread.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        findViewById(R.id.button_play).setOnClickListener(this);
        findViewById(R.id.button_set).setOnClickListener(this);
        findViewById(R.id.button_set_one).setOnClickListener(this);
        findViewById(R.id.button_share).setOnClickListener(this);

        // Tapping the logo opens a store listing page.
        ImageView logo = findViewById(R.id.imageView);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // open the store page in the Play Store app, falling back to any handler
                    Intent rateIt = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.lordanor.dubtamil"));
                    // Tries the store app first by pinning the intent to its package. If that app
                    // is missing, the same view intent is retried without a package so any handler
                    // can open the link.
                    try {
                        startActivity(new Intent(rateIt).setPackage("com.android.vending"));
                    } catch (ActivityNotFoundException e) {
                        startActivity(rateIt);
                    }
            }
        });


    }

    /**
     * Dispatches the four buttons. Play and share start their tasks at once. The two set buttons
     * need Settings.System.canWrite on M and later: with the grant they start their task, and
     * without it they record myTarget and open the system write-settings screen for this package.
     * The two SDK checks are exclusive, so only one branch runs per tap.
     */
    @Override
    public void onClick(View v) {
        Log.d("CREATION",song_path);
        switch (v.getId()) {
            case R.id.button_play:

                new PlayTone().execute(song_path,sname);
                break;

            case R.id.button_set:

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

                    if(Settings.System.canWrite( this ) ) {

                        new DownloadFromUrl().execute(song_path,sname);
                    }

                    else{
                        // Marks set-as-default as pending, so onResume starts DownloadFromUrl once
                        // the user returns with the grant.
                        myTarget = 100;
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + this.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Request code 200 is not matched in onActivityResult; the follow-up
                        // happens in onResume, which runs when the settings screen closes.
                        startActivityForResult(intent, 200);
                    }

                }

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {

                    // Below M no runtime grant exists for system settings, so the task starts
                    // directly.
                    new DownloadFromUrl().execute(song_path,sname);
                }

                break;

            case R.id.button_set_one:

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){

                    if(Settings.System.canWrite( this ) ){

                        new SetforOne().execute(song_path,sname);
                    }

                    else{
                        // Marks set-for-one-contact as pending for onResume.
                        myTarget = 1;
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + this.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityForResult(intent, 200);
                    }

                }

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {

                    new SetforOne().execute(song_path,sname);
                }

                break;

            case R.id.button_share:

                // Sharing writes no system setting, so it needs no grant check.
                new ShareFromUrl().execute(song_path,sname);

                break;
        }
    }

    /**
     * Hides the progress dialog and releases any playing MediaPlayer before leaving the screen.
     */
    @Override
    public void onBackPressed() {

        dismissProgressDialog();
        if (mp!=null) {
            mp.stop();
            mp.release();
            mp = null;
        }

        super.onBackPressed();

    }

    /**
     * Does the same cleanup as onBackPressed for exits that skip the back button. The task
     * onPostExecute methods skip their UI once isFinishing() is true, so this is where the dialog
     * is dismissed in that case.
     */
    @Override
    public void onDestroy() {

        dismissProgressDialog();
        if (mp!=null) {
            mp.stop();
            mp.release();
            mp = null;
        }

        super.onDestroy();

    }


    /**
     * Request code for the contact picker; only results carrying it and RESULT_OK are handled in
     * onActivityResult.
     */
    public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 73;

    /**
     * Opens the system contact picker. SetforOne.onPostExecute calls it after contactSet holds the
     * new ringtone URI.
     */
    public void contactSearch(){
        Intent pickContact = new Intent(Intent.ACTION_PICK );
        pickContact.setType("vnd.android.cursor.dir/contact");
        startActivityForResult(pickContact, CONTACT_CHOOSER_ACTIVITY_CODE);
    }


    /**
     * For a picked contact, queries its id and display name, builds the contact's URI from that
     * id, and updates its custom ringtone to contactSet. Other request codes (including 200 from
     * the settings screen) and canceled picks do nothing. Any exception, such as a null intent or
     * an empty cursor, is shown as a toast with its message.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // if reqCode to Contact Chooser and now Result in OK
        // then retrieve choosed contact

        if (requestCode == CONTACT_CHOOSER_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {

            try {
                // retrieve uri to available contact

                Uri contactUri = intent.getData();

                // we also need the rawcontacts id since all data associated is related to it and not
                // the contacts uri retrived earlier
                String str_rawContactId = contactUri.getLastPathSegment();

                // Define a projection -- columns of data to return
                String[] projection =  new String[] {
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER };

                // with above projection fetch availab;le data from contententResolver,
                Cursor c = getContentResolver().query(contactUri,projection , null , null ,
                        null);


                // move cursor to first record , ( it shld b having only one ecord though)
                c.moveToFirst();
                // Reads from the first row. If the cursor is empty, moveToFirst returns false and
                // this read throws, which ends in the catch toast.
                String contactId = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
                String displayName = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                // this is the URI ( contact ID appended) the path of which provides the columns
                // and using that URI, set the ringtone for this contact
                Uri inserturi = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,contactId);

                // close cursor
                c.close();

                // put the values , uri of the required contact id, and the ringtone (uri) to assign
                ContentValues values = new ContentValues();
                // The row values carry the picked URI's last path segment as RAW_CONTACT_ID,
                // alongside the ringtone value.
                values.put(ContactsContract.Data.RAW_CONTACT_ID,str_rawContactId);
                // contactSet holds the MediaStore row URI that SetforOne inserted before it opened
                // the picker.
                values.put(ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE,contactSet);
                getContentResolver().update(inserturi, values, null, null);

                // print successs msg
                Toast.makeText(this,"Ringtone assigned to: "+displayName,Toast.LENGTH_LONG).show();

            }
            catch (Exception e) {
                // Reports the failure message to the user; nothing is retried.
                Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();

            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Runs on every resume but acts only while an action is pending. Example: the user taps the
     * set-one button without the grant, so myTarget becomes 1 and the settings screen opens. On
     * return, canWrite is true, so myTarget becomes 2 and SetforOne starts. If the grant is still
     * missing, a toast is shown and myTarget stays 1, so the next resume checks again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if( myTarget == 1) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (Settings.System.canWrite(this)) {

                    // Changed before the task starts, so another resume, for example after the
                    // contact picker closes, does not run SetforOne a second time.
                    myTarget = 2;
                    new SetforOne().execute(song_path, sname);
                }

                else{
                    Toast toast = Toast.makeText(getApplicationContext(), "Please grant permission (one time only)", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
            }

        }

        else if( myTarget == 100) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (Settings.System.canWrite(this)) {
                    // Same guard for the default-ringtone action: 10 no longer matches 100, so the
                    // download runs only once per grant.
                    myTarget = 10;
                    new DownloadFromUrl().execute(song_path, sname);
                }

                else{
                    Toast toast = Toast.makeText(getApplicationContext(), "Please grant permission (one time only)", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
            }

        }

    }

    /**
     * Downloads the tone and adds it to MediaStore as a ringtone row, keeping the row URI in
     * contactSet for onActivityResult. Its onPostExecute then opens the contact picker. When the
     * current default ringtone's title equals the file name, it registers nothing and shows
     * MyDialogFragmentNew instead.
     */
    private class SetforOne extends AsyncTask<String, Void, Void> {

        HashMap<String, String> postDataParams;
        /**
         * Starts as "Success"; only an IOException in doInBackground changes it to "Failed".
         */
        String response = "Success";
        String defaultRingtoneTitle="";
        File downloadedFile;
        String fileName="";
        boolean fileExists=false;

        protected void onPreExecute() {

            showProgressDialog();

            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(String... args)
        {

            // Looks up the title of the current default ringtone. Any Throwable, including a null
            // Ringtone, is swallowed and leaves the title empty.
            Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
            Ringtone rng = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
            try{
                defaultRingtoneTitle = rng.getTitle(getApplicationContext());
            }catch (Throwable th){}


            String sUrl = args[0];
            fileName = args[1];
            try{
                File dir = getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
                File direct = new File(dir.getAbsolutePath());

                // Creates the Ringtones directory on first use and gives every user search
                // permission on it.
                if(!direct.exists()) {
                    direct.mkdirs();
                    direct.setExecutable(true, false);
                }

                URL url = new URL(sUrl);

                // Rejects a name that would resolve outside the directory by throwing IOException,
                // which this task reports as "Failed".
                File file = resolveInDirectory(direct, fileName+".mp3");

                // An existing file is reused without any network access. The file is opened only
                // after the whole response has been read into memory, so a read error leaves no
                // partial file behind.
                if (!file.exists()) {
                    InputStream input = url.openConnection().getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(input);
                    ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();

                    // Copies the stream in 50-byte chunks into an in-memory buffer; the whole mp3
                    // is held in memory before it is written.
                    byte[] data = new byte[50];
                    int nRead;
                    while ((nRead = (bufferedInputStream.read(data, 0, data.length))) != -1)
                    {
                        byteArrayBuffer.write(data, 0, nRead);
                    }
                    bufferedInputStream.close();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(byteArrayBuffer.toByteArray());
                    }
                    // Makes the file readable by every user.
                    file.setReadable(true, false);
                }

                // Same path as file above; the existence check confirms that a download or an
                // earlier copy is present.
                downloadedFile=new File(direct.getAbsoluteFile()+ File.separator +fileName+".mp3");
                fileExists=downloadedFile.exists();

                if(fileExists){

                    // Equal titles mean this tone is already the default, and that case goes to
                    // MyDialogFragmentNew below.
                    if(!defaultRingtoneTitle.equals(fileName)) {

                        try{
                            Uri uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                            // Deletes any earlier row for the same file path before inserting, so
                            // repeated taps do not pile up duplicate rows. A failing delete is
                            // only logged.
                            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=\"" + downloadedFile.getAbsolutePath() + "\"", null);
                        }catch (Throwable th){
                            Log.d("Deleter", "Error in deleting file");
                        }


                        ContentValues content = new ContentValues();
                        content.put(MediaStore.MediaColumns.DATA, downloadedFile.getAbsolutePath());
                        content.put(MediaStore.MediaColumns.TITLE, sname);
                        // SIZE and DURATION are fixed values put for every tone, not read from the
                        // downloaded file.
                        content.put(MediaStore.MediaColumns.SIZE, 215454);
                        content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                        content.put(MediaStore.Audio.Media.ARTIST, "SuperTones");
                        content.put(MediaStore.Audio.Media.DURATION, 33000);
                        content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                        content.put(MediaStore.Audio.Media.IS_ALARM, false);
                        content.put(MediaStore.Audio.Media.IS_MUSIC, false);
                        Uri uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                        Uri newUri = getContentResolver().insert(uri, content);
                        // A null insert result becomes an IOException, so response turns "Failed"
                        // and contactSet is left as before.
                        if (newUri == null) throw new IOException("Media store refused " + downloadedFile);

                        contactSet = newUri.toString();

                    }

                    else {
                        MyDialogFragmentNew mydialog = new MyDialogFragmentNew();
                        // doInBackground runs off the UI thread, so the fragment transaction is
                        // posted with runOnUiThread. commitAllowingStateLoss lets it commit even
                        // after the activity's state is saved.
                        runOnUiThread(() -> getSupportFragmentManager().beginTransaction().add(mydialog, "MyDialogFragmentTag").commitAllowingStateLoss());
                    }

                }

                else{
                    // Reached when no file exists after the download step; a network-error dialog
                    // is shown from here.
                    MyDialogFragmentNet mydialog = new MyDialogFragmentNet();
                    runOnUiThread(() -> getSupportFragmentManager().beginTransaction().add(mydialog, "MyDialogFragmentTag").commitAllowingStateLoss());
                }

            }
            catch(IOException e)
            {
                response = "Failed";
                Log.d("DownloadManager", "Error: " + e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Once the activity is finishing, no UI is touched; onDestroy has already dismissed
            // the progress dialog.
            if(!isFinishing()) {

                dismissProgressDialog();

                // On failure a network-error dialog is shown. Otherwise the picker opens only when
                // a row was just inserted (file present and not the default tone). The other two
                // outcomes already showed their dialogs in doInBackground.
                if (response == "Failed") {

                    MyDialogFragmentNet mydialog = new MyDialogFragmentNet();
                    getSupportFragmentManager().beginTransaction().add(mydialog, "MyDialogFragmentTag").commitAllowingStateLoss();

                }

                else {

                    if (fileExists) {

                        if (!defaultRingtoneTitle.equals(fileName)) {

                            contactSearch();

                        }

                    }
                }
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Downloads the tone, replaces its MediaStore row, and makes the new row the phone's default
     * ringtone. response becomes "Success" only after the ringtone is set, so any IOException on
     * the way ends in MyDialogFragmentNet.
     */
    private class DownloadFromUrl extends AsyncTask<String, Void, Void> {

        HashMap<String, String> postDataParams;
        String response = "";
        File downloadedFile;
        boolean fileExists=false;

        protected void onPreExecute() {

            showProgressDialog();

            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(String... args)
        {
            String sUrl = args[0];
            // Unlike SetforOne, the file name stays local and is also used as the MediaStore
            // title.
            String fileName = args[1];

            try{
                File dir = getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
                File direct = new File(dir.getAbsolutePath());

                if(!direct.exists()) {
                    direct.mkdirs();
                    direct.setExecutable(true, false);
                }

                URL url = new URL(sUrl);

                File file = resolveInDirectory(direct, fileName+".mp3");

                if (!file.exists()) {
                    InputStream input = url.openConnection().getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(input);
                    ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();

                    byte[] data = new byte[50];
                    int nRead;
                    while ((nRead = (bufferedInputStream.read(data, 0, data.length))) != -1)
                    {
                        byteArrayBuffer.write(data, 0, nRead);
                    }
                    bufferedInputStream.close();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(byteArrayBuffer.toByteArray());
                    }
                    file.setReadable(true, false);
                }

                downloadedFile=new File(direct.getAbsoluteFile()+ File.separator +fileName+".mp3");
                fileExists=downloadedFile.exists();

                // Removes any earlier row for the same path so the insert below adds a fresh one;
                // a failing delete is only logged.
                if(fileExists){

                    try{
                        Uri uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=\"" + downloadedFile.getAbsolutePath() + "\"", null);
                    }catch (Throwable th){
                        Log.d("Deleter", "Error in deleting file");
                    }

                }


                ContentValues content = new ContentValues();
                content.put(MediaStore.MediaColumns.DATA, downloadedFile.getAbsolutePath());
                content.put(MediaStore.MediaColumns.TITLE, fileName);
                content.put(MediaStore.MediaColumns.SIZE, 215454);
                content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                content.put(MediaStore.Audio.Media.ARTIST, "SuperTones");
                content.put(MediaStore.Audio.Media.DURATION, 33000);
                content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                content.put(MediaStore.Audio.Media.IS_ALARM, false);
                content.put(MediaStore.Audio.Media.IS_MUSIC, false);
                Uri uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                Uri newUri = getContentResolver().insert(uri, content);
                // A null insert result is turned into an IOException, so the default ringtone is
                // left unchanged and the failure dialog appears.
                if (newUri == null) throw new IOException("Media store refused " + downloadedFile);

                // Writes a system setting, which on M and later needs the write-settings grant
                // checked in onClick and onResume.
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newUri);

                response = "Success";
            }
            catch(IOException e)
            {
                Log.d("DownloadManager", "Error: " + e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Skips all UI once the activity is finishing.
            if(isFinishing()) {
                return;
            }

            dismissProgressDialog();
            // A result of "Success" shows MyDialogFragment; any other value, which here can only
            // be the initial empty string, shows the network-error dialog.
            if(response == "Success" && !isFinishing()) {

                MyDialogFragment mydialog = new MyDialogFragment();
                getSupportFragmentManager().beginTransaction().add(mydialog, "MyDialogFragmentTag").commitAllowingStateLoss();

            }

            else if(!isFinishing()){
                MyDialogFragmentNet mydialog = new MyDialogFragmentNet();
                getSupportFragmentManager().beginTransaction().add(mydialog, "MyDialogFragmentTag").commitAllowingStateLoss();
            }


            super.onPostExecute(result);
        }
    }

    /**
     * Downloads the tone, then plays it. If Utils.isPackageInstalled reports the music app package
     * as installed, a content URI is handed to a viewer activity through ACTION_VIEW; otherwise a
     * local MediaPlayer plays it. A failed download, or a missing file, shows MyDialogFragmentNet.
     */
    private class PlayTone extends AsyncTask<String, Void, Void> {

        HashMap<String, String> postDataParams;
        String response = "Success";
        File downloadedFile;
        boolean fileExists=false;

        protected void onPreExecute() {

            showProgressDialog();

            // Releases any earlier player first, so repeated taps do not play two copies at once.
            if (mp!= null) {
                mp.stop();
                mp.release();
                mp = null;

            }

            super.onPreExecute();

        }


        @Override
        public Void doInBackground(String... args)
        {
            String sUrl = args[0];
            String fileName = args[1];
            try{
                File dir = getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
                File direct = new File(dir.getAbsolutePath());

                if(!direct.exists()) {
                    direct.mkdirs();
                    direct.setExecutable(true, false);
                }

                URL url = new URL(sUrl);

                File file = resolveInDirectory(direct, fileName+".mp3");

                if (!file.exists()) {
                    InputStream input = url.openConnection().getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(input);
                    ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();

                    byte[] data = new byte[50];
                    int nRead;
                    while ((nRead = (bufferedInputStream.read(data, 0, data.length))) != -1)
                    {
                        byteArrayBuffer.write(data, 0, nRead);
                    }
                    bufferedInputStream.close();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(byteArrayBuffer.toByteArray());
                    }
                    file.setReadable(true, false);
                }
                // Same path as file above; fileExists records whether a playable copy is present.
                downloadedFile=new File(direct.getAbsoluteFile()+ File.separator +fileName +".mp3");
                fileExists=downloadedFile.exists();
            }
            catch(IOException e)
            {
                Log.d("DownloadManager", "Error: " + e);
                // Only an IOException sets this value. Every other outcome leaves downloadedFile
                // assigned, which onPostExecute relies on when it builds the content URI.
                response = "Failed";
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            if(isFinishing()){
                return;
            }

            dismissProgressDialog();

            // Failure shows the network dialog and skips building a content URI, since
            // downloadedFile may be unset.
            if(response == "Failed") {

                MyDialogFragmentNet mydialog = new MyDialogFragmentNet();
                getSupportFragmentManager().beginTransaction().add(mydialog, "MyDialogFragmentTag").commitAllowingStateLoss();

            }

            else {

                // The authority string must match a FileProvider declared for this app;
                // getUriForFile throws if the file is outside the provider's configured paths.
                Uri fileUri = FileProvider.getUriForFile( player.this, "com.lordanor.supertones.fileprovider", downloadedFile);

                boolean isPlayAppInstalled = Utils.isPackageInstalled(
                        "com.google.android.music",
                        getApplicationContext().getPackageManager()
                );

                if (fileExists && isPlayAppInstalled) {

                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, fileUri);
                    intent.setDataAndType(fileUri, "audio/mime");
                    // Grant flags let the receiving app open the content URI even though the file
                    // lives in this app's private external directory.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION| Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
                    try {
                        // When nothing resolves the intent, no activity starts and no message is
                        // shown.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                    catch (ActivityNotFoundException e) {
                        Toast toast = Toast.makeText(getApplicationContext(), "Please re-install or activate \"Google Play Music app\"!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                    }

                }

                else if (fileExists && !isPlayAppInstalled) {

                    // Plays the file in-process. prepare() is synchronous on the UI thread, which
                    // works here because the source is a local file.
                    mp = new MediaPlayer();
                    try {
                        // A failure here is only printed; the player is then not initialized, so
                        // prepare() below throws IllegalStateException, which that catch handles
                        // by releasing it.
                        mp.setDataSource(getApplicationContext(), fileUri);
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        // On any failure the player is released and the field cleared, so
                        // onBackPressed and onDestroy find nothing left to stop.
                        mp.prepare();
                        mp.start();
                    } catch (IOException | IllegalStateException e) {
                        e.printStackTrace();
                        mp.release();
                        mp = null;
                    }
                }

                else{

                    if(!isFinishing()) {

                        MyDialogFragmentNet mydialog = new MyDialogFragmentNet();
                        getSupportFragmentManager().beginTransaction().add(mydialog, "MyDialogFragmentTag").commitAllowingStateLoss();

                    }

                }
            }
            super.onPostExecute(result);
        }
    }


    /**
     * Downloads the tone, then offers it to one messaging app through ACTION_SEND with the file as
     * a content-URI stream. If that app cannot take the intent, MyDialogFragmentWapp is shown; if
     * the file is missing, MyDialogFragmentNet is shown.
     */
    public class ShareFromUrl extends AsyncTask<String, Void, Void> {

        HashMap<String, String> postDataParams;
        String response = "";
        File downloadedFile;
        boolean fileExists = false;

        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();
        }

        public Void doInBackground(String... args) {

            String sUrl = args[0];
            String fileName = args[1];

            try {
                File dir = getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
                File direct = new File(dir.getAbsolutePath());

                if (!direct.exists()) {
                    direct.mkdirs();
                    direct.setExecutable(true, false);
                }

                URL url = new URL(sUrl);

                // Uses the same path check and cached-file reuse as the other tasks, so a tone
                // that was already fetched is shared without network access.
                File file = resolveInDirectory(direct, fileName + ".mp3");

                if (!file.exists()) {
                    InputStream input = url.openConnection().getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(input);
                    ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();

                    byte[] data = new byte[50];
                    int nRead;
                    while ((nRead = (bufferedInputStream.read(data, 0, data.length))) != -1) {
                        byteArrayBuffer.write(data, 0, nRead);
                    }
                    bufferedInputStream.close();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(byteArrayBuffer.toByteArray());
                    }
                    file.setReadable(true, false);
                }

                downloadedFile = new File(direct.getAbsoluteFile() + File.separator + fileName + ".mp3");
                fileExists = downloadedFile.exists();

            } catch (IOException e) {
                Log.d("DownloadManager", "Error: " + e);
            }

            return null;
        }

        public void onPostExecute(Void result) {

            // Only logs when the activity is finishing; no dialog or intent is started.
            if(isFinishing()){

                System.out.println("player finishing");
            }

            else{

                dismissProgressDialog();

                if (fileExists) {

                    System.out.println("bool true");
                    Uri URI = FileProvider.getUriForFile(player.this, "com.lordanor.supertones.fileprovider", downloadedFile);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // Pinning the package limits resolution to that one app, so resolveActivity
                    // returns null when it is not installed and the Wapp dialog explains why.
                    shareIntent.setPackage("com.whatsapp");
                    shareIntent.setType("audio/*");
                    // Grant flags let the receiving app read the FileProvider URI given in
                    // EXTRA_STREAM.
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, URI);

                    try{
                        if (shareIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(shareIntent);
                        }
                        else {
                            MyDialogFragmentWapp mydialog = new MyDialogFragmentWapp();
                            getSupportFragmentManager().beginTransaction().add(mydialog, "MyDialogFragmentTag").commitAllowingStateLoss();
                        }
                    }
                    catch (android.content.ActivityNotFoundException e)
                    {
                        // Covers the case where the app resolved but could not be started.
                        MyDialogFragmentWapp mydialog = new MyDialogFragmentWapp();
                        getSupportFragmentManager().beginTransaction().add(mydialog, "MyDialogFragmentTag").commitAllowingStateLoss();
                    }
                }

                else{

                    if(!isFinishing()) {
                        MyDialogFragmentNet mydialog = new MyDialogFragmentNet();
                        getSupportFragmentManager().beginTransaction().add(mydialog, "MyDialogFragmentTag").commitAllowingStateLoss();
                    }
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Failure dialog for sharing; OK starts MainActivity, and dismissing the dialog without
     * pressing OK stays on this screen.
     */
    public static class MyDialogFragmentWapp extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("FAILED");
            builder.setMessage("Please install Whatsapp and try again!");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                }
            });
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            // getButton returns the button only after the dialog is shown, which super.onStart
            // does, so styling has to come after that call.
            final AlertDialog d = (AlertDialog) getDialog();
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(Color.RED);
            positiveButton.setBackgroundColor(Color.BLACK);
        }

    }

    /**
     * Network-failure dialog used by every task. Building it also deletes the installed HTTP
     * response cache, if any, so the next attempt does not read responses from that cache. OK
     * starts MainActivity.
     */
    public static class MyDialogFragmentNet extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            try {
                if (cache != null) cache.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
            builder.setTitle("FAILED");
            builder.setMessage("Please check your Internet connection and Try Again!");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                }
            });
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Styled after super.onStart for the same reason as the other dialogs: the button
            // exists only once the dialog is shown.
            final AlertDialog d = (AlertDialog) getDialog();
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(Color.RED);
            positiveButton.setBackgroundColor(Color.BLACK);
        }

    }

    /**
     * Shown by SetforOne when the tone is already the default ringtone, so nothing was registered
     * for the contact; OK only closes it.
     */
    public static class MyDialogFragmentNew extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("FAILED");
            builder.setMessage("This is your default ringtone currently.  If you want to assign this only to a special person, you must first select another ringtone as default using SET ALL!");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            final AlertDialog d = (AlertDialog) getDialog();
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(Color.RED);
            positiveButton.setBackgroundColor(Color.BLACK);
        }

    }

    /**
     * Success dialog shown after DownloadFromUrl sets the default ringtone; OK only closes it,
     * leaving the user on this screen.
     */
    public static class MyDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("SUCCESS");
            builder.setMessage("Ringtone is set on your phone.  Enjoy!");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            return builder.create();
        }
        @Override
        public void onStart() {
            super.onStart();
            final AlertDialog d = (AlertDialog) getDialog();
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // Green marks success, in contrast to the red buttons on the failure dialogs.
            positiveButton.setTextColor(Color.GREEN);
            positiveButton.setBackgroundColor(Color.BLACK);
        }

    }

    /**
     * Creates the dialog once and reuses it for every task. It cannot be canceled by the user, so
     * it stays up until dismissProgressDialog runs in a task's onPostExecute or in onBackPressed
     * or onDestroy.
     */
    private void showProgressDialog() {
        if (pDialog == null) {
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Loading. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
        }
        pDialog.show();
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so the lifecycle
     * methods can call it without checking.
     */
    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Resolves name under base and checks the canonical result still lies inside it. A name such
     * as ../x.mp3 canonicalizes to the parent directory and throws IOException. The separator
     * appended to basePath stops a sibling such as RingtonesX from passing the prefix test for a
     * base named Ringtones.
     */
    private static File resolveInDirectory(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

}
