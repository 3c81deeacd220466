/*
 * Serializable pair of public key and value strings with no behavior.
 */
package cn.elvetro.manga.logic;

import java.io.Serializable;

public class KeyValue implements Serializable {
	public String key;
	public String value;
}
