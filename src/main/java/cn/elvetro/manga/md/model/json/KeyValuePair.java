/*
 * Immutable KeyValue holding one string pair; the constructor sets both final fields without
 * checks, so either may be null.
 */
package cn.elvetro.manga.md.model.json;

import java.io.Serializable;

/**
 * 表示一对kv字符串，类似于map.entry
 */
public class KeyValuePair implements KeyValue, Serializable, Cloneable {
	private final String key;
	private final String value;

	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String getKey() {
		return key;
	}
	@Override
	public String getValue() {
		return value;
	}
}
