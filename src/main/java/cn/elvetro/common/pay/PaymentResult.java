package cn.elvetro.common.pay;

public class PaymentResult {
	// 1 成功, 0 失败, 3 取消, 6 点券已使用
	public int status = 0;
	public PaymentInfo info;
	public String message = "";
}
