/*
 * Keeps purchase records, one per manga and chapter pair with a timestamp, in a set mirrored to a
 * text file in the cache directory. init sets the file and loads it, put updates or adds a record
 * and rewrites the whole file, and find returns a new object built from a stored match. init must
 * run before put or deleteFile, since both use the file it sets.
 */
package cn.elvetro.manga.md.store;

import android.content.Context;

import cn.elvetro.manga.md.d.CacheFiles;
import cn.elvetro.manga.md.model.ReadPosition;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class PurchaseRecordStore {
    private static PurchaseRecordStore instance = new PurchaseRecordStore();

    private File file;

    /**
     * Also serves as the lock for find and put; load runs without it.
     */
    private final Set<ReadPosition> records = new HashSet<>();

    private PurchaseRecordStore() {

    }

    public static PurchaseRecordStore getInstance() {
        return instance;
    }

    /**
     * The line format is mangaId,chapterId,timestamp, so manga 12, chapter 340 and timestamp 1000
     * give 12,340,1000.
     */
    private String toLine(ReadPosition rp) {
        return rp.mangaId + "," + rp.chapterId + "," + rp.timestamp;
    }

    private void load() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] ss = line.split(",");
                // Lines without exactly three comma-separated fields are skipped; an IOException,
                // such as a missing file on first run, leaves the set as it is.
                if (ss.length == 3) {
                    int mangaId = Integer.valueOf(ss[0]);
                    int chapterId = Integer.valueOf(ss[1]);
                    long timestamp = Long.valueOf(ss[2]);
                    ReadPosition record = new ReadPosition(mangaId, chapterId, timestamp);
                    records.add(record);
                }
            }
        } catch (IOException e) {
            // ignored
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    private void save() {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            int count = 0;
            for (ReadPosition rp : records) {
                // The newline goes only between lines, so the file has no trailing line break.
                if (count != 0) {
                    writer.newLine();
                }
                writer.write(toLine(rp));
                count ++;
            }
            writer.flush();
        } catch (IOException e) {
            // ignored
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    public ReadPosition find(int mangaId, int chapterId) {
        ReadPosition record = null;
        synchronized (records) {
            for (ReadPosition rp : records) {
                if (rp.mangaId == mangaId && rp.chapterId == chapterId) {
                    // Returns a new object built from the match rather than the stored entry.
                    record = new ReadPosition(rp);
                    break;
                }
            }
        }
        return record;
    }

    public void init(Context context) {
        context = context.getApplicationContext();
        this.file = CacheFiles.getCacheFile(context, "manga_purchase_records.txt");
        // Adds to the current set without clearing it, so a second init merges the records of both
        // files.
        load();
    }

    public boolean put(ReadPosition record) {
        if (record == null) {
            return false;
        }

        synchronized (records) {
            // the stored entry itself, not a copy, so the update is kept
            ReadPosition existing = null;
            for (ReadPosition rp : records) {
                if (rp.mangaId == record.mangaId && rp.chapterId == record.chapterId) {
                    existing = rp;
                    break;
                }
            }
            if (existing != null) {
                // The matching entry keeps its place in the set; only its timestamp changes.
                existing.timestamp = record.timestamp;
            } else {
                records.add(record);
            }
            save();
        }
        return true;
    }

    public boolean deleteFile() {
        // Only the file is removed; the in-memory records stay, and the next put writes them all
        // back.
        return file.delete();
    }
}
