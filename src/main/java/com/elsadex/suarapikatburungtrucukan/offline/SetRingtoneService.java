package com.elsadex.suarapikatburungtrucukan.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the
 * public folder for that sound type, registers the copy with the media store and sets it as the
 * default of that type. Broadcasts RINGTONE_SET when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String ACTION = "com.elsadex.suarapikatburungtrucukan.offline.SetRingtoneService";

    // Extras of the start intent
    private static final String EXTRA_AUDIO_ITEM = ACTION + ".AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = ACTION + ".AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = ACTION + ".RINGTONE_TYPE";

    // Broadcasts this service sends out
    private static final String BROADCAST_RINGTONE_SET = ACTION + ".RINGTONE_SET";
    private static final String BROADCAST_ERROR = ACTION + ".ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null) {
            sendBroadcast(new Intent(BROADCAST_ERROR));
            return;
        }
        try {
            final String directory;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
            }
            final String name = Uri.parse(item.uri).getLastPathSegment();

            // Asset path is folder/uri, or uri alone when the folder is null or empty; any other
            // track is downloaded from its address.
            final InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            } else {
                in = new URL(item.uri).openStream();
            }

            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() != 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the public folders are written through the media store, which
                // places the new entry in the folder its relative path names.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    in.close();
                    throw new IOException("The media store did not take " + name);
                }
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                final File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | SecurityException ex) {
            sendBroadcast(new Intent(BROADCAST_ERROR));
        }
    }

    /**
     * Copies in to out and closes both.
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
