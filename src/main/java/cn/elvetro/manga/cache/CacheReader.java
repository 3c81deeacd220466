/*
 * Decodes a cached chapter index file into a ChapterIndex. readStream compares the first four
 * bytes with magic. On a match it reads an eight-character hex header length, decodes that many
 * header bytes with a ZipDataLoader keyed by comic and chapter id, and gunzips the rest as the
 * body (encoding 1). Otherwise it decodes the remaining stream as one block (encoding 0). loadFile
 * parses encoding 0 directly and merges header and body JSON for encoding 1, and load narrows the
 * result to a ChapterPages. Read, decode and parse failures end in null rather than an exception.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.util.ZipDataLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheReader
{
	public static String magic = "";
	public static int cacheVersion = 0x0c;
	
	/**
	 * Returns null for an unreadable file, failed decoding, an unknown encoding or JSON that
	 * ChapterIndex rejects; try-with-resources closes the stream on every path.
	 */
	public static ChapterIndex loadFile(int comicId, int chapterId, String path){		
		try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
			CacheContent content = readStream(comicId, chapterId, in);
			if (content == null) return null;
			
			if (content.encoding == 0){
				ChapterIndex index = new ChapterIndex();
				return index.parseJsonText(comicId, chapterId, content.header) ? index : null;
			} else if (content.encoding == 1){
				return mergeJson(comicId, chapterId, content.header, content.body);		
			}
			return null;
		} catch (IOException e) {
			return null;
		}	
	}
	
	/**
	 * Header keys form the base and body keys overwrite any of the same name, so body values win.
	 * A body that does not parse is skipped and the header alone is used; a JSONException
	 * mid-merge keeps whatever keys were copied so far.
	 */
	private static ChapterIndex mergeJson(int comicId, int chapterId, String header, String body){
		JSONObject json = parseJson(header);
		if (json == null) return null;
		
		try
		{
			JSONObject contentJson = parseJson(body);
			if (contentJson != null){
				for(Iterator<String> i = contentJson.keys(); i.hasNext(); ){
					String key = i.next();
					json.put(key, contentJson.get(key));
				}
			}
		}
		catch (JSONException e) {
		}
		
		ChapterIndex index = new ChapterIndex();
		return index.parseJson(comicId, chapterId, json) ? index : null;
	}
	
	/**
	 * Keeps only the backup hosts and page sources of the parsed index, and returns null when
	 * loadFile fails.
	 */
	public static ChapterPages load(int comicId, int chapterId, String path)	{
		ChapterIndex index = loadFile(comicId, chapterId, path);
		if (index == null) return null;
		
		return new ChapterPages(index.resourceBackups, index.pages);
	}
	
	private static JSONObject parseJson(String text){
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
		}
		return null;
	}
	
	/**
	 * Null or non-hex text gives 0, which readStream treats as a bad length; for example
	 * "0000001A" gives 26.
	 */
	private static int parseHex(String text){
		try {
			 return (text == null) ? 0 : Integer.parseInt(text, 16);
		} catch (NumberFormatException e) {
		}
		return 0;
	}
	
	/**
	 * Returns null for a non-positive length. Lengths under 1024 fill an array of exactly that
	 * size. Larger ones are gathered in 1024-byte chunks until the length is met or the stream
	 * ends, so passing Integer.MAX_VALUE reads everything left.
	 */
	private static byte[] readBytes(InputStream in, int length) throws IOException{
		if (length <= 0) return null;
		
		if (length < 1024){
			byte[] bytes = new byte[length];
			int bytesRead = 0;
			while(bytesRead < bytes.length){
				int readed = in.read(bytes, bytesRead, bytes.length - bytesRead);
				if (readed == -1) break;
				
				bytesRead += readed;
			}
			return bytes;
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int bytesRead = 0;
		while(bytesRead < length){
			int needSize = Math.min(buffer.length, length - bytesRead);
			int bytes = in.read(buffer, 0, needSize);
			if (bytes == -1) break;
			
			out.write(buffer, 0, bytes);
			bytesRead += bytes;
		}
		
		out.flush();
		byte[] bytes = out.toByteArray();
		out.close();
		return bytes;
	}
	
	public static CacheContent readStream(int comicId, int chapterId, InputStream in){
		try{
			ZipDataLoader loader = new ZipDataLoader();
			// The key is set before any loadFromBytes call, since decoding depends on the comic
			// and chapter ids.
			loader.setKey(comicId, chapterId);			
			
			byte[] magicBytes = readBytes(in, 4);
			if (magicBytes == null || magicBytes.length < 4) return null;
				
			if(new String(magicBytes).equals(magic)){
				byte[] temp = readBytes(in, 8);
	            if (temp == null || temp.length < 8) return null;
	            
	            // The eight bytes are read as hex text, and a zero or unparsable length aborts.
	            int headerLen = parseHex(new String(temp));
	            if (headerLen == 0) return null;
	            
	            byte[] headerBytes = readBytes(in, headerLen);
	            if (headerBytes == null || headerBytes.length < headerLen) return null;
            
	            if(!loader.loadFromBytes(headerBytes)) return null;
	            
	            String headerText = loader.toString();
	            if (headerText == null || headerText.length() < 1) return null;
	            
	            // Everything after the header is one gzip stream, read to its end in 128 KiB
	            // steps.
	            GZIPInputStream gzipIn = new GZIPInputStream(in);
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[128 * 1024];
				int bytes = 0;
				while((bytes = gzipIn.read(buffer)) > 0){
					out.write(buffer, 0, bytes);
				}
				
				out.flush();
				// Bytes become text with the platform default charset.
				String text = out.toString();
				out.close();
				
				CacheContent content = new CacheContent();
				content.encoding = 1;
				content.header = headerText;
				content.body = text;
				return content;
			}else{
				// Without a match, the rest of the stream is one encoded block with no separate
				// body.
				byte[] dataBytes = readBytes(in, Integer.MAX_VALUE);
				if (!loader.loadFromBytes(dataBytes)) return null;
				
				String dataText = loader.toString();
				if (dataText == null || dataText.length() < 1) return null;
				
				CacheContent content = new CacheContent();
				content.encoding = 0;
				content.header = dataText;
				return content;
			}			
		}catch(IOException e){
		}
		
		return null;
	}
	
	/**
	 * Encoding 0 carries only header text; encoding 1 also carries the gunzipped body, which
	 * mergeJson layers over the header.
	 */
	public static class CacheContent{
		public int encoding;
		public String header;
		public String body;
	}
}
