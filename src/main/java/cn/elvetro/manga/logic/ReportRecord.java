/*
 * A report entry with an action, a parameter string, a level and a timestamp. The list constructor
 * encodes parameters into key=value pairs joined by & and stamps the current time; the other
 * constructor keeps stored values as given. decodeParams splits the string back into pairs.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import cn.elvetro.manga.md.model.json.KeyValue;
import cn.elvetro.manga.md.model.json.KeyValuePair;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// 上报记录
public class ReportRecord {
  private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  // 记录id，新建时为 -1
  public int logId;

  // 请求的Action
  public String action;

  // 参数
  public String params;

  // 级别
  public int level;

  // 发生的日期
  public String timestamp;

  public ReportRecord(int logId, String action, String params, int level, String timestamp) {
      this.logId = logId;
      this.action = action;
      this.params = params;
      this.level = level;
      this.timestamp = timestamp;
  }

  public ReportRecord(String action, List<KeyValue> params, int level) {
    this.action = action;
    this.params = encodeParams(params);
    this.level = level;
    this.timestamp = dateFormat.format(new Date());
    this.logId = -1;
  }

  /**
   * Only values are URL-encoded and a null value becomes empty; e.g. url="a b" and type="1" give
   * "url=a+b&type=1".
   */
  private String encodeParams(List<KeyValue> params) {
    String result = "";
    if (params != null && !params.isEmpty()) {
      for (KeyValue kv : params) {
        if (!result.equals("")) {
          result += "&";
        }
        String value = kv.getValue();
        if (value == null) {
          value = "";
        } else {
          value = URLEncoder.encode(value);
        }
        result += String.format("%s=%s", kv.getKey(), value);
      }
    }
    return result;
  }

  public List<KeyValue> decodeParams() {
    List<KeyValue> result = new ArrayList<KeyValue>();
    if (!TextUtils.isEmpty(params)) {
      // 尝试从字段中解析
      String[] parts = params.split("&");
      for (String param : parts) {
        // Values come back still URL-encoded, e.g. "a+b"; a part without "=" or with an empty
        // value yields fewer than two items and is dropped.
        String[] items = param.split("=");
        if (items.length >= 2) {
          KeyValue kv = new KeyValuePair(items[0], items[1]);
          result.add(kv);  
        }
      }
    }
    return result;
  }
}
