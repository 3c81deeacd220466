/*
 * Plain data holder tying a code string to a user id and a gift id.
 */
package cn.elvetro.manga.logic;

public class GiftCode {
	public String code;
	public int userId;
	public int giftId;
}
