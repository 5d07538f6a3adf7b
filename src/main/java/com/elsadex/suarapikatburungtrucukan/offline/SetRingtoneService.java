package com.elsadex.suarapikatburungtrucukan.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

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
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            final String name = Uri.parse(item.uri).getLastPathSegment();
            final File file = new File(dir, name);

            // Asset path is folder/uri, or uri alone when the folder is null or empty; any other
            // track is downloaded from its address.
            final InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            } else {
                in = new URL(item.uri).openStream();
            }
            try {
                final OutputStream out = new FileOutputStream(file);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            final String path = file.getAbsolutePath();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() != 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A copy set before is registered again, so the store holds one row for the file.
            final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            final Uri uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | SecurityException ex) {
            sendBroadcast(new Intent(BROADCAST_ERROR));
        }
    }
}
