/*
 * File-system helpers for reading and writing text and streams, copying, sizing and deleting file
 * trees, saving HTTP bodies, and unpacking or building zip archives. Many methods catch errors and
 * report them as false, "" or null, so callers must check return values instead of catching
 * exceptions. unzipFile recurses through unzipToNamedFolder to unpack zips found inside a zip.
 * copyDirectory runs copyDirectoryFiltered with a fixed exclusion list. createFileIfMissing and
 * ensureFileExists prepare parent directories and an empty file before data is written.
 */
package com.velbevik.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.velbevik.cdn.Validatable;
import com.velbevik.dao.entity.GuideValidation;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public final class FileUtil {

    public static String fileNameFromUrl(final String l) {
        if (TextUtils2.isBlank(l)) {
            return "";
        }

        String n = l;
        // The query is cut at the last '?', then the text after the last '/' is kept. For example,
        // "a/b/c.png?x=1" gives "c.png".
        int i = n.lastIndexOf("?");
        if (i >= 0) {
            n = n.substring(0, i);
        }

        i = n.lastIndexOf("/");
        if (i >= 0) {
            n = n.substring(i + 1);
        } else {
            // A string with no '/' yields "", so a bare "c.png" returns empty.
            n = "";
        }

        return n;
    }

    public static boolean deleteRecursively(final File directory) {
        // null gives false. A path that does not exist counts as already deleted and gives true.
        if (directory == null) {
            return false;
        }

        try {
            if (!directory.exists()) {
                return true;
            }

            // Stays false for a plain file, which is left in place; only directories are removed
            // here.
            boolean result = false;

            if (directory.isDirectory()) {
                final String[] list = directory.list();
                if (list != null) {
                    File file;
                    for (int i = 0; i < list.length; i++) {
                        file = new File(directory, list[i]);
                        if (file.isDirectory()) {
                            // Stops at the first child that cannot be removed, leaving the rest of
                            // the tree and the directory itself in place.
                            if (!deleteRecursively(file)) {
                                return false;
                            }
                        } else {
                            if (!file.delete()) {
                                return false;
                            }
                        }
                    }
                }

                // The directory goes last, once its children are gone, because File.delete cannot
                // remove a non-empty directory.
                result = directory.delete();
            }

            return result;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean writeStreamToFile(final InputStream stream,
                                            final String filePath,
                                            final boolean close) {
        // With no stream, nothing is written and no file is created.
        if (stream == null) {
            if (close) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
            return false;
        }

        FileOutputStream out = null;

        try {
            // Creates parent directories and the file first. FileOutputStream then truncates any
            // existing content.
            createFileIfMissing(filePath);
            out = new FileOutputStream(filePath);

            byte[] buffer = new byte[1024];
            int count;
            // Copies in 1 KB chunks until read reports the end of input.
            while ((count = stream.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }

            out.flush();
        } catch (Exception e2) {
            // A failure at any point returns false and can leave a partly written file.
            return false;
        } finally {
            // The input is closed only when the caller asks. The output stream is closed on every
            // path.
            if (close) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        return true;
    }

    private static String createFileIfMissing(final String filePath) {
        if (filePath == null) {
            return null;
        }
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                // getParent is null for a bare file name, so new File(null) throws. The catch
                // makes that a no-op, and the path is still returned.
                File parent = new File(file.getParent());
                parent.mkdirs();
                file.createNewFile();
            }
        } catch (Exception e) {
        }

        // The path is returned whether or not creation worked, so a failure only shows when the
        // file is opened.
        return filePath;
    }

    public static String readFileAsString(final String filePath) {
        try {
            // Any read failure, including a missing file, gives "".
            return FileUtils.readFileToString(new File(filePath), StandardCharsets.UTF_8);
        } catch (Exception e) {
        }

        return "";
    }

    public static File ensureFileExists(final File file) {
        if (file == null) {
            return null;
        }
        try {
            if (!file.exists()) {
                // Same steps as createFileIfMissing, on a File. Errors are ignored and the same
                // object is returned.
                File parent = new File(file.getParent());
                parent.mkdirs();
                file.createNewFile();
            }
        } catch (Exception e) {
        }

        return file;
    }

    public static String localPhotoFileName() {
        // Both local names embed a fresh random UUID, so repeated calls give distinct names.
        return "local_" + TextUtils2.randomUuid() + ".png";
    }

    public static String localPhotoKey() {
        return "aa_j_local_" + TextUtils2.randomUuid();
    }

    public static boolean copyFile(final String from, final File to) {

        final File sourceFile = new File(from);

        // A missing source returns false before the target is touched.
        if (!sourceFile.exists()) {
            return false;
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(from);
            // An existing target is deleted and recreated. Otherwise its parent directories are
            // made first.
            if (to.exists()) {
                to.delete();
            } else {
                final File parent = new File(to.getParent());
                parent.mkdirs();
            }
            to.createNewFile();
            outputStream = new FileOutputStream(to);

            int length;
            byte[] buffer = new byte[1024];
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();
            // true is returned only after the whole copy is flushed. The finally block still
            // closes both streams.
            return true;
        } catch (IOException e) {
            // I/O errors are printed and fall through to false.
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    public static long folderSize(File directory) {
        long length = 0;
        // listFiles is null for a plain file or an unreadable directory, which then adds 0. Called
        // on a file itself, the result is 0.
        final File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // Files add their length and folders recurse. For example, a 3-byte file beside a
                // folder holding a 5-byte file gives 8.
                length += file.isFile() ? file.length() : folderSize(file);
            }
        }
        return length;
    }

    public static boolean writeTextFile(final String filePath, final String data) {
        BufferedWriter bufferedWriter = null;
        try {
            createFileIfMissing(filePath);
            // Text is written as UTF-8 and replaces any earlier content.
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8));
            bufferedWriter.write(data);
        } catch (Exception e) {
            return false;
        } finally {
            // Closing flushes the buffered text, so on success the data reaches the file here.
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                }
            }
        }

        return true;
    }

    public static void copyDirectory(final File sourceLocation, final File targetLocation) {
        ArrayList<String> excludeList = new ArrayList<>();
        // The list is passed down every level, so this name is skipped in subdirectories too.
        excludeList.add(".DS_Store");
        copyDirectoryFiltered(sourceLocation, targetLocation, excludeList);
    }

    private static void copyDirectoryFiltered(File sourceLocation, File targetLocation, final ArrayList<String> excludeList) {
        // An IOException anywhere ends the whole copy silently, keeping whatever was copied so
        // far.
        try {
            // A missing source copies nothing.
            if (!sourceLocation.exists()) {
                return;
            } else {
                if (sourceLocation.isDirectory()) {
                    if (!targetLocation.exists()) {
                        // Target directories are made before their children are copied into them.
                        targetLocation.mkdirs();
                    }

                    String[] children = sourceLocation.list();
                    for (int i = 0; children != null && i < children.length; i++) {
                        // With a null list no child is copied, because the check requires a list.
                        if (excludeList != null && !excludeList.contains(children[i])) {
                            copyDirectoryFiltered(new File(sourceLocation, children[i]),
                                    new File(targetLocation, children[i]), excludeList);
                        }
                    }
                } else {
                    InputStream in = new FileInputStream(sourceLocation);

                    // A file is copied byte for byte, overwriting any file at the target.
                    OutputStream out = new FileOutputStream(targetLocation);

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();

                }
            }
        } catch (IOException ignored) {}
    }

    private static boolean unzipToNamedFolder(final String zipFile, final Validatable validatable, final GuideValidation guideValidation) {
        try {
            // The target folder is the zip path minus its last four characters, which drops a
            // ".zip" suffix. For example, "/maps/city.zip" unpacks into "/maps/city".
            return unzipFile(zipFile, zipFile.substring(0, zipFile.length() - 4), validatable, guideValidation);
        } catch (Exception e) {
            // Any error, including a path shorter than four characters, gives false.
            return false;
        }
    }

    public static boolean unzipFile(final String zipFile, final String targetDirectory, final Validatable validatable, final GuideValidation guideValidation)
    {
        java.util.zip.ZipFile zip = null;
        try
        {
            File temp = new File(zipFile);
            // A missing archive gives false before anything is created.
            if(!temp.exists()) return false;
            zip = new java.util.zip.ZipFile(temp);
            (new File(targetDirectory)).mkdir();

            Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();

            if (validatable != null) {
                zip.size();
            }

            long timeMark = System.currentTimeMillis();
            long elapsed = 0L;

            while (zipFileEntries.hasMoreElements())
            {
                ZipEntry entry = zipFileEntries.nextElement();
                String currentEntry = entry.getName();
                // Only the last name part of an entry is kept, so "a/x.png" and "b/x.png" both
                // land on targetDirectory/x.png, and the later one overwrites the earlier.
                File destFile = new File(targetDirectory, currentEntry);
                // entries are extracted flat into the target directory
                destFile = new File(targetDirectory, destFile.getName());
                File destinationParent = destFile.getParentFile();

                // Makes the target directory itself when needed, since every flattened file's
                // parent is targetDirectory.
                destinationParent.mkdirs();

                // Directory entries write nothing; only the parent directory above is made.
                if (!entry.isDirectory())
                {
                    BufferedInputStream is = new BufferedInputStream(zip
                            .getInputStream(entry));
                    int currentByte;
                    byte data[] = new byte[1024];

                    FileOutputStream fos = new FileOutputStream(destFile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos,
                            1024);

                    // Copies the entry in 1 KB reads until the end of the entry.
                    while ((currentByte = is.read(data, 0, 1024)) != -1)
                    {
                        dest.write(data, 0, currentByte);
                    }

                    dest.flush();
                    dest.close();
                    is.close();
                }

                // A nested archive is unpacked beside itself into a folder named after it. That
                // inner result does not change this method's return value.
                if (currentEntry.endsWith(".zip"))
                {
                    unzipToNamedFolder(destFile.getAbsolutePath(), validatable, guideValidation);
                }

                if (validatable != null) {
                    if (elapsed >= 300L) {
                        timeMark = System.currentTimeMillis();
                        zip.size();
                    }
                    elapsed = System.currentTimeMillis() - timeMark;
                }
            }

            // The source archive is deleted once every entry has been written.
            temp.delete();
        }
        catch (IOException e)
        {
            // An I/O error returns false and leaves partly extracted files in place. Other runtime
            // exceptions propagate after the finally block closes the archive.
            return false;
        }
        finally
        {
            try
            {
                if (null != zip)
                {
                    zip.close();
                }
            }
            catch (Exception e)
            {
            }
        }

        return true;
    }

    public static String ensureDirectory(final String directoryPath) {
        // null or empty input gives "".
        if (directoryPath == null || directoryPath.length() <= 0) {
            return "";
        }

        File f = new File(directoryPath);
        if (!f.exists()) {
            // The path is returned even if mkdirs fails.
            f.mkdirs();
        }

        return directoryPath;
    }

    public static String readFile(String path) throws FileNotFoundException {
        // Opening the file throws FileNotFoundException to the caller; read errors after that give
        // "".
        return FileUtil.readStreamToString(new FileInputStream(path));
    }

    public static String readStreamToString(InputStream stream) {
        if (stream == null) {
            return "";
        }

        try {
            // Reads everything as UTF-8 and closes the stream on success.
            String result = IOUtils.toString(stream, StandardCharsets.UTF_8);
            IOUtils.closeQuietly(stream);
            return result;
        } catch (Exception e) {
        }

        return "";
    }

    public static boolean saveResponseBody(final Response response, final String filePath) {
        okio.BufferedSink sink = null;

        ResponseBody body = null;

        try {
            // Only a successful HTTP response is saved; null or error responses give false.
            if (response != null &&
                    response.isSuccessful()) {
                File target = new File(filePath);
                // Parent directories are made only when the target does not yet exist.
                if (!target.exists()) {
                    File parent = target.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                }
                sink = okio.Okio.buffer(okio.Okio.sink(target));
                body = response.body();
                if (body == null) return false;
                // Streams the whole body into the file through okio.
                sink.writeAll(body.source());
                return true;
            }
        }catch (Exception e) {
        }finally {
            // Sink and body are closed on every path, and closeQuietly skips nulls.
            IOUtils.closeQuietly(sink);
            IOUtils.closeQuietly(body);
        }

        // Errors, including a target with no parent directory, fall through to false.
        return false;
    }

    /**
     * path should end with a separator, because subdirectories are walked as path + name +
     * separator. Entry names are path with basedir removed, plus the file name. For example,
     * basedir "/d/" and path "/d/sub/" give "sub/x.txt".
     */
    public static boolean addDirectoryToZip(final String basedir, String path, final ZipOutputStream jout) throws IOException {
        File dirPath = new File(path);
        File[] files = dirPath.listFiles();

        for (File file : files) {
            if (file.isDirectory()) {
                addDirectoryToZip(basedir, path + file.getName() + File.separator, jout);
            }else{
                ZipEntry zipEntry = new ZipEntry(path.replace(basedir, "") + file.getName());
                // putNextEntry closes the previous entry, so no closeEntry call is needed between
                // files. The caller finishes and closes jout.
                jout.putNextEntry(zipEntry);
                FileInputStream inputStream = new FileInputStream(path + File.separator + file.getName());
                IOUtils.copy(inputStream, jout);
                IOUtils.closeQuietly(inputStream);
            }
        }

        // Returns true whenever no exception is thrown.
        return true;
    }

    public static boolean deleteRecursive(final File directory) {
        // Same as deleteRecursively.
        return deleteRecursively(directory);
    }
}
