/*
 * Reports failed downloads to StatReporter as "reserror" events while a network is available; the
 * start and progress callbacks do nothing but return true.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.md.model.json.KeyValue;
import cn.elvetro.manga.md.model.json.KeyValuePair;
import cn.elvetro.manga.util.HttpDownloader;

import java.util.ArrayList;
import java.util.List;

public class ReportErrorListener implements HttpDownloader.ProgressListener {
  @Override
  public void onFinished(long taskId, int errCode, String errMsg, String url) {
    // errCode 0 sends no report.
    if (errCode != 0) {
      if (NetworkState.getInstance().getNetworkType() > NetworkState.NETWORK_NONE) {
        // 只有有网络时才报告错误
        List<KeyValue> params = new ArrayList();
        // The parameters url, errcode, errmsg and a fixed type of "1" are recorded with level 0.
        params.add(new KeyValuePair("url", url));
        params.add(new KeyValuePair("errcode", Integer.toString(errCode)));
        params.add(new KeyValuePair("errmsg", errMsg));
        params.add(new KeyValuePair("type", "1"));
        StatReporter.getInstance().recordLegacy("reserror", params,0);
      }
    }
  }

  @Override
  public boolean onStart(int taskId, int contentLength, String url) {
    return true;
  }

  @Override
  public boolean onProgress(int downloadedSize, String url) {
    return true;
  }
}
