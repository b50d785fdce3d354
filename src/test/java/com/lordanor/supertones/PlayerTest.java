/*
 * Drives the player screen through Robolectric as a user would, and checks what it starts, shows
 * and stores. setUp serves the files of stubs/tones from MediaServer on a fresh local port that
 * the JVM proxy setting points at. It also registers MediaProvider as "media", gives every media
 * source a 1000 ms duration and runs AsyncTask work inline. Each test calls open() for a tone and
 * presses buttons with tap(), which idles the main looper. It then reads the results from the
 * shadows of the activity, dialogs, toasts, content resolver and package manager. controller and
 * activity are set only by open(), so open() must come first.
 */
package com.lordanor.supertones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Replaced in every setUp: MediaServer binds port 0, so each test gets a free port and the
     * proxy properties are rewritten to point at it.
     */
    private HttpServer server;
    /**
     * Kept so that tests can drive pause, resume, stop and restart on the same player instance.
     */
    private ActivityController<player> controller;
    private player activity;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity starts, so that the app's HTTP requests already go through
        // the proxy setting to this server.
        server = MediaServer.start(new File("stubs/tones"));
        // Puts MediaProvider's SQLite table behind the "media" authority, so the app's tone rows
        // can be inserted and later looked up by title.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // MediaInfo(1000, 0): every data source is 1000 ms long with no preparation delay, so any
        // file can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // a player called in a wrong state throws, as on a device
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // AsyncTask background work runs at once on the calling thread; whatever it posts back to
        // the main thread still waits for the looper to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // each test has its own files folder: forget the roots that FileProvider keeps
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void tearDown() {
        // Zero gives open exchanges no grace period before the server closes.
        server.stop(0);
    }

    // the app's start: MainActivity, then the player for a tone
    private void open(String name) {
        // Set up first so that its HttpResponseCache is installed, as on a real start;
        // failedDownloadClearsTheCacheAndGoesBack depends on that cache.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Same shape of intent as the one MainActivity.onItemClick builds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), player.class).putExtra("name", name);
        controller = Robolectric.buildActivity(player.class, intent).setup();
        activity = controller.get();
    }

    private void tap(int button) {
        activity.findViewById(button).performClick();
        // Robolectric's main looper is paused, so work the click posts, such as AsyncTask
        // completion or dialogs, runs only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install(String packageName, IntentFilter filter) {
        // Fakes an installed app with one activity, packageName + ".Main"; CATEGORY_DEFAULT is
        // added because implicit intents given to startActivity only match filters that carry it.
        ComponentName app = new ComponentName(packageName, packageName + ".Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private String dialogText(int id) {
        // Reads a TextView of the newest dialog, for example androidx.appcompat.R.id.alertTitle
        // for the title or android.R.id.message for the body.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private String title(String uri) {
        // MediaProvider matches the uri's last segment against _id, so a uri ending in /3 reads
        // row 3; the row is expected to exist.
        try (Cursor c = activity.getContentResolver().query(Uri.parse(uri), new String[]{MediaStore.MediaColumns.TITLE}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private void canWriteSettings(boolean allowed) {
        // Switches the WRITE_SETTINGS app-op for this app's uid and package between allowed and
        // errored, the two states the permission tests use.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    // back from the settings screen
    private void returnToPlayer() {
        // Pause then resume is what the activity sees when the settings screen closes; the idle
        // runs anything that onResume posts.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheTonePage() {
        open("Bells");
        WebView page = activity.findViewById(R.id.mainWebView);
        // The loaded page's last path segment is the tone name passed to open().
        assertEquals("http://tone-pages.example/Bells", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertTrue(page.getSettings().getDomStorageEnabled());
        assertTrue(page.getSettings().supportMultipleWindows());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertFalse(activity.getSupportActionBar().isShowing());
        // FLAG_KEEP_SCREEN_ON is one bit of the window flags, so the AND is non-zero only when
        // that bit is set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void pagePopupOpensInADialogAndCloses() {
        open("Bells");
        WebView page = activity.findViewById(R.id.mainWebView);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        // The transport is how onCreateWindow hands the new WebView back to the page.
        WebView.WebViewTransport transport = page.new WebViewTransport();

        // The arguments ask for a window that is not a dialog, made by a user gesture, with a
        // message carrying the transport; true means the client took the window.
        assertTrue(chrome.onCreateWindow(page, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertNotNull(transport.getWebView());

        // Closing the popup's WebView must dismiss the dialog that holds it.
        chrome.onCloseWindow(transport.getWebView());
        assertFalse(popup.isShowing());
    }

    @Test
    public void playDownloadsTheToneOnceAndPlaysIt() throws Exception {
        open("Bells");
        // The first play downloads the tone into the external ringtones folder and plays it.
        tap(R.id.button_play);

        File tone = new File(activity.getExternalFilesDir(Environment.DIRECTORY_RINGTONES), "Bells.mp3");
        // The saved file must match the served stubs/tones/Bells.mp3 byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/tones/Bells.mp3").toPath()), Files.readAllBytes(tone.toPath()));
        assertTrue(activity.mp.isPlaying());

        // With the server gone, a second play can only succeed from the saved copy, which shows
        // the tone is downloaded only once.
        server.stop(0);
        tap(R.id.button_play);
        assertTrue(activity.mp.isPlaying());

        // a tone the player cannot open leaves no player behind
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity,
                Uri.parse("content://com.lordanor.supertones.fileprovider/ringtones/Bells.mp3")), new IOException("not audio"));
        // The IOException is bound to the FileProvider uri of the saved file, so opening that file
        // fails on this tap.
        tap(R.id.button_play);
        assertNull(activity.mp);
    }

    @Test
    public void playOpensThePlayMusicAppWhenInstalled() throws Exception {
        open("Bells");
        install("com.google.android.music", new IntentFilter(Intent.ACTION_VIEW, "audio/*"));
        tap(R.id.button_play);

        Intent view = shadowOf(activity).getNextStartedActivity();
        // The file is handed over through the FileProvider root "ringtones", not by its file path.
        assertEquals(Uri.parse("content://com.lordanor.supertones.fileprovider/ringtones/Bells.mp3"), view.getData());
        assertNull(activity.mp);
    }

    @Test
    public void setAllMakesTheToneTheDefaultRingtone() {
        open("Bells");
        tap(R.id.button_set);

        // The default ringtone setting must point to a media row whose title is the tone name.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        assertEquals("Bells", title(ringtone.toString()));
        assertEquals("SUCCESS", dialogText(androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void setAsksForTheWriteSettingsPermissionFirst() {
        open("Bells");
        canWriteSettings(false);
        // With the permission denied, set_one first sends the user to the settings screen.
        tap(R.id.button_set_one);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        canWriteSettings(true);
        // Granting and coming back resumes the pending action, which now starts the contact
        // picker.
        returnToPlayer();
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        canWriteSettings(false);
        tap(R.id.button_set);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Still denied on return: only a toast appears, and no default ringtone is written.
        returnToPlayer();
        assertEquals("Please grant permission (one time only)", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        canWriteSettings(true);
        // The request survives the denied return, so granting later still sets the ringtone.
        returnToPlayer();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setForOneGivesThePickedContactTheTone() {
        open("Chimes");
        tap(R.id.button_set_one);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // Contact 7 is answered by a one-row cursor holding its id, the name "Ann" and a phone
        // number flag of 1.
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
        row.setResults(new Object[][]{{"7", "Ann", 1}});
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // setCursor answers queries on this exact uri only.
        resolver.setCursor(contact, row);
        // Delivers the picker's result to the activity, as if the user chose contact 7.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));

        // The first update must write CUSTOM_RINGTONE on the contact, pointing at a media row
        // titled Chimes.
        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals(contact, update.getUri());
        assertEquals("Chimes", title(update.getContentValues().getAsString(ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE)));
        assertEquals("Ringtone assigned to: Ann", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setForOneRefusesTheDefaultRingtone() {
        open("Chimes");
        // Chimes is made the default first, so set_one finds that it already is.
        tap(R.id.button_set);
        tap(R.id.button_set_one);

        assertTrue(dialogText(android.R.id.message).startsWith("This is your default ringtone currently."));
        // Refused before the picker opens.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void setFailsWhenTheMediaStoreRefusesTheTone() {
        open("Chimes");
        MediaProvider refusing = new MediaProvider() {
            @Override
            public Uri insert(Uri uri, ContentValues values) {
                // Returning null from insert is how a refused row reaches the app.
                return null;
            }
        };
        // Called by hand because the provider is registered directly; it creates the table that
        // query and delete use.
        refusing.onCreate();
        ShadowContentResolver.registerProviderInternal("media", refusing);

        tap(R.id.button_set_one);
        assertEquals("FAILED", dialogText(androidx.appcompat.R.id.alertTitle));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ShadowDialog.getLatestDialog().dismiss();
        // The set-all path must fail the same way.
        tap(R.id.button_set);
        assertEquals("FAILED", dialogText(androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void shareSendsTheToneToWhatsapp() throws Exception {
        open("Sunrise");
        install("com.whatsapp", new IntentFilter(Intent.ACTION_SEND, "audio/*"));
        tap(R.id.button_share);

        Intent send = shadowOf(activity).getNextStartedActivity();
        // The send intent is pinned to that package, with the tone's FileProvider uri as
        // EXTRA_STREAM.
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(Uri.parse("content://com.lordanor.supertones.fileprovider/ringtones/Sunrise.mp3"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareWithoutWhatsappAsksToInstallIt() {
        open("Sunrise");
        // No such package is installed here, so a message dialog asks for it.
        tap(R.id.button_share);
        assertEquals("Please install Whatsapp and try again!", dialogText(android.R.id.message));

        // the answer comes after the user has left: the dialog waits for the return
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.button_share).performClick();
        // The activity is stopped before the looper runs the click's posted work, so the answer
        // arrives while the user is away.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart().resume();
        // After restart and resume, the dialog must be showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedDownloadClearsTheCacheAndGoesBack() {
        // The served folder is expected to hold no file for this name, so MediaServer answers 404
        // and the download fails.
        open("Unknown");
        tap(R.id.button_play);

        assertEquals("Please check your Internet connection and Try Again!", dialogText(android.R.id.message));
        // The failure removes the cache that MainActivity installed.
        assertNull(HttpResponseCache.getInstalled());
        // dismissed with back, the next try fails again
        ShadowDialog.getLatestDialog().dismiss();
        tap(R.id.button_play);
        // A new dialog appears on the retry.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button goes back by starting MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoOpensTheStorePage() {
        open("Bells");
        activity.findViewById(R.id.imageView).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The logo first aims at the com.android.vending package with a store page.
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.lordanor.dubtamil", store.getDataString());

        // From here on, startActivity throws when no activity resolves the intent, and the store
        // package is not installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addDataScheme("https");
        // An https VIEW handler makes a generic browser available.
        install("com.android.browser", https);
        activity.findViewById(R.id.imageView).performClick();
        // The retry must start an intent with no package set, which the browser filter resolves.
        assertNull(shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void leavingStopsAndReleasesThePlayer() {
        open("Bells");
        tap(R.id.button_play);
        MediaPlayer playing = activity.mp;

        activity.onBackPressed();
        assertNull(activity.mp);
        // END is the state a MediaPlayer reaches after release, so the player was released and not
        // only stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }
}
