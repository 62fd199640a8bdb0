/*
 * Uploads an analysis JSON file only when its content has changed since the last successful
 * upload. The base-class hooks set the flags: if a hash file exists, the file's current hash is
 * compared with the stored one, and if not, the file is treated as new. uploadIfNeeded asks
 * shouldUpload, and upload then sends the file on a separate thread and waits for it. On success
 * it records the file's hash in a properties file, so the next run skips an unchanged file. A 401
 * answer sets the static apiKeyError and stops before the hash is written.
 */
package com.safedk.infra.communication.uploads;

import com.safedk.appwrapper.logging.IWrapperLoggable;
import com.safedk.infra.BaseWrapperProperties;
import com.safedk.infra.communication.BaseManager;
import com.safedk.infra.logger.InfraLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;

public class UploadManager extends BaseManager {


    /**
     * True when the hash file is absent and must be created before upload can load it.
     */
    private boolean needsToCreateFile;
    private boolean uploadJson;
    private static final String FILE_HASHING = "hashes.safedk";

    /**
     * Hash of the JSON file taken while the flags were set. It is 0 when it was not computed, when
     * the path is null or when MD5 is unavailable.
     */
    private int hashJson ;
    /**
     * Key the hash is stored under, so the properties file holds a line such as json=-1523456.
     */
    private static final String JSON_HASH = "json";

    private String jsonFilePath;

    /**
     * Static, so it holds the result of the latest upload that finished waiting for its thread,
     * shared by all instances.
     */
    public static boolean apiKeyError = false;

    public UploadManager( final String publicVariantsPath, final String jsonFilePath ,
                         final int connectTimeout, final int readTimeout, final BaseWrapperProperties wrapperProperties) {
        super(publicVariantsPath, connectTimeout, readTimeout, wrapperProperties, jsonFilePath);
    }


    /**
     * Hash-file and interruption errors from upload reach the caller as Throwable, while a failed
     * send is reported through the logger instead.
     */
    public static void uploadIfNeeded(final String publicVariantsPath, final String jsonFilePath ,
                                      final int connectTimeout, final int readTimeout,
                                      final BaseWrapperProperties wrapperProperties, final IWrapperLoggable logger) throws Throwable {

        final UploadManager uploadManager = new UploadManager(publicVariantsPath, jsonFilePath , connectTimeout, readTimeout, wrapperProperties);
        if(uploadManager.shouldUpload()){
            logger.debug("Analysis data changed - uploading to server");
            uploadManager.upload();
            if (uploadManager.getJsonException() != null){
                logger.error(
                        String.format(
                                "Failed to upload JSON file to SafeDK server. %s.\nPlease check your internet connection",
                                uploadManager.getJsonException()));

            } else {
                logger.info("Application SDK information successfully uploaded to SafeDK server");
            }
        }else{
            logger.debug("Analysis data not changed - no need to upload to server");
        }
    }

    @Override
    protected void handleMoreArgs(Object... args) {
        // The constructor gives the base class jsonFilePath as its only extra argument, and that
        // argument is read here as args[0].
        this.jsonFilePath = (String) args[0];
    }

    private Throwable jsonException = null;

    public Throwable getJsonException() {
        return jsonException;
    }

    private Thread jsonThread;

