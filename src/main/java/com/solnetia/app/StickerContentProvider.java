/*
 * Answers sticker-pack queries from an external app, served from a fixed built-in pack. The query
 * method matches URI path segments to return either one metadata row or one row per sticker, and
 * openAssetFile streams the matching image from the assets/stickers folder. The three parallel
 * arrays are the single source for both the sticker list and the set of openable file names. No
 * state changes after load; writes are rejected.
 */
package com.solnetia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * ContentProvider del estándar de sticker packs de WhatsApp (authority AUTHORITY).
 * Sirve los metadatos del pack, la lista de stickers y los archivos desde assets/stickers.
 */
public class StickerContentProvider extends ContentProvider {

    /**
     * Must match the authority the provider is registered under, or callers building URIs from it
     * will not reach this class.
     */
    static final String AUTHORITY = "com.solnetia.app.misa.stickers";
    static final String NAME = "VLUMEN · Compañeros de camino";
    /**
     * Identifier that every pack-specific path segment is compared against; a URI naming any other
     * pack falls through to an exception.
     */
    static final String PACK = "vlumen_alegria_v3";

    // Archivos de los stickers; EMOJI y ALT siguen el mismo orden.
    static final String[] FILES = {
        "carlo.webp","jose.webp","maria.webp","clare.webp",
        "fe-figura.webp","alegria-figura.webp","paz-figura.webp","cuida-figura.webp",
        "carlo-figura.webp","clare-figura.webp","jose-figura.webp","maria-figura.webp",
        "miguel-figura.webp","frassati-figura.webp","francisco-figura.webp","lisieux-figura.webp","calcuta-figura.webp"
    };
    /**
     * Index-aligned with FILES: entry i here is the emoji for FILES[i], so all three arrays must
     * stay the same length (17 each now).
     */
    static final String[] EMOJI = {
        "✨","🙏","💛","🎵","✨","😊","🕊️","💛",
        "💻","🎸","🙏","💙","🛡️","🏔️","🕊️","🌹","🤍"
    };
    static final String[] ALT = {
        "San Carlo","San José","María","Hermana Clare","Vamos con fe","Con alegría",
        "Paz y bien","Dios te cuida","San Carlo Acutis","Hermana Clare Crockett",
        "San José","María","San Miguel Arcángel","San Pier Giorgio Frassati",
        "San Francisco de Asís","Santa Teresa de Lisieux","Santa Teresa de Calcuta"
    };

    /**
     * Nothing to initialise, since all data lives in static constants and assets are opened lazily
     * per request.
     */
    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> seg = uri.getPathSegments();

        // Metadatos del pack: .../metadata  (1 segmento)  o  .../metadata/<pack>  (2 segmentos)
        if (seg.size() >= 1 && seg.get(0).equals("metadata")
            && (seg.size() == 1 || (seg.size() == 2 && seg.get(1).equals(PACK)))) {

            // Both "metadata" and "metadata/" + PACK return this same single row, since only one
            // pack exists.
            MatrixCursor c = new MatrixCursor(new String[]{
                "sticker_pack_identifier","sticker_pack_name","sticker_pack_publisher",
                "sticker_pack_icon","android_play_store_link","ios_app_download_link",
                "sticker_pack_publisher_email","sticker_pack_publisher_website",
                "sticker_pack_privacy_policy_website","sticker_pack_license_agreement_website",
                "image_data_version","whatsapp_will_not_cache_stickers","animated_sticker_pack"
            });
            // Icono del paquete (tray): sticker_pack_icon indexa por nombre de archivo.
            c.addRow(new Object[]{PACK, NAME, "VLUMEN", "tray.png",
                "", "", "", "https://sticker-publisher.example", "", "", "4", 0, 0});
            return c;
        }

        // Lista de stickers: .../stickers/<pack>  (2 segmentos)
        if (seg.size() == 2 && seg.get(0).equals("stickers") && seg.get(1).equals(PACK)) {
            MatrixCursor c = new MatrixCursor(new String[]{
                "sticker_file_name","sticker_emoji","sticker_accessibility_text"
            });
            // Loop bound comes from FILES, so a shorter EMOJI or ALT array would throw
            // ArrayIndexOutOfBoundsException; e.g. i = 4 yields fe-figura.webp, ✨, Vamos con fe.
            for (int i = 0; i < FILES.length; i++) {
                c.addRow(new Object[]{ FILES[i], EMOJI[i], ALT[i] });
            }
            return c;
        }

        // Any other shape, including a stickers path for a different pack, ends here rather than
        // returning an empty cursor.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Only read mode is served, and only tray.png or a name listed in FILES, so a path naming
        // any other asset is refused.
        List<String> seg = uri.getPathSegments();
        // .../stickers_asset/<pack>/<archivo>  === 3 segmentos
        if ("r".equals(mode) && seg.size() == 3
            && seg.get(0).equals("stickers_asset") && seg.get(1).equals(PACK)
            && (seg.get(2).equals("tray.png") || Arrays.asList(FILES).contains(seg.get(2)))) {
            try {
                // The URI file name maps directly onto assets/stickers/<name>.
                return getContext().getAssets().openFd("stickers/" + seg.get(2));
            } catch (IOException e) {
                // The overridden signature only permits FileNotFoundException, so the I/O failure
                // is rethrown as that type.
                throw new FileNotFoundException();
            }
        }
        throw new FileNotFoundException();
    }

    @Override
    public String getType(Uri uri) {
        List<String> seg = uri.getPathSegments();
        // One segment reports a directory type, any longer metadata path an item type.
        if (seg.size() > 0 && seg.get(0).equals("metadata")) {
            return "vnd.android.cursor." + (seg.size() == 1 ? "dir" : "item") + "/vnd.com.lumen.app.misa.stickers.metadata";
        }
        if (seg.size() > 0 && seg.get(0).equals("stickers")) {
            return "vnd.android.cursor.dir/vnd.com.lumen.app.misa.stickers.stickers";
        }
        // Picks the MIME type from the name alone, so tray.png is PNG and every other file is
        // WebP.
        if (seg.size() == 3 && seg.get(0).equals("stickers_asset")) {
            return seg.get(2).equals("tray.png") ? "image/png" : "image/webp";
        }
        throw new IllegalArgumentException();
    }

    /**
     * The data set is fixed, so all write operations throw.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
