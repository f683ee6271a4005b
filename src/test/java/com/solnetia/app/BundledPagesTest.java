/*
 * Exercises the bridges that open the bundled asset pages, and the device services those pages
 * reach: printing, saving and sharing an image, setting the wallpaper, spoken prayers, and the
 * sticker pack with its content provider. Print and wallpaper calls go to two recording shadows
 * that keep their last arguments in static fields, and the tests read those fields after calling a
 * bridge. Several tests show that an action takes effect only after its page was opened through
 * the bridge. For that reason imageFromGuide opens the guide before sending the image, which
 * leaves the image actions dialog as the latest dialog.
 */
package com.solnetia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Base64;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test in this class gets the two nested recording shadows in place of the system print and
 * wallpaper services.
 */
@Config(shadows = {BundledPagesTest.RecordingPrintManager.class, BundledPagesTest.RecordingWallpaperManager.class})
public class BundledPagesTest extends AppTest {
  private static final String GUIDE = "file:///android_asset/misa.html";
  // A short byte array used as the image payload. The tests expect exactly these bytes back from
  // the cache file, from the chosen document and from the provider stream.
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 7, 7};
  // Sent as Base64 text because that is how the bridge method receives the image from page script.
  private static final String PNG_BASE64 = Base64.getEncoder().encodeToString(PNG);
  private static final String DAY = "2026-12-24";

  /** The device's print service: records the job it is handed. */
  @Implements(PrintManager.class)
  public static class RecordingPrintManager {
    static String job;
    static PrintAttributes attributes;

    /**
     * Returns null instead of a PrintJob. The tests only check the job name and the attributes
     * handed over.
     */
    @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
      job = name;
      attributes = attrs;
      return null;
    }
  }

  /**
   * The device's wallpaper service. Robolectric's own shadow of WallpaperManager names a class
   * that SDK 35 lacks, so this one takes its place and records the bitmap it is handed.
   */
  @Implements(WallpaperManager.class)
  public static class RecordingWallpaperManager {
    static Bitmap wallpaper;

    /**
     * Keeps the bitmap so a test can tell whether any wallpaper was applied, and returns 1 as the
     * id.
     */
    @Implementation protected int setBitmap(Bitmap bitmap, Rect crop, boolean backup, int which) {
      wallpaper = bitmap;
      return 1;
    }
  }

  private ContentResolver resolver() {
    return activity.getContentResolver();
  }

  private File reflection() {
    // The file that imageActions is expected to write. With DAY it is
    // reflection-share/VLUMEN-reflexion-2026-12-24.png under the cache dir, and the same name
    // appears in the save title and the share Uri.
    return new File(activity.getCacheDir(), "reflection-share/VLUMEN-reflexion-" + DAY + ".png");
  }

  private void imageFromGuide() throws Exception {
    start();
    call("VLumenMisa", "openGuide");
    call("VLumenMisa", "imageActions", PNG_BASE64, DAY);
  }

  // Each opener loads its asset page. home from the guide bridge goes back to the web app URL.
  @Test public void bridgesOpenTheBundledPages() throws Exception {
    start();
    call("VLumenMisa", "openGuide");
    assertEquals(GUIDE, web().getLastLoadedUrl());
    call("VLumenFondos", "openGallery");
    assertEquals("file:///android_asset/wallpapers.html", web().getLastLoadedUrl());
    call("VLumenAdoracion", "openAdoration");
    assertEquals("file:///android_asset/adoracion_30.html", web().getLastLoadedUrl());
    call("VLumenMisa", "home");
    assertEquals("https://webapp.example/app", web().getLastLoadedUrl());
  }

  // A null latest toast shows that printing raised no error message.
  @Test public void printGuideHandsAnA4JobToThePrintManager() throws Exception {
    start();
    call("VLumenMisa", "openGuide");
    call("VLumenMisa", "printGuide");
    assertEquals("La Misa en VLUMEN", RecordingPrintManager.job);
    assertEquals(PrintAttributes.MediaSize.ISO_A4, RecordingPrintManager.attributes.getMediaSize());
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  // The first imageActions runs before openGuide and writes nothing. The second runs on the guide
  // but sends bytes starting "GIF89a", so it is refused with a toast. Only the third call, which
  // sends PNG from the guide, writes the file, and its bytes match PNG exactly.
  @Test public void imageActionsWritesOnlyAPngFromTheGuide() throws Exception {
    start();
    call("VLumenMisa", "imageActions", PNG_BASE64, DAY);
    assertFalse(reflection().exists());
    call("VLumenMisa", "openGuide");
    call("VLumenMisa", "imageActions", Base64.getEncoder().encodeToString("GIF89a".getBytes()), DAY);
    assertFalse(reflection().exists());
    assertEquals("No se pudo preparar la imagen.", ShadowToast.getTextOfLatestToast());
    call("VLumenMisa", "imageActions", PNG_BASE64, DAY);
    assertArrayEquals(PNG, Files.readAllBytes(reflection().toPath()));
  }

  // Item 0 of the image dialog is save. It launches ACTION_CREATE_DOCUMENT titled with the cache
  // file's name. When an OK result comes back with a file Uri, the bytes are copied to that file
  // and a toast confirms.
  @Test public void savingCopiesTheImageToTheChosenDocument() throws Exception {
    imageFromGuide();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    Intent save = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
    assertEquals(reflection().getName(), save.getStringExtra(Intent.EXTRA_TITLE));
    File chosen = new File(activity.getFilesDir(), "elegido.png");
    shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
    assertArrayEquals(PNG, Files.readAllBytes(chosen.toPath()));
    assertEquals("Imagen guardada.", ShadowToast.getTextOfLatestToast());
  }

  // Item 1 is share. The started intent carries the real share intent under EXTRA_INTENT, and its
  // stream Uri names the cache file under the reflexion authority. The provider opens that file,
  // but any other name such as otra.png throws FileNotFoundException.
  @Test public void sharingHandsOutAUriThatOnlyReflectionProviderOpens() throws Exception {
    imageFromGuide();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content://com.solnetia.app.reflexion/" + reflection().getName(), uri.toString());
    try (InputStream in = resolver().openInputStream(uri)) {
      assertArrayEquals(PNG, in.readAllBytes());
    }
    try {
      resolver().openInputStream(Uri.parse("content://com.solnetia.app.reflexion/otra.png"));
      fail();
    } catch (FileNotFoundException expected) {
    }
  }

  // Three cases. Before openGallery a valid gallery name is ignored. After it, a name that climbs
  // out with ../ is still refused. Only a gallery image name sets a bitmap and shows the
  // confirmation toast.
  @Test public void wallpaperIsSetOnlyFromTheGalleryAndOnlyForItsImages() throws Exception {
    start();
    call("VLumenFondos", "applyWallpaper", "01_camino_a_la_eucaristia.webp");
    assertNull(RecordingWallpaperManager.wallpaper);
    call("VLumenFondos", "openGallery");
    call("VLumenFondos", "applyWallpaper", "../vlumen_icon.png");
    assertNull(RecordingWallpaperManager.wallpaper);
    call("VLumenFondos", "applyWallpaper", "02_jesus_te_espera.webp");
    assertNotNull(RecordingWallpaperManager.wallpaper);
    assertEquals("Fondo de VLUMEN aplicado.", ShadowToast.getTextOfLatestToast());
  }

  // Blank text and a 1201-character text both answer error. Before the engine is ready a valid
  // prayer answers pending, and ttsReady then speaks it. Once ready, a prayer answers ok and is
  // spoken at once. speakPrayer clears the stopped state, and home stops speech and loads the web
  // app.
  @Test public void prayerIsRefusedQueuedSpokenAndStopped() throws Exception {
    start();
    call("VLumenAdoracion", "openAdoration");
    assertEquals("error", call("VLumenAdoracion", "speakPrayer", "  "));
    assertEquals("error", call("VLumenAdoracion", "speakPrayer", "a".repeat(1201)));
    assertEquals("pending", call("VLumenAdoracion", "speakPrayer", "Jesús, en ti confío."));
    ttsReady();
    ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
    assertEquals("Jesús, en ti confío.", tts.getLastSpokenText());
    assertEquals("ok", call("VLumenAdoracion", "speakPrayer", "Señor, aquí estoy."));
    assertEquals("Señor, aquí estoy.", tts.getLastSpokenText());
    call("VLumenAdoracion", "stopPrayer");
    assertTrue(tts.isStopped());
    call("VLumenAdoracion", "speakPrayer", "Señor, aquí estoy.");
    assertFalse(tts.isStopped());
    call("VLumenAdoracion", "home");
    assertTrue(tts.isStopped());
    assertEquals("https://webapp.example/app", web().getLastLoadedUrl());
  }

  // addToWhatsApp starts the sticker pack enable action, with the pack id, the provider authority
  // and the display name as string extras.
  @Test public void addToWhatsAppSendsThePack() throws Exception {
    start();
    call("VLumenStickers", "addToWhatsApp");
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.getAction());
    assertEquals("vlumen_alegria_v3", intent.getStringExtra("sticker_pack_id"));
    assertEquals("com.solnetia.app.misa.stickers", intent.getStringExtra("sticker_pack_authority"));
    assertEquals("VLUMEN · Compañeros de camino", intent.getStringExtra("sticker_pack_name"));
  }

  // The metadata cursor has the pack id in column 0 and the tray icon in sticker_pack_icon, and
  // the pack lists 17 stickers. Both sample asset files are served non-empty. An unknown pack
  // throws IllegalArgumentException from query, and an unknown file throws FileNotFoundException.
  @Test public void stickerProviderServesThePackAndRefusesOthers() throws Exception {
    start();
    String base = "content://com.solnetia.app.misa.stickers/";
    try (Cursor metadata = resolver().query(Uri.parse(base + "metadata"), null, null, null, null)) {
      assertTrue(metadata.moveToFirst());
      assertEquals("vlumen_alegria_v3", metadata.getString(0));
      assertEquals("tray.png", metadata.getString(metadata.getColumnIndex("sticker_pack_icon")));
    }
    try (Cursor stickers = resolver().query(Uri.parse(base + "stickers/vlumen_alegria_v3"), null, null, null, null)) {
      assertEquals(17, stickers.getCount());
    }
    for (String file : new String[] {"tray.png", "calcuta-figura.webp"}) {
      try (InputStream in = resolver().openInputStream(Uri.parse(base + "stickers_asset/vlumen_alegria_v3/" + file))) {
        assertTrue(in.readAllBytes().length > 0);
      }
    }
    try {
      resolver().query(Uri.parse(base + "metadata/otro_pack"), null, null, null, null);
      fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      resolver().openInputStream(Uri.parse(base + "stickers_asset/vlumen_alegria_v3/otro.webp"));
      fail();
    } catch (FileNotFoundException expected) {
    }
  }
}
