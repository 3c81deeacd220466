/*
 * Base class for native archive readers that list entries and stream one entry out through Java
 * callbacks. The constructor tries to load the .idx cache through ArchiveIndex. open passes
 * hasCache to the native side and writes a new index when no cache was loaded. Native code reports
 * entries through feedFileHeader and extracted bytes through feedDataCallBack, which writes to the
 * stream set by extractFile. Calls go in the order open, getFileHeaders, extractFile, close.
 */
package cn.elvetro.common.uncompress;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 *	使用语法
 *	1、Archive rarArchive = Archive.getArchive("abc.rar")
 *	得到类实例
 *
 *	2、rarArchive.open()
 *	打开压缩包
 *
 *	3、List<ArchiveFileHeader> files = rarArchive.getFileHeaders()
 *	预先获得所有文件信息
 *
 *	4、rarArchive.extractFile(files.get(i),outputStream)
 *	解压文件
 *
 *	5、rarArchive.close()
 *	关闭压缩包
 */


public abstract class Archive {

	static final private int PRE_ALLOC_HEADERS = 256;
	static final private int MAX_ALLOC_HEADERS = 8192;
	
    public int archiveHandleNDK;

    private OutputStream os;
    private IOException writeError;
 
    private File file;
    private List<ArchiveFileHeader> fileHeaders;
    private boolean isEncrypted = false;
    private String password;
    private ArchiveIndex idxLocal;
    private int hasCache;

    public static Archive getArchive(String archivePath) {
    	// Null or empty paths, and extensions other than .rar or .zip (compared
    	// case-insensitively), return null.
    	if (TextUtils.isEmpty(archivePath)) {
    		return null;
    	}
    	if (archivePath.toLowerCase().endsWith(".rar")) {
    		return new ArchiveRar(new File(archivePath));
    	} else if (archivePath.toLowerCase().endsWith(".zip")) {
    		return new ArchiveZip(new File(archivePath));
    	}
    	
    	return null;
    }
    
    public Archive(File file) {
    	this(file,null);
    }
    
    public Archive(File file, String password) {
    	fileHeaders = new ArrayList<ArchiveFileHeader>(PRE_ALLOC_HEADERS);
        this.file = file;
        this.password = password;
        
        idxLocal = new ArchiveIndex(this.file.getAbsolutePath());
        // A loaded cache fills fileHeaders up front and sets hasCache to 1; a missing or
        // mismatched index gives 0.
        List<ArchiveFileHeader> h = idxLocal.loadEntries();//里面会验证.idx是否匹配当前压缩包
        this.hasCache = h==null?0:1;
        if (hasCache == 1) {
        	fileHeaders.addAll(h);
        }
    }
    
    public void close(){
        this.closeArchieve();
    }
    
    /*
     * Open archive and return the native result code; 3 means the archive is encrypted.
     */
    public int open() {
        int ret = this.openArchieve(file.getAbsolutePath(),hasCache,password);
		// Saving after openArchieve puts into the index the entries fed through feedFileHeader by
		// then. When a cache was loaded, the existing index file is left alone.
		if(this.hasCache == 0) {
			idxLocal.save();
		}
		
		if (ret == 3) {
			isEncrypted = true;
		}
        log("open : " + ret);
        return ret;
    }
    
    public int extractFile(ArchiveFileHeader fileHeader,OutputStream os) {
        // os and writeError are set before the native call because feedDataCallBack uses them
        // during extraction.
        this.os = os;
        this.writeError = null;
        int ret = this.extractFile(fileHeader.offset,0x40000,password);
        // A failed stream write turns a native result of 0 into 1, so callers see the failure; any
        // other native result passes through unchanged.
        if (writeError != null && ret == 0) {
        	ret = 1;
        }
        return ret;
    }

    public void log(String log) {
        Log.d("buka archive", log);
    }
    
    //------- JNI Functions ---------------
    protected abstract int openArchieve(String path,int hasCache,String password);

    protected abstract int closeArchieve();
    protected abstract int extractFile(int offset,int inLimit,String password);

    //------- CallBack Functions for JNI ----------
    
    public void feedDataCallBack(byte[] data,int size) {
        try {
        	// After the first IOException, further data is dropped and that exception is kept for
        	// extractFile.
        	if (os != null && writeError == null)
        		os.write(data, 0, size);
		} catch (IOException e) {		
			writeError = e;
		}
    }
    
    public void feedFileHeader(ArchiveElement element,int count) {
    	// Entries whose count is 8192 or above are neither listed nor indexed. Below that, each
    	// entry is stored with count as its index.
    	if(count < MAX_ALLOC_HEADERS) {
	    	ArchiveFileHeader fileHeader = new ArchiveFileHeader();
	    	fileHeader.name = element.elementName;
	    	fileHeader.offset = element.archiveOffset;
	    	fileHeader.size = element.size;
	    	fileHeader.index = count;
	    	
	        fileHeaders.add(fileHeader);
	        idxLocal.addEntry(fileHeader);
    	}
    }
    
    //--------- getter and setter ----------------
    
    public List<ArchiveFileHeader> getFileHeaders() {
        return fileHeaders;
    }
    
    public String getPassword() {
        return this.password;
    }
    public void setPassword(String password){
    	this.password = password;
    }
    
    public boolean isEncrypted() {
        return this.isEncrypted;
    }

    
}
