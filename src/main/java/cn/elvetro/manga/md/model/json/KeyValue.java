/*
 * Read-only access to a string key and its string value.
 */
package cn.elvetro.manga.md.model.json;

public interface KeyValue {
	String getKey();
	String getValue();
}
