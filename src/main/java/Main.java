/*
 * Shows an undecorated splash window with a logo and a progress bar, then prepares and starts a
 * game client. The constructor runs the steps in order: fetch and unpack the cache archive, then
 * the runtime archive, each only when its zip is not yet in the install folder. It then gets the
 * client jar, reusing the local copy when its MD5 matches the remote file, and starts it in a new
 * process before exiting. Every step reports through the shared progress bar and the readBytes
 * counter.
 */
package main.java;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.codec.digest.DigestUtils;

import static main.java.Config.*;

public class Main {

    private JFrame frame;
    private JProgressBar progress;
    /**
     * Running byte count shared by the archive downloads and the entry extraction; volatile
     * because the download loops write it while Swing callbacks queued with invokeLater read it on
     * the event thread.
     */
    private volatile long readBytes;

    public static void main(String[] args) throws Exception {
        new Main();
    }

    /**
     * Only IOException is caught and printed here; any other exception leaves the constructor and
     * main, and a failed step stops the ones after it.
     */
    public Main() throws Exception {
        try {
            UIManager.put("ProgressBar.selectionBackground", FOREGROUND); // This will apply to all progress bars
            UIManager.put("ProgressBar.selectionForeground", BACKGROUND); // This will apply to all progress bars
            frame = new JFrame(NAME);
            try {
                // requireNonNull turns a missing icon resource into an exception that the catch
                // below prints, so the window still opens without an icon.
                BufferedImage iconImage = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("icon.png")));
                if (iconImage != null) {
                    frame.setIconImage(iconImage);
                }
            } catch (Exception iconException) {
                iconException.printStackTrace();
            }
            progress = new JProgressBar();
            progress.setForeground(FOREGROUND); // Set the progress bar color to yellow
            progress.setBackground(BACKGROUND);
            // The logo has no such guard: a missing logo.png throws NullPointerException, which is
            // not an IOException and so escapes the constructor.
            ImageIcon icon = new ImageIcon(Objects.requireNonNull(Main.class.getResource("logo.png")));
            JLabel label = new JLabel(icon);
            label.setBackground(new Color(0, 0, 0, 0));
            frame.getContentPane().add(label, BorderLayout.NORTH);
            frame.add(progress, BorderLayout.CENTER);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(LOGO_WIDTH, LOGO_HEIGHT);
            frame.setLocationRelativeTo(null);
            // Must come before pack() and setVisible, which make the frame displayable; Swing
            // refuses this change once it is.
            frame.setUndecorated(true);
            frame.setBackground(new Color(0, 0, 0, 0));
            // pack() resizes the frame to its components' preferred sizes, so the final size comes
            // from the logo and the bar rather than from the setSize call.
            frame.pack();
            frame.setVisible(true);
            progress.setStringPainted(true);

            progress.setString("Checking updates...");
            checkCache();
            checkJava();
            File file = updateClient();

