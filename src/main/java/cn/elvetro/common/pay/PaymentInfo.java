/*
 * Describes one payment request; channel picks the handler in PaymentDispatcher, and the string
 * fields start empty rather than null.
 */
package cn.elvetro.common.pay;

public class PaymentInfo {
	public int userId;
	public int channel;
	public int price;
	public String productName="";
	public String productDesc="";
	public String productId="";
	public String extra="";
	public String extraInfo="";
}
