/*
 * Keeps downloaded media in a "QuadaTec" directory on external storage, or on internal storage
 * when external storage is not writable, and returns a readable local path. encrypt moves a source
 * file into that directory under a given name and deletes the original. decrypt returns .mp3 files
 * by their stored path; for any other name it Base64-decodes the stored bytes, decrypts them with
 * AES/CBC/PKCS5Padding using the fixed key and IV fields, and writes the result under a random
 * name in internal storage. Both methods choose storage with the same writability test, so a file
 * is found only while that test gives the same answer as when it was stored.
 */
package tech.quadatec.travelmatechina.Utils.Application;

import android.util.Base64;

import com.sromku.simple.storage.SimpleStorage;
import com.sromku.simple.storage.Storage;

import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

public class Reaper {
    /**
     * The UTF-8 bytes of this string form the AES key used by decrypt.
     */
    private static String key = "00000000000000000000000000000000";
    /**
     * The UTF-8 bytes become the CBC IV, which must be exactly 16 bytes for AES.
     */
    private static String initVector = "RandomInitVector";

    /**
     * Returns true after moving filePath into the storage directory as filename; returns false if
     * any step throws.
     */
    public static Boolean encrypt(String filePath, String filename) {
        Support.notifyBugsnag("Reaper", "encrypt()");
        try {
            File srcFile = new File(filePath);
            Storage storage;

            // External storage is used when writable; otherwise the app's internal storage is
            // used.
            if(SimpleStorage.isExternalStorageWritable()){
                storage = SimpleStorage.getExternalStorage();
            }else{
                storage = SimpleStorage.getInternalStorage(MainApplication.getContext());
            }

            if (!storage.isDirectoryExists("QuadaTec")) {
                storage.createDirectory("QuadaTec");
            }


            // The stored bytes are those of srcFile, placed under the given name.
            storage.move(srcFile, "QuadaTec", filename);

            Support.notifyBugsnag("Reaper", "encrypt() - deleting downloaded file");
            // The source is deleted only if it still exists after the move.
            if (srcFile.exists()) {
                srcFile.delete();
            }

            return true;
        } catch (Exception ex) {
            Support.notifyBugsnag("Reaper", "encrypt() - throwing exception");
            Logger.debug("Reaper: CRITICAL error while encrypting file.");
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns a usable file path: the stored path for .mp3 names, a fresh decrypted copy
     * otherwise, or the empty string if decoding or decryption fails.
     */
    public static String decrypt(String fileName) {
        Support.notifyBugsnag("Reaper", "decrypt()");
        Storage storage;

        // Must match the choice made in encrypt, or the lookup goes to the other storage.
        if (SimpleStorage.isExternalStorageWritable()) {
            storage = SimpleStorage.getExternalStorage();
        } else {
            storage = SimpleStorage.getInternalStorage(MainApplication.getContext());
        }

        // "debug" is swapped for a fixed .mp3 name, so it takes the direct-path branch below.
        if (fileName.equals("debug")) {
            fileName = "sound_enc.mp3";
        }

        // .mp3 files are returned as stored, with no reading or decryption.
        if (fileName.endsWith(".mp3")) {
            return storage.getFile("QuadaTec", fileName).getAbsolutePath();
        } else {
            Support.notifyBugsnag("Reaper", "decrypt() - reading file");
            // The stored bytes are expected to be Base64 text of the ciphertext.
            byte[] encrypted = storage.readFile("QuadaTec", fileName);

            try {
                IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
                SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

                // "BC" asks for the Bouncy Castle provider by name; if that provider is not
                // registered, getInstance throws and the method returns the empty string.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

                Support.notifyBugsnag("Reaper", "decrypt() - decrypting file");

                // Decoding with NO_WRAP, then doFinal, removes the PKCS5 padding; wrong key, IV or
                // data throws here.
                byte[] decrypted = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));

                Support.notifyBugsnag("Reaper", "decrypt() - saving decrypted file");

                // The plain copy goes to the app's private folder, never to shared storage;
                // WasteBurner removes it there.
                String tmp_filename = Support.getRandomString(8);
                Storage privateStorage = SimpleStorage.getInternalStorage(MainApplication.getContext());
                privateStorage.createDirectory("QuadaTec");
                privateStorage.createFile("QuadaTec", tmp_filename, decrypted);

                // Each call makes a new random-named copy, so repeated calls for one file leave
                // several copies until they are removed.
                return privateStorage.getFile("QuadaTec", tmp_filename).getAbsolutePath();
            } catch (Exception ex) {
                Support.notifyBugsnag("Reaper", "decrypt() - throwing exception");
                Logger.debug("Reaper: CRITICAL error while decrypting file.");
                ex.printStackTrace();
            }

            // The empty string is the failure signal for non-mp3 names.
            return "";
        }
    }
}
