/*
 * Builds file paths for app storage locations and reads and writes files on Android. Path helpers
 * produce names (hash-based cache names, extensions, bundle paths, absolute paths) that the save
 * and read methods then use. Each saveToFile overload first creates the parent directories of the
 * target, then writes bitmaps, byte streams or strings. Readers return streams, strings or
 * existence flags. Failures come back as false or null with a logged warning or error rather than
 * as thrown exceptions.
 */
package com.bralavik.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.bralavik.core.utilType.ABFileName;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ABFileUtils {

    private static final boolean DEBUG_LOGGING_ENABLED = false;

    // this enum imdicates where the file name passed in will be stored
    public enum FileStorage {
        /**
         * Each constant selects a base directory in getAbsoluteFile(Context, String, FileStorage):
         * DATA uses getFilesDir(), CACHE uses getCacheDir(), EXT_CACHE uses getExternalCacheDir()
         * and EXT_DATA uses getExternalFilesDir(null).
         */
        DATA,
        CACHE,
        EXT_CACHE,
        EXT_DATA
    }

    //--------------------------------------------------------------------------------
    public static boolean isExtStorageAvailable () {
        // A read-only mount also counts as available, so true here does not mean writes will
        // succeed; check isExtStorageWritable() before writing.
        String extStorageState = Environment.getExternalStorageState ();
        boolean isAvailable = false;
        if (Environment.MEDIA_MOUNTED.equals (extStorageState)) { // we can read / write
            isAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals (extStorageState)) { // only read
            isAvailable = true;
        } else {
            isAvailable = false;
        }
        return isAvailable;
    }

    //--------------------------------------------------------------------------------
    public static boolean isExtStorageWritable() {
        String extStorageState = Environment.getExternalStorageState ();
        // Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY gives false here.
        if (Environment.MEDIA_MOUNTED.equals (extStorageState)) {
            return true;
        }
        return false;
    }

    //--------------------------------------------------------------------------------
    public static String getCacheFileNameForUrl(String url) {
        // A null suffix gives the bare hash with no extension.
        return getCacheFileNameForUrl (url, null);
    }

    //--------------------------------------------------------------------------------
    public static String getCacheFileNameForUrl(String url, String fileSuffix) {
        // name the cache file after the MD5 hash of the url
        String fileName = Utils.getMd5Hash (url);

        // A suffix that is null, empty or only whitespace adds no dot. The suffix itself is not
        // trimmed, so "png" gives hash + ".png" and " png" gives hash + ". png".
        if ((fileSuffix != null) && (! fileSuffix.trim().equals(""))) {
            fileName = fileName + "." + fileSuffix;
        }

        return fileName;
    }

    //--------------------------------------------------------------------------------
    public static String getFileExtension(String fileName) {
        String fileExtension = "";

        if (fileName != null) {
            // Uses the last dot anywhere in the string: "photo.jpg" gives "jpg", "archive.tar.gz"
            // gives "gz", "file." gives "", and "noext" (pos -1) gives "".
            int pos = fileName.lastIndexOf('.');
            // pos > 0 rejects a leading dot, so ".nomedia" has no extension and returns "".
            if ((pos > 0) && (pos < fileName.length())) {
                fileExtension = fileName.substring(pos+1);
            }
        }

        return fileExtension;
    }

    //--------------------------------------------------------------------------------
    public static String getBundleFile(String fileName, int appId) {

        // Gives a relative path with no leading separator, e.g. fileName "a.png" with appId 7
        // gives "bundle/app7/a.png" where the separator is "/".
        return "bundle" + File.separator + "app" + appId + File.separator + fileName;
    }

    //--------------------------------------------------------------------------------
    public static String getAbsoluteFile(String absolutePath, String fileName) {
        String absoluteFileName = absolutePath;
        // absolutePath must not be null. A separator is added only when it is missing, so
        // "/data/x" and "/data/x/" both become "/data/x/f.txt" for fileName "f.txt".
        if (! absoluteFileName.endsWith(File.separator)) {
            absoluteFileName += File.separator;
        }

        absoluteFileName += fileName;
        return absoluteFileName;
    }

    //--------------------------------------------------------------------------------
    public static String getAbsoluteFile(Context context, String fileName, FileStorage fileStorage) {
        String absoluteFileName = fileName;
        // A null fileName is returned as null without consulting the storage directories; a null
        // fileStorage makes the switch throw NullPointerException.
        if (absoluteFileName != null) {
            switch (fileStorage) {
                case DATA:
                    // The File is concatenated through its string form, so the result is the
                    // directory path, a separator, then fileName.
                    absoluteFileName = context.getFilesDir() + File.separator + fileName;
                    break;
                case CACHE:
                    absoluteFileName = context.getCacheDir() + File.separator + fileName;
                    break;
                case EXT_CACHE:
                    absoluteFileName = context.getExternalCacheDir() + File.separator + fileName;
                    break;
                case EXT_DATA:
                    absoluteFileName = context.getExternalFilesDir(null) + File.separator + fileName;
                    break;
            }
        }
        return absoluteFileName;
    }

    //--------------------------------------------------------------------------------
    public static synchronized boolean createDirectory(String path) {

        // create the parent directories if needed
        File myNewDir = new File(path);
        logMsg("createDirectory, going to create directory:"+path);
        // mkdirs() also returns false when the directory already exists, so false does not mean
        // failure. The saveToFile callers ignore this result and rely on the later
        // FileOutputStream open to fail instead. The method is synchronized on the class, so
        // concurrent calls run one at a time.
        return myNewDir.mkdirs();
    }

    //--------------------------------------------------------------------------------
    public static boolean saveToFile(String fileName, BufferedInputStream data) {
        // Passing no communicator turns off progress updates and cancellation checks.
        return saveToFile(fileName, data, null);
    }

    //--------------------------------------------------------------------------------
    public static boolean saveToFile(String fileName, Bitmap bmp) {
        // Defaults to JPEG at quality 90.
        return saveToFile(fileName, bmp, Bitmap.CompressFormat.JPEG, 90);
    }

    //--------------------------------------------------------------------------------
    public static boolean saveToFile(String fileName, Bitmap bmp, Bitmap.CompressFormat compressFormat, int quality) {

        boolean writeStatus = false;

        // Only path() of the parsed name is used, as the directory created before writing.
        ABFileName fileNameParsed = new ABFileName(fileName);


        // write the file now
        FileOutputStream out = null;
        try {
            logMsg("saveToFile, going to write to:"+fileName);

            // create the parent directories if needed
            createDirectory(fileNameParsed.path());

            File file = new File(fileName);
            out = new FileOutputStream(file);
            // The result of compress() becomes the return value. If encoding fails, this method
            // returns false and leaves the created file in place.
            writeStatus = bmp.compress(compressFormat, quality, out);

            out.flush();
        } catch (FileNotFoundException fe) {
            logWarning("saveToFile, unable to save to file (FileNotFoundException) exception = " + fe.getMessage());
            writeStatus = false;
        } catch (IOException ie) {
            logWarning("saveToFile, unable to save to file (IOException) exception = " + ie.getMessage());
            writeStatus = false;
        } finally {
            // A close failure turns an otherwise successful result into false.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ie) {
                    writeStatus = false;
                    logWarning("saveToFile, unable to close output stream (IOException) exception = " + ie.getMessage());
                }
            }
        }
        return writeStatus;
    }

    //--------------------------------------------------------------------------------
    public static boolean saveToFile(String fileName, BufferedInputStream data, ABMethodCommunicator methodComm) {

        BufferedOutputStream fileOutput = null;
        int length;
        // Each read copies at most 1024 bytes, so progress is reported in steps of up to that
        // size.
        byte[] contents = new byte[1024];
        boolean writeStatus = false;
        // A null communicator skips both the byte counting and the cancellation checks.
        boolean doProgressUpdate = (methodComm != null);
        ABFileName fileNameParsed = new ABFileName(fileName);

        int totalBytesRead = 0;

        File file = null;

        try {
            logMsg("saveToFile, going to write to:" + fileName);

            // create the parent directories if needed
            createDirectory(fileNameParsed.path());

            // write the file now
            file = new File(fileName);
            fileOutput = new BufferedOutputStream(new FileOutputStream(file));

            // read() returns -1 at end of stream, and only the length bytes actually read are
            // written. The input stream is not closed here, so the caller keeps ownership of it.
            while ((length = data.read(contents)) != -1) {
                fileOutput.write(contents, 0, length);

                if (doProgressUpdate) {
                    // The count is cumulative and is taken after each chunk is written. For a
                    // 3000-byte stream read in full chunks, the updates are 1024, 2048 and 3000.
                    // Cancellation takes effect only after the current chunk is written.
                    totalBytesRead += length;
                    methodComm.updateProgress(totalBytesRead);

                    if (methodComm.isCancelled()) {
                        break;
                    }
                }
            }

            fileOutput.flush();
            // Success is set first and then withdrawn if a cancellation was seen, so a cancelled
            // copy never reports true.
            writeStatus = true;

            // the caller may have cancelled the operation
            if ((methodComm != null) && methodComm.isCancelled()) {

                // Nulling file after the delete keeps the finally block from deleting it a second
                // time.
                writeStatus = false;

                // delete the partially written file
                file.delete();

                // set file to null to indicate file does not exist
                file = null;
            }
        } catch (OutOfMemoryError oe) {
            // Calls BitmapDownloader.setMemoryLow() before the write is reported as failed.
            BitmapDownloader.setMemoryLow ();
            logWarning("saveToFile, unable to save to file (OutOfMemoryError) exception = " + oe.getMessage());
            writeStatus = false;
        } catch (FileNotFoundException fe) {
            logWarning("saveToFile, unable to save to file (FileNotFoundException) exception = "+fe.getMessage());
            writeStatus = false;
        } catch (IOException ie) {
            logWarning("saveToFile, unable to save to file (IOException) exception = "+ie.getMessage());
            writeStatus = false;
        } finally {
            try {
                // Any failure after the File object exists removes the partial output before the
                // stream is closed.
                if ((! writeStatus) && (file != null)) {
                    file.delete();
                }

                if (fileOutput != null) {
                    fileOutput.close();
                }
            } catch (IOException ie) {
                writeStatus = false;
                logWarning("saveToFile, unable to close output stream (IOException) exception = " + ie.getMessage());
            }
        }

        return writeStatus;
    }

    /**
     * Uses FileWriter with the platform default charset and replaces any existing content. The
     * throws clause still forces callers to handle IOException, although the IOExceptions raised
     * inside are caught and turned into false.
     */
    public static boolean saveToFile(String fileName, String data) throws IOException {

        BufferedWriter fileOutput = null;
        boolean writeStatus = false;
        ABFileName fileNameParsed = new ABFileName(fileName);

        try {
            logMsg("saveToFile, going to write to:" + fileName);

            // create the parent directories if needed
            File myNewDir = new File(fileNameParsed.path());
            // Calls mkdirs() directly instead of createDirectory(), so this call does not take the
            // class lock, and its result is ignored.
            myNewDir.mkdirs();

            // write the file now

            File file = new File(fileName);
            fileOutput = new BufferedWriter(new FileWriter(file));

            fileOutput.write(data);
            fileOutput.flush();
            writeStatus = true;
        } catch (FileNotFoundException fe) {
            logWarning("saveToFile, unable to save to file (FileNotFoundException) exception = "+fe.getMessage());
            writeStatus = false;
        } catch (IOException ie) {
            logWarning("saveToFile, unable to save to file (IOException) exception = " + ie.getMessage());
            writeStatus = false;
        } finally {
            try {
                if (fileOutput != null) {
                    fileOutput.close();
                }
            } catch (IOException ie) {
                writeStatus = false;
                logWarning("saveToFile, unable to close output stream (IOException) exception = " + ie.getMessage());
            }
        }

        return writeStatus;
    }

    //--------------------------------------------------------------------------------
    public static boolean assetFileExists(Context context, String fileName) {

        InputStream assetFile = null;

        boolean returnStatus = true;

        try {
            // The only existence test is opening the asset; any IOException means absent, and the
            // stream is closed at once.
            assetFile = context.getAssets().open(fileName);
        } catch (IOException e) {
            returnStatus = false;
        } finally {
            try {
                if (assetFile != null) {
                    assetFile.close();
                }
            } catch (IOException e) {
                logWarning("assetFileExists, Error for file" + fileName + " while trying to close input stream");
            }
        }

        return returnStatus;
    }

    //--------------------------------------------------------------------------------
    public static BufferedInputStream readAssetFileContentsAsStream(Context context, String fileName) {

        BufferedInputStream inStream = null;

        try {
            // Returns null when the asset can't be opened; on success the caller must close the
            // stream.
            inStream  = new BufferedInputStream(context.getAssets().open(fileName));
        } catch (IOException ie) {
            logWarning("readAssetFileContentsAsStream: Error whiel trying to open asset "+fileName+", error:"+ie.getMessage());
        }

        return inStream;
    }

    public static BufferedInputStream readFileContentsAsStream(String fileName) {

        BufferedInputStream fileContent = null;

        try {
            File file = new File(fileName);
            // On FileNotFoundException the method returns null; otherwise the caller owns and must
            // close the returned stream.
            FileInputStream in = new FileInputStream(file);
            fileContent= new BufferedInputStream(in);

        } catch (FileNotFoundException fe) {
            logError("readFileContentsAsStream, FileNotFoundException " + fe.getMessage());
        }

        return fileContent;
    }

    //--------------------------------------------------------------------------------
    public static String readFileContents(String fileName) {

        BufferedReader br = null;
        String fileContent = null;

        StringBuilder sbFileContent = new StringBuilder();

        try {
            File file = new File(fileName);
            FileInputStream in = new FileInputStream(file);

            InputStreamReader inputStreamReader = new InputStreamReader(in);
            br = new BufferedReader (inputStreamReader);

            String line;
            // readLine() strips each line terminator and the platform separator is appended
            // instead. On Android "a\r\nb" becomes "a\nb\n", and a trailing separator is added
            // even if the file had none. An empty file yields "", and a read error yields null.
            while ((line = br.readLine()) != null) {
                sbFileContent.append(line);
                sbFileContent.append(System.getProperty("line.separator"));
            }
            fileContent = sbFileContent.toString();
        } catch (FileNotFoundException fe) {
            logError("readFileContents, FileNotFoundException " + fe.getMessage());
        } catch (IOException ie) {
            logError("readFileContents, IOException " + ie.getMessage());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ie) {
                logWarning("readFileContents, error while closing the input stream, error:"+ie.getMessage());
            }
        }

        return fileContent;
    }

    //--------------------------------------------------------------------------------
    public static void deleteFile(String fileName) {
        File file = new File(fileName);

        // The boolean from delete() is ignored, so a missing file is not reported.
        file.delete();
    }

    //--------------------------------------------------------------------------------
    public static boolean fileExists(String fileName) {
        File file = new File(fileName);

        boolean exists = file.exists();
        logMsg("FileExists ? " + fileName + " = " + exists);
        return exists;
    }

    //--------------------------------------------------------------------------------
    private static void logMsg(String msg) {
    }

    //--------------------------------------------------------------------------------
    private static void logError(String msg) {
        // Prefixes the class tag and forwards to Utils.logError().
        Utils.logError("ABFileUtils: [ERROR] " + msg);
    }

    //--------------------------------------------------------------------------------
    private static void logWarning(String msg) {
        // Prefixes the class tag and forwards to Utils.logWarning().
        Utils.logWarning("ABFileUtils: [WARNING] " + msg);
    }
}
