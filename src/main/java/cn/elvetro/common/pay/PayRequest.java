package cn.elvetro.common.pay;

/**
 * One payment as the pay screen hands it to PayController: the pay way (channel), the amount, and
 * the order's act, args and description that func_pay_recharge takes.
 */
public class PayRequest {
	public int userId;
	public String productId = "";
	public String productName = "";
	public String productDesc = "";
	public int channel;
	public int price;
	public String extra = "";
	public String extraInfo = "";
}
