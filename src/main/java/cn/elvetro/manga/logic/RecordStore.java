/*
 * Reads and writes reading-progress files with one record per line, formatted as
 * id,chapter,page,name,extra, and keeps dated backups of them. Writers replace ASCII commas in
 * names with full-width ones so a line splits into at most five fields, and parseRecord turns them
 * back. backupTodayRecords copies the current record file once per calendar day after
 * trimOldRecords prunes older backups.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.text.TextUtils;

import cn.elvetro.manga.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class RecordStore {
    // 读取阅读进度的数据文件
    public static ArrayList<RecordEntry> readRecords(String path) {
        ArrayList<RecordEntry> records = new ArrayList<RecordEntry>();
        // Returns null, not an empty list, whenever nothing is read: for an empty path, a missing
        // or unreadable file, or a file with no valid lines.
        if (path.equals("")) return records.size() < 1 ? null : records;

        BufferedReader input = null;
        try {
            input = new BufferedReader(new FileReader(path));
            for (String line = input.readLine(); line != null; line = input.readLine()) {
                // Lines holding just "0" and blank lines are skipped.
                if (line.equals("0") || line.equals("")) continue; // 校验内容

                RecordEntry record = parseRecord(new String(line.getBytes()));
                // Lines parseRecord rejects are dropped; the rest of the file is still read.
                if (record != null){
                    records.add(record);
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return records.size() < 1 ? null : records;
    }

    // 阅读进度文件按日期添加，只保留最近的 5 个
    public static void trimOldRecords() {
        File dir = new File(AppPaths.getBackupDir());
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length != 0) {
                // Only files ending in .rec count; the first five in FileDateComparator order are
                // kept and the rest deleted, starting from the end.
                Arrays.sort(files, new FileDateComparator());
                ArrayList<File> bakFiles = new ArrayList<File>();

                for (int i = 0; i < files.length; i++)
                    if (files[i].getName().endsWith(".rec"))
                        bakFiles.add(files[i]);

                int remainCount;

                if (bakFiles != null && bakFiles.size() > (remainCount = 5)) {
                    // e.g. with seven backups i runs 7 then 6, deleting the entries at indexes 6
                    // and 5.
                    for (int i = bakFiles.size(); i > remainCount; --i) {
                        final String deletePath = bakFiles.get(i - 1).getPath();
                        FileUtils.deletePath(deletePath);
                    }
                }
            }
        }
    }

    // 备份阅读历史每天只做一次。
    public static void backupTodayRecords(Context ctx) {
        SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
        String lastBackupDate = SettingsPrefs.getInstance().getLastAutoBackup(ctx);
        String todayDate = dateFormater.format(new Date()).toString();
        // Today's date string is compared with the one stored after the last successful backup, so
        // a failed or empty backup is tried again on the next call the same day.
        if (!todayDate.equals(lastBackupDate)) {
            trimOldRecords();

            String recordPath = AppPaths.getReadingRecPath();
            // The backup file is named after today's date with a .rec suffix, joined directly onto
            // the backup directory path.
            String backupPath = AppPaths.getBackupDir() + todayDate + ".rec";
            ArrayList<RecordEntry> records = readRecords(recordPath);

            if (records != null && records.size() != 0) {
                boolean result = RecordStore.writeRecords(backupPath, records);
                if (result) {
                    // Stored only when the write succeeds.
                    SettingsPrefs.getInstance().setLastAutoBackup(ctx, todayDate);
                }
            }
        }
    }

    // 将 record 记录写入阅读进度数据文件 file 中
    public static boolean appendRecord(String recordPath, RecordEntry recordEntry, int minWrite) {
        String str;
        boolean result;

        if (recordEntry == null) return false;

        // The comic id, as text, is passed to insertLineInFile together with the formatted line
        // and minWrite.
        str = String.format("%d,%d,%d,%s,%d\n",
                recordEntry.id, recordEntry.chapter, recordEntry.page, recordEntry.name.replace(",", "，"), recordEntry.extra);
        result = FileUtils.insertLineInFile(recordPath, str, String.format("%d", recordEntry.id), minWrite);
        return result;
    }

    // 保存 records 到 file
    public static boolean writeRecords(String path, ArrayList<RecordEntry> records) {
        // A null list returns false; an empty list writes an empty file.
        String entrys = "";
        String str;

        if (records == null) return false;

        for (RecordEntry entry : records) {
            str = String.format("%d,%d,%d,%s,%d\n", entry.id, entry.chapter, entry.page, entry.name.replace(",", "，"), entry.extra);
            entrys += str;
        }
        boolean result = FileUtils.writeTextFile(path, entrys);
        return result;
    }

    // 解析阅读进度数据文件中的记录
    private static RecordEntry parseRecord(String line) {
        if (line.equals("")) return null;
        String[] strs = line.split(",");
        // Needs 3 to 5 fields, name and extra being optional; e.g. "12,3,45" gives id 12, chapter
        // 3, page 45, name "" and extra 0.
        if (strs == null || (strs.length < 3 || strs.length > 5)) return null;
        RecordEntry entry = null;
        try {
            int id = Integer.valueOf(strs[0]);
            int chapter = Integer.valueOf(strs[1]);
            int page = Integer.valueOf(strs[2]);
            // Full-width commas become ASCII commas again, reversing the writers' substitution.
            String name = strs.length < 4 || TextUtils.isEmpty(strs[3]) ? "" : strs[3].replace("，", ",");
            int extra = strs.length < 5 || TextUtils.isEmpty(strs[4]) ? 0 : Integer.valueOf(strs[4]);
            entry = new RecordEntry(id, name, chapter, page, extra);
        } catch (java.lang.NumberFormatException e) {
            entry = null;
        }
        return entry;
    }

    // 追加多个
    public static boolean appendRecords(String path, ArrayList<RecordEntry> records) {
        // Same line format as writeRecords, but appended through FileUtils.appendTextFile.
        String entrys = "";
        String str;

        if (records == null) return false;

        for (RecordEntry entry : records) {
            str = String.format("%d,%d,%d,%s,%d\n", entry.id, entry.chapter, entry.page, entry.name.replace(",", "，"), entry.extra);
            entrys += str;
        }
        boolean result = FileUtils.appendTextFile(path, entrys);
        return result;
    }
}
