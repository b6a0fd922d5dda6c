/*
 * Extracts every entry of the zip archive named by fileName plus ".zip" inside the from folder
 * into the to folder, creating folders as needed. When every entry has been written it marks the
 * change and notifies registered observers once. If opening, reading or writing throws an
 * IOException, the exception propagates and no observer is notified.
 */
package dorsalix.xbmcreplace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unzips <from>/<fileName>.zip into <to>. **/
public class UnZipper extends Observable {
    private final String fileName;
    private final String from;
    private final String to;

    public UnZipper(String fileName, String from, String to) {
        this.fileName = fileName;
        this.from = from;
        this.to = to;
    }

    public void unzip() throws IOException {
        // A missing archive throws here, before the try, so there is nothing to close yet.
        ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(from, fileName + ".zip")));
        try {
            // One 8 KiB buffer is reused for every entry.
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(to, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created because an archive may hold a file entry without a
                // separate entry for its folder.
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    // Each read returns only bytes of the current entry and -1 at its end, so this
                    // loop copies exactly one entry; for example, the 22-byte entry
                    // "XBMC/addons/readme.txt" gives a 22-byte file.
                    while ((n = zip.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            zip.close();
        }
        myResources.isComplete = true;
        // Observable only notifies after setChanged, so leaving this out would silence the
        // notification.
        setChanged();
        notifyObservers();
    }
}
