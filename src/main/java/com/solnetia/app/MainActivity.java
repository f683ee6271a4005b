/*
 * Hosts one WebView that shows the remote web app or bundled asset pages, and lets page script
 * reach native features through six named bridge objects: speech, a sticker pack, the Mass guide
 * with printing and image save or share, wallpapers, an adoration page, and reminders. Only https
 * links and downloads for HOST stay in the app; everything else goes to an external activity.
 * Speech progress is tracked through currentVoiceId and reported to the page as 'vlumen-tts-state'
 * events, which the injected AUDIO_DUCK_JS listens for. Geolocation and image saving are two-step
 * flows: a callback or file is parked in a field until the system returns a result.
 */
package com.solnetia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class MainActivity extends Activity {
    private static final String HOST = "webapp.example";
    private static final String ORIGIN = "https://webapp.example/app";
    private static final String GUIDE = "file:///android_asset/misa.html";
    private static final String GALLERY = "file:///android_asset/wallpapers.html";
    private static final String ADORATION = "file:///android_asset/adoracion_30.html";
    // Lowers page audio while native or web speech is talking, then restores it.
    private static final String AUDIO_DUCK_JS = "(function(){ if(window.__vlumenAudioBalanceV3)return; window.__vlumenAudioBalanceV3=true; var saved=new Map(),isDucking=false,MAX_BASE=.24,DUCK_RATIO=.23; function cap(el){ if(!el || !(el instanceof HTMLMediaElement) || el.muted)return; if(el.volume>MAX_BASE)el.volume=MAX_BASE; } function duck(el){ if(!el || !(el instanceof HTMLMediaElement) || el.muted || el.paused)return; if(!saved.has(el))saved.set(el,el.volume); el.volume=Math.min(el.volume*DUCK_RATIO,.07); } function duckAll(){ if(isDucking)return; isDucking=true; document.querySelectorAll('audio,video').forEach(duck); } function restore(){ isDucking=false; saved.forEach(function(v,el){try{el.volume=v}catch(e){}}); saved.clear(); } document.querySelectorAll('audio,video').forEach(function(el){if(!el.paused)cap(el)}); var originalPlay=HTMLMediaElement.prototype.play; HTMLMediaElement.prototype.play=function(){ cap(this); if(isDucking)duck(this); return originalPlay.apply(this,arguments); }; document.addEventListener('play',function(e){cap(e.target);if(isDucking)duck(e.target)},true); window.addEventListener('vlumen-tts-state',function(e){ var st=e.detail&&e.detail.state; if(st==='start')duckAll(); else if(st==='end')restore(); }); if(window.speechSynthesis){ try{ var originalSpeak=window.speechSynthesis.speak.bind(window.speechSynthesis); window.speechSynthesis.speak=function(utterance){ if(utterance&&utterance.addEventListener){ utterance.addEventListener('start',duckAll,{once:true}); utterance.addEventListener('end',restore,{once:true}); utterance.addEventListener('error',restore,{once:true}); } return originalSpeak(utterance); }; }catch(err){} } window.addEventListener('pagehide',restore); })();";
    /**
     * These request codes route permission and activity results back to their flows. They differ
     * from each other, and from ReminderScheduler.PERMISSION_REQUEST, which
     * onRequestPermissionsResult passes to ReminderScheduler.
     */
    private static final int GEO_REQUEST = 9192;
    private static final int SAVE_REFLECTION_REQUEST = 9193;
    private WebView view;
    /**
     * Set only while a location permission dialog is open. onRequestPermissionsResult answers it
     * once and then clears both this field and geoOrigin.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * Holds the cache file written by imageActions while the create-document screen is open.
     * onActivityResult takes it and clears it whether or not the save goes ahead.
     */
    private File pendingReflection;
    private TextToSpeech tts;
    /**
     * Written in the engine's init callback and read from bridge threads, so these three fields
     * are volatile.
     */
    private volatile boolean ttsReady = false;
    /**
     * Holds the last prayer requested before the engine was ready. It is replayed once after init
     * if the adoration asset is still showing. home, stopPrayer and a later speakPrayer clear it.
     */
    private volatile String queuedAdorationPrayer = null;
    /**
     * Id of the utterance this activity started most recently. Progress callbacks for any other id
     * are ignored, and null means nothing tracked is speaking.
     */
    private volatile String currentVoiceId = null;

    /**
     * Only the two known route extras and the three reminder tabs add a fragment. For example,
     * route "vli" gives ORIGIN + "#vli" and tab "misa" gives ORIGIN + "#misa", while a null
     * intent, a missing extra or any other value gives plain ORIGIN.
     */
    private String initialUrl(Intent intent) {
        String route = intent == null ? null : intent.getStringExtra("vlumen_route");
        if ("vli".equals(route) || "reflexiona".equals(route)) return ORIGIN + "#" + route;
        String tab = intent == null ? null : intent.getStringExtra("vlumen_tab");
        if ("hoy".equals(tab) || "misa".equals(tab) || "ora".equals(tab)) return ORIGIN + "#" + tab;
        return ORIGIN;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Engine init is asynchronous. Until it reports success, ttsReady stays false, so
        // VoiceBridge.speak returns "error" and speakPrayer queues its text.
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                int r = tts.setLanguage(new Locale("es", "ES"));
                tts.setSpeechRate(.88f);
                // A result of LANG_AVAILABLE or one of the country or variant levels counts as
                // ready. Only missing data or an unsupported language leaves it false.
                ttsReady = r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED;
                // Fall back to Mexican Spanish when the Spain voice is unavailable.
                if (!ttsReady) {
                    int fallback = tts.setLanguage(new Locale("es", "MX"));
                    ttsReady = fallback != TextToSpeech.LANG_MISSING_DATA && fallback != TextToSpeech.LANG_NOT_SUPPORTED;
                }
                // The queue is read once here so the UI-thread task can confirm it still holds the
                // same text. If home or stopPrayer cleared it, or a newer prayer replaced it,
                // nothing is spoken.
                String queued = queuedAdorationPrayer;
                if (ttsReady && queued != null) runOnUiThread(() -> {
                    if (view != null && ADORATION.equals(view.getUrl()) && queued.equals(queuedAdorationPrayer)) {
                        queuedAdorationPrayer = null;
                        speakTracked(queued);
                    }
                });
            }
        });
        // Progress callbacks arrive off the UI thread. Only the tracked id produces page events,
        // so an utterance cut off by a newer QUEUE_FLUSH speak cannot end the newer one's ducking.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { if (id != null && id.equals(currentVoiceId)) dispatchTtsState("start"); }
            @Override public void onDone(String id) { ended(id); }
            @Override public void onError(String id) { ended(id); }
            @Override public void onStop(String id, boolean interrupted) { ended(id); }
            // Clearing the id before dispatching means only the first of done, error or stop for
            // the same utterance sends "end".
            private void ended(String id) {
                if (id != null && id.equals(currentVoiceId)) {
                    currentVoiceId = null;
                    dispatchTtsState("end");
                }
            }
        });
        view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setAllowFileAccess(true);
        view.getSettings().setAllowContentAccess(true);
        view.getSettings().setGeolocationEnabled(true);
        // Each object is exposed under its global name to every page the view loads. Bridge
        // methods run on a background thread, which is why anything touching the view or showing
        // UI is posted with runOnUiThread.
        view.addJavascriptInterface(new VoiceBridge(), "VLumenVoz");
        view.addJavascriptInterface(new StickerBridge(), "VLumenStickers");
        view.addJavascriptInterface(new MisaBridge(), "VLumenMisa");
        view.addJavascriptInterface(new GalleryBridge(), "VLumenFondos");
        view.addJavascriptInterface(new AdorationBridge(), "VLumenAdoracion");
        view.addJavascriptInterface(new ReminderBridge(), "VLumenAvisos");
        // Only https downloads from HOST are handled. Below API 29 the link opens in an external
        // viewer instead of DownloadManager, and any other URL or exception is dropped without
        // feedback.
        view.setDownloadListener((url, user, disposition, mime, len) -> {
            try {
                Uri u = Uri.parse(url);
                if ("https".equals(u.getScheme()) && HOST.equals(u.getHost())) {
                    if (Build.VERSION.SDK_INT < 29) {
                        startActivity(new Intent(Intent.ACTION_VIEW, u));
                        return;
                    }
                    DownloadManager.Request r = new DownloadManager.Request(u);
                    r.setTitle("VLUMEN · Descarga");
                    r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The saved name is the last path segment. For example, a URL ending in
                    // /files/guia.pdf saves as guia.pdf, and a URL with no segment saves as
                    // VLUMEN.
                    String name = u.getLastPathSegment();
                    if (name == null || name.isEmpty()) name = "VLUMEN";
                    r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                    ((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
                }
            } catch (Exception ignored) {}
        });
        view.setWebChromeClient(new WebChromeClient() {
            // Origins outside the web app are denied without asking. If either location permission
            // is already held, the origin is allowed without retaining the choice, because the
            // third argument is false. Otherwise the callback is parked and the system dialog is
            // shown.
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (origin == null || !origin.startsWith("https://webapp.example")) {
                    callback.invoke(origin, false, false);
                    return;
                }
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                geoOrigin = origin;
                geoCallback = callback;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, GEO_REQUEST);
            }
        });
        view.setWebViewClient(new WebViewClient() {
            // Returning false lets https pages on HOST load in this view. Any other scheme or host
            // is handed to an external activity and the view stays put, and a failure to find one
            // is ignored.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                Uri u = request.getUrl();
                if ("https".equals(u.getScheme()) && HOST.equals(u.getHost())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                return true;
            }
            @Override public void onPageFinished(WebView v, String url) {
                super.onPageFinished(v, url);
                // The ducking script is injected only on web app pages. It sets a window flag, so
                // injecting it again into the same document does nothing.
                if (url == null || !url.startsWith("https://webapp.example/")) return;
                v.evaluateJavascript(AUDIO_DUCK_JS, null);
            }
        });
        setContentView(view);
        view.loadUrl(initialUrl(getIntent()));
        // Posted through the view's handler, so the consent check runs on the UI thread 1800 ms
        // after loading starts.
        view.postDelayed(() -> ReminderScheduler.maybeRequestConsent(this), 1800);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current. The view then reloads the route from the new intent,
        // replacing whatever page was showing.
        setIntent(intent);
        if (view != null) view.loadUrl(initialUrl(intent));
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This code belongs to ReminderScheduler, and the result is handed to it unchanged.
        if (requestCode == ReminderScheduler.PERMISSION_REQUEST) {
            ReminderScheduler.onPermissionResult(this, requestCode, permissions, grantResults);
            return;
        }
        if (requestCode == GEO_REQUEST) {
            boolean granted = false;
            // Either location permission counts as a grant. An empty result array, as from a
            // cancelled request, counts as a denial.
            for (int result : grantResults) if (result == PackageManager.PERMISSION_GRANTED) granted = true;
            if (geoCallback != null) geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SAVE_REFLECTION_REQUEST) return;
        // The file is taken and cleared before any checks, so a cancelled or failed save also
        // forgets it. The cached copy stays in the cache folder.
        File source = pendingReflection;
        pendingReflection = null;
        if (resultCode != RESULT_OK || data == null || data.getData() == null || source == null) return;
        // Copies the file in 16 KB chunks into the document the user chose. A null stream from the
        // resolver is turned into the failure toast.
        try (InputStream in = new FileInputStream(source); OutputStream out = getContentResolver().openOutputStream(data.getData())) {
            if (out == null) throw new IllegalStateException();
            byte[] buffer = new byte[16384]; int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            out.flush();
            Toast.makeText(this, "Imagen guardada.", Toast.LENGTH_LONG).show();
        } catch (Exception e) { Toast.makeText(this, "No se pudo guardar la imagen.", Toast.LENGTH_LONG).show(); }
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every resume, so ReminderScheduler is asked to ensure its schedule each time the
        // activity returns to the front.
        ReminderScheduler.ensureScheduled(this);
    }

    /**
     * Touches the view, so callers must be on the UI thread. The reminder bridge posts its calls
     * for this reason.
     */
    public void notifyReminderStateChanged() {
        if (view != null) view.evaluateJavascript("window.dispatchEvent(new Event('vlumen-native-notifications-changed'));", null);
    }

    /**
     * QUEUE_FLUSH cuts off any current utterance. That utterance's onStop then carries an id that
     * no longer matches, so only the new one reports to the page. If speak fails, "end" is sent at
     * once so the page restores its audio.
     */
    private int speakTracked(String text) {
        if (tts == null || text == null || text.isEmpty()) return TextToSpeech.ERROR;
        String id = currentVoiceId = "vlumen-" + System.nanoTime();
        int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
        if (result != TextToSpeech.SUCCESS) {
            currentVoiceId = null;
            dispatchTtsState("end");
        }
        return result;
    }

    /**
     * Clearing the id before stop keeps onStop from sending a second "end". The "end" event here
     * is sent even if nothing was speaking.
     */
    private void stopTracked() {
        currentVoiceId = null;
        if (tts != null) tts.stop();
        dispatchTtsState("end");
    }

    /**
     * Every caller in this class passes the literal "start" or "end", so splicing state into the
     * script needs no escaping. The work is posted because progress callbacks arrive on other
     * threads.
     */
    private void dispatchTtsState(String state) {
        runOnUiThread(() -> {
            if (view != null) view.evaluateJavascript("window.dispatchEvent(new CustomEvent('vlumen-tts-state',{detail:{state:'" + state + "'}}));", null);
        });
    }

    private class VoiceBridge {
        /**
         * Runs speakTracked directly on the bridge thread, unlike the adoration path. It returns
         * "error" while the engine is not ready instead of queueing.
         */
        @JavascriptInterface public String speak(String text) {
            return ttsReady && text != null && !text.isEmpty()
                    && speakTracked(text) == TextToSpeech.SUCCESS ? "ok" : "error";
        }
        @JavascriptInterface public void stop() { runOnUiThread(() -> stopTracked()); }
    }

    @Override protected void onDestroy() {
        // Clearing the id first means the stop below sends no "end" event. shutdown then releases
        // the engine.
        currentVoiceId = null;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    private class StickerBridge {
        /**
         * Returns "3", which matches the _v3 suffix of the pack id sent by addToWhatsApp.
         */
        @JavascriptInterface public String packVersion() { return "3"; }
        /**
         * If no app handles this action, starting it throws and a toast explains the failure.
         * Request code 200 is not handled by onActivityResult, so its result is ignored.
         */
        @JavascriptInterface public void addToWhatsApp() {
            runOnUiThread(() -> {
                try {
                    Intent i = new Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
                    i.putExtra("sticker_pack_id", StickerContentProvider.PACK);
                    i.putExtra("sticker_pack_authority", StickerContentProvider.AUTHORITY);
                    i.putExtra("sticker_pack_name", StickerContentProvider.NAME);
                    startActivityForResult(i, 200);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "No se pudo abrir WhatsApp. Verifica que esté instalado y actualizado.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Walks back through the view's history first. The activity closes only when there is no
     * history left.
     */
    @Override public void onBackPressed() { if (view != null && view.canGoBack()) view.goBack(); else super.onBackPressed(); }

    private class AdorationBridge {
        @JavascriptInterface public void openAdoration() { runOnUiThread(() -> view.loadUrl(ADORATION)); }
        /**
         * The queue is cleared before posting so a pending prayer cannot start after leaving.
         * Speech is then stopped and the web app is reloaded.
         */
        @JavascriptInterface public void home() { queuedAdorationPrayer = null; runOnUiThread(() -> { stopTracked(); view.loadUrl(ORIGIN); }); }
        @JavascriptInterface public String speakPrayer(String text) {
            // Blank text, or text longer than 1200 characters, is refused. While the engine is
            // still starting, the newest text replaces any queued one and "pending" is returned.
            if (text == null || text.trim().isEmpty() || text.length() > 1200) return "error";
            if (!ttsReady) { queuedAdorationPrayer = text; return "pending"; }
            queuedAdorationPrayer = null;
            // Speech starts only if the adoration asset is still the page shown when the posted
            // task runs. "ok" is returned before that check is made.
            runOnUiThread(() -> { if (view != null && ADORATION.equals(view.getUrl()) && tts != null) speakTracked(text); });
            return "ok";
        }
        /**
         * Stops speech only while the adoration asset is showing, but it always clears the queue.
         */
        @JavascriptInterface public void stopPrayer() { queuedAdorationPrayer = null; runOnUiThread(() -> { if (tts != null && view != null && ADORATION.equals(view.getUrl())) stopTracked(); }); }
    }

    private class ReminderBridge {
        /**
         * Runs synchronously on the bridge thread so the script receives the state string
         * directly.
         */
        @JavascriptInterface public String getState() { return ReminderScheduler.getState(MainActivity.this); }
        @JavascriptInterface public void requestEnable() { runOnUiThread(() -> ReminderScheduler.requestEnable(MainActivity.this)); }
        @JavascriptInterface public void disable() { runOnUiThread(() -> { ReminderScheduler.disable(MainActivity.this); notifyReminderStateChanged(); }); }
        /**
         * The schedule is updated on the bridge thread and its result is returned to the script.
         * The change event follows on the UI thread.
         */
        @JavascriptInterface public String updateSchedule(String payload) {
            String result = ReminderScheduler.updateSchedule(MainActivity.this, payload);
            runOnUiThread(() -> notifyReminderStateChanged());
            return result;
        }
        @JavascriptInterface public void showTest() { runOnUiThread(() -> ReminderScheduler.showTest(MainActivity.this)); }
    }

    private class GalleryBridge {
        @JavascriptInterface public void openGallery() { runOnUiThread(() -> view.loadUrl(GALLERY)); }
        @JavascriptInterface public void applyWallpaper(String file) {
            // Only these three bundled file names are accepted. Anything else returns without
            // feedback.
            if (file == null || !(file.equals("01_camino_a_la_eucaristia.webp") || file.equals("02_jesus_te_espera.webp") || file.equals("03_un_momento_con_jesus.webp"))) return;
            runOnUiThread(() -> {
                // Checked again on the UI thread, so the request is ignored unless the gallery
                // asset is still the page shown.
                if (!GALLERY.equals(view.getUrl())) return;
                try (InputStream input = getAssets().open("wallpapers/" + file)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    // decodeStream returns null for data it cannot decode. Throwing here routes
                    // that case to the failure toast.
                    if (bitmap == null) throw new IllegalStateException("Imagen inválida");
                    WallpaperManager.getInstance(MainActivity.this).setBitmap(bitmap);
                    Toast.makeText(MainActivity.this, "Fondo de VLUMEN aplicado.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "No se pudo establecer el fondo.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private class MisaBridge {
        @JavascriptInterface public int versionCode() {
            // Returns 0 if the package lookup throws.
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
            catch (Exception ignored) { return 0; }
        }
        @JavascriptInterface public void openGuide() { runOnUiThread(() -> view.loadUrl(GUIDE)); }
        @JavascriptInterface public void home() { runOnUiThread(() -> view.loadUrl(ORIGIN)); }
        /**
         * Prints the page the view shows when the task runs, on A4 at 300 dpi with no minimum
         * margins. The system print dialog lets the user save it as a PDF.
         */
        @JavascriptInterface public void printGuide() {
            runOnUiThread(() -> {
                try {
                    PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                    PrintAttributes attrs = new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setResolution(new PrintAttributes.Resolution("vlumen_pdf", "VLUMEN PDF", 300, 300))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();
                    pm.print("La Misa en VLUMEN", view.createPrintDocumentAdapter("La Misa en VLUMEN"), attrs);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "No se pudo abrir la opción de PDF.", Toast.LENGTH_LONG).show();
                }
            });
        }
        @JavascriptInterface public void imageActions(String pngBase64, String day) {
            // A base64 string of 14,000,000 characters decodes to at most 10,500,000 bytes, and
            // the decoded-size check below tightens that to 10,000,000. day must match digits in
            // the form yyyy-mm-dd because it becomes part of the file name.
            if (pngBase64 == null || pngBase64.length() > 14_000_000 || day == null || !day.matches("\\d{4}-\\d{2}-\\d{2}")) return;
            runOnUiThread(() -> {
                String current = view == null ? null : view.getUrl();
                Uri u = current == null ? null : Uri.parse(current);
                // Images are accepted only from the web app's /misa or /misa.html path over https,
                // or from the local guide asset.
                boolean oficial = u != null && "https".equals(u.getScheme()) && HOST.equals(u.getHost()) && ("/misa".equals(u.getPath()) || "/misa.html".equals(u.getPath()));
                if (!oficial && !GUIDE.equals(current)) return;
                try {
                    // Malformed input throws IllegalArgumentException and ends at the "could not
                    // prepare" toast.
                    byte[] bytes = Base64.decode(pngBase64, Base64.DEFAULT);
                    // Only accept data starting with the PNG signature.
                    if (bytes.length < 8 || bytes.length > 10_000_000 ||
                        bytes[0] != (byte)0x89 || bytes[1] != 0x50 || bytes[2] != 0x4e || bytes[3] != 0x47)
                        throw new IllegalArgumentException();
                    File folder = new File(getCacheDir(), "reflection-share");
                    if (!folder.exists() && !folder.mkdirs()) throw new IllegalStateException();
                    File file = new File(folder, "VLUMEN-reflexion-" + day + ".png");
                    // Each day has one fixed name, so a second image for the same day overwrites
                    // the first.
                    try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
                    new AlertDialog.Builder(MainActivity.this).setTitle("Reflexión del Evangelio")
                        .setItems(new String[]{"Guardar imagen", "Compartir imagen"}, (d, option) -> {
                            try {
                                if (option == 0) {
                                    // Set before launching so onActivityResult can find the file
                                    // when the user has picked a destination.
                                    pendingReflection = file;
                                    Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
                                    save.setType("image/png");
                                    save.putExtra(Intent.EXTRA_TITLE, file.getName());
                                    startActivityForResult(save, SAVE_REFLECTION_REQUEST);
                                } else {
                                    // The URI uses the authority packageName + ".reflexion", with
                                    // the file name as its only path segment.
                                    Uri content = new Uri.Builder().scheme("content")
                                        .authority(getPackageName() + ".reflexion")
                                        .appendPath(file.getName()).build();
                                    Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                                        .putExtra(Intent.EXTRA_STREAM, content);
                                    // ClipData together with FLAG_GRANT_READ_URI_PERMISSION
                                    // extends read access for this one URI to the target picked in
                                    // the chooser.
                                    share.setClipData(ClipData.newRawUri("Reflexión VLUMEN", content));
                                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(Intent.createChooser(share, "Compartir reflexión"));
                                }
                            } catch (Exception e) { Toast.makeText(MainActivity.this, "No se pudo abrir esa opción.", Toast.LENGTH_LONG).show(); }
                        }).setNegativeButton("Cancelar", null).show();
                } catch (Exception e) { Toast.makeText(MainActivity.this, "No se pudo preparar la imagen.", Toast.LENGTH_LONG).show(); }
            });
        }
    }
}
