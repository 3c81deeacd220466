/*
 * Caches an archive's entry list in a Properties file whose path is the archive path plus ".idx".
 * addEntry serializes entries as name;size;offset records, each ending in '|'. save writes these
 * together with the archive's path, length and modification time. loadEntries reads the entries
 * back only when those three values still match the file on disk.
 */
package cn.elvetro.common.uncompress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ArchiveIndex {
	private StringBuffer data;
	
	private String archivePath;
	private String indexPath;
	private Properties props;
	private List<ArchiveFileHeader> entries;
	
	private int count = 0;
	private boolean sorted;
	
	public ArchiveIndex(String path) {
		data = new StringBuffer();
		archivePath = path;
		indexPath = toIndexPath(path);
		props = new Properties();		
	}
	
	private String toIndexPath(String filePath) {
		return filePath + ".idx";
	}
	
	/**
	 * An entry named a.jpg with size 1024 at offset 512 appends "a.jpg;1024;512|", and count
	 * supplies idxCount.
	 */
	public void addEntry(ArchiveFileHeader e) {
		data.append(e.name + ";");
		data.append(Long.toString(e.size) + ";");
		data.append(Long.toString(e.offset) + "|");
		count++;
	}
	
	public void addEntry(ArchiveFileHeader e,int idx) {
		data.append(e.name + ";");
		data.append(Long.toString(e.size) + ";");
		data.append(Long.toString(e.offset) + "|");
		count++;
	}
	
	public void setSorted(boolean sorted) {
		this.sorted = sorted;
	}

	public boolean loadProperties() {
		boolean ret = true;
		File idx = new File(indexPath);
		try {
			try (FileInputStream in = new FileInputStream(idx)) { props.load(in); }
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
	
	public boolean isSorted() {
		String prop = props.getProperty("sorted");
		// Any trimmed value other than "0" counts as sorted. The value comes only from a file read
		// by loadProperties or loadEntries.
		return prop!=null && prop.trim().compareTo("0")!=0;
	}
	
	/**
	 * I/O failures are printed and then ignored, so callers get no sign that the save failed.
	 */
	public void save() {		
		try {
			File file = new File(archivePath);
			File idx = new File(indexPath);
			props.setProperty("arcName", archivePath);			
			props.setProperty("arcSize",Long.toString(file.length()));
			props.setProperty("arcLastModify", Long.toString(file.lastModified()));
			props.setProperty("idxCount", Long.toString(this.count));
			props.setProperty("idxData", this.data.toString());
			props.setProperty("sorted", sorted?"1":"0");
			try (FileOutputStream out = new FileOutputStream(idx)) { props.store(out, "arcidx"); }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public List<ArchiveFileHeader> loadEntries() {
		// Once entries are loaded, a later call returns null instead of the list.
		if (this.entries != null) {
			return null;
		}
		File f = new File(indexPath);
		if (!f.isFile()) {
			return null;
		}
		
		try {
			try (FileInputStream in = new FileInputStream(f)) { props.load(in); }
			File file = new File(archivePath);
			// A missing arcName throws inside the try and ends in null, like any other mismatch.
			if (props.getProperty("arcName").compareTo(archivePath)!=0) {
				return null;
			}
			try {
				if (Long.parseLong(props.getProperty("arcSize"), 10) != file.length()) {
					return null;
				}
			} catch(NumberFormatException e) {
				return null;
			}
			
			try {
				if (Long.parseLong(props.getProperty("arcLastModify"), 10) != file.lastModified()) {
					return null;
				}
			}catch(NumberFormatException e) {
				return null;
			}

			// Trailing empty pieces are dropped, so "a;1;2|b;3;4|" gives two records. An empty
			// idxData gives one empty record with one field, so an index saved with no entries
			// never loads.
			String[] list = props.getProperty("idxData").split("\\|");
			this.entries = new ArrayList<ArchiveFileHeader>();
			for (int i=0;i<list.length;i++) {
				ArchiveFileHeader e = new ArchiveFileHeader();
				String[] l = list[i].split(";");
				// A name containing ';' produces more than three fields, and that rejects the
				// whole index.
				if (l.length != 3) {//name;size;offset
					this.entries = null;
					return null;
				}
				e.name = l[0];
				e.size = Integer.parseInt(l[1],10);
				e.offset = Integer.parseInt(l[2],10);
				e.index = i;
				this.entries.add(i, e);	
			}
		} catch (Exception e) {
			this.entries = null;
			return null;
		}
		return this.entries;
	}
}
