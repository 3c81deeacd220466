/*
 * Outcome reported by a payment channel; ChapterPayment maps its status to callbacks, and message
 * defaults to empty.
 */
package cn.elvetro.common.pay;

public class PayEvent {
	public int status = 0;
	public String message="";
	public PayRequest request;
}
