package tech.quadatec.travelmatechina.Services;

import android.app.IntentService;
import android.content.Intent;

import com.sromku.simple.storage.SimpleStorage;
import com.sromku.simple.storage.Storage;

import java.io.File;
import java.util.List;

import tech.quadatec.travelmatechina.Repositories.UserDownloadRepository;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;

/**
 * Deletes the files in the podcast folder and in the private folder of decrypted copies that no
 * download record names (removed downloads and the decrypted copies made for playback), then stops.
 */
public class WasteBurner extends IntentService {

    public WasteBurner() {
        super("WasteBurner");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Support.notifyBugsnag("WasteBurner", "onHandleIntent()");

        List<String> downloadedFileNames = new UserDownloadRepository().getDownloadedFileNames();

        // Without the records no file can be told apart from waste.
        if (downloadedFileNames == null) return;

        // The same folder Reaper stores the podcasts in, then the private one it decrypts into.
        Storage storage = (SimpleStorage.isExternalStorageWritable()) ? SimpleStorage.getExternalStorage() : SimpleStorage.getInternalStorage(MainApplication.getContext());

        for (Storage folder : new Storage[]{storage, SimpleStorage.getInternalStorage(MainApplication.getContext())}) {
            // An empty file name gives the folder itself; it is null before the first download.
            File[] files = folder.getFile("QuadaTec", "").listFiles();

            if (files == null) continue;

            for (File file : files) {
                // Sub-folders (QuadaTec/Database) are left alone.
                if (file.isFile() && !downloadedFileNames.contains(file.getName())) {
                    file.delete();
                }
            }
        }
    }
}
