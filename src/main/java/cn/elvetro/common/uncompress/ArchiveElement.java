package cn.elvetro.common.uncompress;

/**
 * One entry of an archive as the native reader hands it to Archive.feedFileHeader: its name, the
 * position the reader finds it by again, and its unpacked size.
 */
public class ArchiveElement {
	public String elementName;
	public int archiveOffset;
	public long size;
}