    public void upload() throws Throwable {

        // Exceptions escaping the upload thread arrive here, and only those from jsonThread are
        // kept, for getJsonException and the checks below.
        final Thread.UncaughtExceptionHandler uploadExceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                if (thread.equals(jsonThread)) {
                    jsonException = ex;
                }
            }
        };

        final UploadJSON uploadJson = new UploadJSON(wrapperProperties.getProperty("compile_url", "https://api2.uploads.example"),
                wrapperProperties.getApiKey(),
                this.connectTimeout,
                this.readTimeout,
                jsonFilePath);
        jsonThread = new Thread(uploadJson);
        jsonThread.setName("JsonUploadThread");
        jsonThread.setUncaughtExceptionHandler(uploadExceptionHandler);
        jsonThread.start();

        try {
            // join makes the upload synchronous for the caller, so jsonException and
            // uploadErrorCode are settled before they are read.
            jsonThread.join();

        } catch (InterruptedException ignored) {
            // Interruption while waiting becomes an unchecked failure, and the hash is not
            // updated.
            throw new RuntimeException("Could not upload files");
        }
        // 401 is HTTP_UNAUTHORIZED, and any other code sets apiKeyError to false.
        apiKeyError = uploadJson.uploadErrorCode == HttpURLConnection.HTTP_UNAUTHORIZED;
        if (apiKeyError) {
            // Bad API KEY - no need to continue the process
            return;

        }
        if (jsonException != null) {
            // uploadIfNeeded logs the failure with its cause; no hash is stored, so the next build
            // tries again
            return;
        }

        File hashingFile = new File(directory + FILE_HASHING);
        Properties props = new Properties();
        // A new hash file is created empty, so the load below also succeeds on the first run.
        if (this.needsToCreateFile) {
            new File(directory).mkdirs();
            hashingFile.createNewFile();
        }
        FileInputStream is = null;

        try {
            is = new FileInputStream(hashingFile);
            props.load(is);
            if (jsonException == null) {
                // hashJson is 0 when the hash file was missing, because that path never hashes, so
                // the hash is computed now. Otherwise the value from the earlier comparison is
                // reused.
                String jsonHashString = "" + ((hashJson == 0) ? getFileHash(jsonFilePath) : hashJson);
                props.setProperty(JSON_HASH, jsonHashString);
            }
        } catch (IOException ex) {
            throw new IOException("Failed to open hash file after upload", ex);

        } finally {
            if (is != null) {
                is.close();
            }
        }

        FileOutputStream os = null;
        try {
            // The whole property set is written back, so any other keys loaded from the file are
            // kept.
            os = new FileOutputStream(hashingFile);
            props.store(os, null);
        } catch (IOException ex){
            throw new IOException("Failed to write back to hash file after upload", ex);
        } finally {
            if (os != null)
                os.close();
        }
    }

    @Override
    protected void setFlagsWhenDirectoryExists() {
        Properties props = new Properties();
        InputStream is = null;
        try {
            File hashingFile = new File(directory + FILE_HASHING);
            is = new FileInputStream(hashingFile);
            props.load(is);
            this.needsToCreateFile = false;
            this.hashJson = getFileHash(jsonFilePath);
            this.uploadJson = !props.getProperty(JSON_HASH, "").equals((hashJson + ""));

        } catch (FileNotFoundException e) {
            // No hash file means no earlier successful upload was recorded, so the file is created
            // later and the JSON is uploaded.
            needsToCreateFile = true;
            uploadJson = true;
        } catch (IOException ex) {
            // Any other read error aborts as IllegalArgumentException rather than silently
            // uploading.
            throw new IllegalArgumentException("Could not read hashing file", ex);
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException ignored) {
            }
        }

    }

    @Override
    protected void setFlagsWhenDirectoryDoesntExist() {
        // With no directory yet, both flags are set without hashing the file.
        this.needsToCreateFile = true;
        this.uploadJson = true;
    }

    /**
     * Feeds each line, without its terminator, into MD5 and folds the 16-byte digest into an int
     * with Arrays.hashCode. Because terminators are dropped, files that differ only in line breaks
     * hash the same. Returns 0 for a null path or when MD5 is unavailable, and a read failure
     * throws unchecked.
     */
    private int getFileHash(String fileName) {
        if (fileName == null) {
            return 0;
        }
        InputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader bufferedReader = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            fis = Files.newInputStream(Paths.get(fileName));
            isr = new InputStreamReader(fis);
            bufferedReader = new BufferedReader(isr);
            String line = bufferedReader.readLine();
            while (line != null) {
                messageDigest.update(line.getBytes());
                line = bufferedReader.readLine();
            }
            return Arrays.hashCode(messageDigest.digest());
        } catch (NoSuchAlgorithmException e){
            return 0;
        } catch (IOException e) {
            throw new RuntimeException("Cannot compute file hash");
        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
                if (isr != null)
                    isr.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                throw new RuntimeException("Cannot compute file hash, failed to close files");
            }

        }

    }

    /**
     * Only reports the flag set when the manager was built and does not recheck the file.
     */
    public boolean shouldUpload() {
        String message;
        if (uploadJson) {
            message = "Upload Manager: JSON file updated - should upload";
        } else {
            message = "Upload Manager: JSON file not updated - no need to upload";
        }

        InfraLogger.getInstance().logDebug(message);
        return this.uploadJson ;
    }

}
