/*
 * Plain record of one archive entry's name, size, offset and position. isDirectory always reports
 * false.
 */
package cn.elvetro.common.uncompress;

public class ArchiveFileHeader {
	public String name;
    public long size;
    public int offset;
    public int index;

    
    public String getName() {
        return name;
    }
    
    public boolean isDirectory() {
    	return false;
    }
    
    public long getSize() {
        return size;
    }
}
