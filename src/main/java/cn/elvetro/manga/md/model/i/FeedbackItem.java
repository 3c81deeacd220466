/*
 * Maps one feedback message JSON object onto public fields, and turns a numeric feedback category
 * into a localized tip string.
 */
package cn.elvetro.manga.md.model.i;

import android.content.Context;

import cn.elvetro.manga.util.JsonUtil;
import cn.elvetro.wbk.ui.R;

import org.json.JSONObject;

public class FeedbackItem {
	
	public int id;
	public String msg;
	public int msgType;
	/**
	 * 反馈的具体类型
	 */
	public int feedbackType;
	public String time;

	/**
	 * Each field is read through JsonUtil with a fallback of 0 or an empty string. The keys use
	 * underscores, so "msg_type" fills msgType and "feedback_type" fills feedbackType.
	 */
	public static FeedbackItem parse(JSONObject obj){
        FeedbackItem item = new FeedbackItem();
        item.id = JsonUtil.optInt(obj, "id",0);
        item.msg = JsonUtil.optString(obj, "msg","");
        item.msgType = JsonUtil.optInt(obj, "msg_type", 0);
        item.feedbackType = JsonUtil.optInt(obj, "feedback_type",0);
        item.time = JsonUtil.optString(obj, "time","");
		return item;
	}
	
	/**
	 * Codes 1 to 5 each pick their own string resource. Any other value, including 0 or a negative
	 * number, gives the generic other-problem tip, so a new category needs its own case here.
	 */
	public static String getTipText(Context context,int errorType){
		String msg;
		switch (errorType) {
		case 1:
			msg = context.getString(R.string.app_error_tip);
			break;
		case 2:
			msg = context.getString(R.string.mangaErrorTip);
			break;
		case 3:
			msg =  context.getString(R.string.addMangaTip);
			break;
		case 4:
			msg =  context.getString(R.string.functionTip);
			break;
        case 5:
            msg = context.getString(R.string.pay_order_tip);
            break;
		default:
			msg = context.getString(R.string.otherProblemTip);
			break;
		}
		return msg;
	}
	
}