            // updateClient returns null when all ten download attempts throw; the dialog blocks
            // until dismissed, then the process exits with status 1.
            if (file == null) {
                JOptionPane.showMessageDialog(frame, "An error has occurred while downloading " + NAME, "Error", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
                return;
            }
            launch(file);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the runtime archive only when its zip is missing from the install folder, then
     * unpacks it. The request is made before the existence check, so the bar's maximum is set from
     * the remote length either way.
     */
    private void checkJava() throws Exception {
        progress.setString("Checking JAVA...");
        File file = new File(HOME_PATH + JAVA_FILE_NAME);
        URL url = new URL(JDK11_URL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.connect();
        long contentLength = connection.getContentLength();
        progress.setMaximum((int) contentLength);

        if (file.exists()) {
            connection.disconnect();
            return;
        }

        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                 BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file), 8192)) {
                byte[] data = new byte[8192];
                int count;
                // read blocks until it has at least one byte or the stream ends, so the loop stops
                // only on -1.
                while ((count = in.read(data, 0, 8192)) >= 0) {
                    readBytes += count;
                    // Each queued update reads readBytes when it runs, so it can show a later
                    // count than the chunk that queued it.
                    SwingUtilities.invokeLater(() -> {
                        progress.setString("Downloading JAVA - " + String.format("%.2f", (double) readBytes / contentLength * 100) + "%");
                        progress.setValue((int) readBytes);
                    });
                    bout.write(data, 0, count);
                }
            }
        } catch (Throwable e) {
            file.delete(); // A partial archive would be taken as downloaded on the next start
            e.printStackTrace();
            // Rethrown so the constructor stops before the client step.
            throw e;
        }
        // Reached only after a fresh download; a zip already on disk is never extracted again.
        unZip("Java", file);
    }

    /**
     * Same flow as checkJava for the cache archive; it runs first, so the cache is in place before
     * the runtime step.
     */
    private void checkCache() throws Exception {
        progress.setString("Checking CACHE...");
        File file = new File(HOME_PATH + CACHE_FILE_NAME);
        URL url = new URL(CACHE_URL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.connect();
        long contentLength = connection.getContentLength();
        progress.setMaximum((int) contentLength);

        if (file.exists()) {
            connection.disconnect();
            return;
        }

        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                 BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file), 8192)) {
                byte[] data = new byte[8192];
                int count;
                while ((count = in.read(data, 0, 8192)) >= 0) {
                    readBytes += count;
                    SwingUtilities.invokeLater(() -> {
                        progress.setString("Downloading CACHE - " + String.format("%.2f", (double) readBytes / contentLength * 100) + "%");
                        progress.setValue((int) readBytes);
                    });
                    bout.write(data, 0, count);
                }
            }
        } catch (Throwable e) {
            file.delete(); // A partial archive would be taken as downloaded on the next start
            e.printStackTrace();
            throw e;
        }
        unZip("Cache", file);
    }


    /**
     * Returns the client jar to launch: the local copy when its MD5 matches the remote file's,
     * otherwise a newly downloaded one, or null when every attempt fails.
     */
    private File updateClient() throws Exception {
        progress.setString("Checking Client...");
        readBytes = 0;
        progress.setValue(0);

        URL url = new URL(CLIENT_URL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.connect();

        File file = new File(HOME_PATH + FILE_NAME);
        long contentLength = connection.getContentLength();
        progress.setMaximum((int) contentLength);

        // Reuse the local client when it matches the remote one
        if (file.exists()) {
            // Hashing the remote stream downloads the whole remote jar just to compare, which
            // consumes the response.
            try (InputStream localStream = Files.newInputStream(file.toPath());
                 InputStream remoteStream = connection.getInputStream()) {
                String localMD5 = DigestUtils.md5Hex(localStream);
                String remoteMD5 = DigestUtils.md5Hex(remoteStream);
                if (localMD5.equalsIgnoreCase(remoteMD5)) {
                    connection.disconnect();
                    return file;
                }
            }
        }

        // The first response has been read or left unused, so a second request supplies the bytes
        // that get saved.
        connection.disconnect();
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.connect();


        // The download runs on one worker thread, but result.get() below blocks the caller until
        // it finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        HttpURLConnection finalConnection = connection;
        Callable<File> task = () -> {
            // Up to ten attempts; an exception in one is printed and the next is tried, and null
            // is returned after the tenth.
            for (int i = 0; i < 10; i++) {
                try {
                    if (i != 0) {
                        HOME_PATH = file.getName().replace(".jar", "" + i) + ".zip";
                    }
                    File newFile = new File(HOME_PATH + FILE_NAME);

                    if (!newFile.exists()) {
                        newFile.getParentFile().mkdirs();
                    }
                    // Starts at zero for each attempt and is captured by the queued progress
                    // updates for that attempt.
                    AtomicInteger bytesRead = new AtomicInteger(0);
                    try (BufferedInputStream in = new BufferedInputStream(finalConnection.getInputStream());
                         FileOutputStream fos = new FileOutputStream(newFile);
                         BufferedOutputStream bout = new BufferedOutputStream(fos, 8192)) {
                        byte[] data = new byte[8192];
                        int count;
                        while ((count = in.read(data)) >= 0) {
                            bytesRead.addAndGet(count);
                            SwingUtilities.invokeLater(() -> {
                                progress.setString("Downloading client - " + String.format("%.2f", (double) bytesRead.get() / contentLength * 100) + "%");
                                progress.setValue(bytesRead.get());
                            });
                            bout.write(data, 0, count);
                        }
                    }
                    // Reached only after the copy loop has hit end of stream; returning here ends
                    // the retry loop.
                    finalConnection.disconnect();
                    return newFile;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        };
        Future<File> result = executor.submit(task);
        File downloadedFile = result.get();
        // Lets the worker thread end; not reached if get throws.
        executor.shutdown();
        return downloadedFile;
    }

    /**
     * Extracts the archive's entries under HOME_PATH, aborting on any entry whose canonical path
     * leaves that folder, and shows as a percentage the share of regular files started.
     */
    private void unZip(String name, File zip) throws IOException {
        readBytes = 0;
        progress.setValue(0);
        InputStream in = new BufferedInputStream(Files.newInputStream(zip.toPath()));
        ZipInputStream zin = new ZipInputStream(in);

        int totalFiles;
        // The total comes from a separate ZipFile pass over the archive's central directory, since
        // ZipInputStream learns entries one at a time.
        try (ZipFile zipFile = new ZipFile(zip)) {
            totalFiles = countRegularFiles(zipFile); // Number of non-directory entries in the zip file
        }
        int numWritten = 0;
        // A fresh request to the archive's URL serves only to read its length, which becomes the
        // bar's maximum for writeEntry.
        URLConnection connection = new URL(name.equals("Cache") ? CACHE_URL : JDK11_URL).openConnection();
        connection.setUseCaches(false);
        long contentLength = connection.getContentLength();
        progress.setMaximum((int) contentLength);
        // Canonical form plus a trailing separator, so a sibling folder whose name merely starts
        // with the same text fails the startsWith test.
        String homePath = new File(HOME_PATH).getCanonicalPath() + File.separator;
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            String fileName = entry.getName();

            File newFile = new File(HOME_PATH + File.separator + fileName);
            // An entry such as ../x resolves outside the folder and aborts the whole extraction
            // with an IOException.
            if (!newFile.getCanonicalPath().startsWith(homePath)) {
                throw new IOException("Zip entry outside of " + HOME_PATH + ": " + fileName);
            }
            // Directories return before the counter below is incremented, matching
            // countRegularFiles, which also skips them.
            if (entry.isDirectory()) {
                new File(HOME_PATH + entry.getName()).mkdir();
                continue;
            }

            // With 4 regular files the shown values are 0, 25, 50 and 75 percent, because each is
            // computed before its entry is written; a regular entry reaching here guarantees
            // totalFiles is at least 1.
            int percentage = (int) (((double) numWritten++ / totalFiles) * 100);
            progress.setString("Unzipping " + name + " " + percentage + "%");

            if (entry.getName().equals(newFile.toString())) {
                writeEntry(name, zin, newFile.toString(), contentLength);
                break;
            }

            File file = newFile.getParentFile();
            if (!file.exists()) {
                // mkdirs returns false when it cannot create the folders, and checkState then
                // throws IllegalStateException.
                Preconditions.checkState(file.mkdirs(), "Cannot create file.");
            }

            writeEntry(name, zin, newFile.getAbsolutePath(), contentLength);
        }
        in.close();
        zin.close();
    }

    /**
     * Counts entries that are not directories, matching the entries unZip counts toward its
     * percentage.
     */
    private static int countRegularFiles(ZipFile zipFile) {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        int numRegularFiles = 0;

        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory()) {
                numRegularFiles++;
            }
        }
        return numRegularFiles;
    }

    /**
     * Copies the current entry until zin returns -1, which ZipInputStream does at the end of each
     * entry, not only at the end of the archive.
     */
    private void writeEntry(String name, ZipInputStream zin, String path, long contentLength) throws IOException {
        // The bar restarts for every entry while its maximum stays the whole archive's length, so
        // a single entry fills only its share.
        readBytes = 0;
        progress.setValue(0);
        try (FileOutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int len = 0;
            while ((len = zin.read(buffer)) != -1) {
                readBytes += len;
                // Set directly on the calling thread, unlike the download loops, which queue
                // updates with invokeLater.
                progress.setValue((int) readBytes);
                out.write(buffer, 0, len);
            }
        }
    }

    /**
     * Starts the client jar with the java binary under the unpacked jdk-11 folder.
     */
    private void launch(File file) throws IOException {
        String javaLoc = HOME_PATH + "jdk-11" + File.separator + "bin" + File.separator + "java.exe";
        ProcessBuilder builder = new ProcessBuilder(javaLoc, "-jar", "-Xms512M", "-Xmx1024M", file.getName());
        // The jar's own folder is the working directory, so the bare file name passed above
        // resolves there.
        builder.directory(new File(file.getParentFile().getPath()));
        builder.start();
        // The started process keeps running after the launcher exits; exit status 1 is used here
        // as well.
        System.exit(1);
    }

}
