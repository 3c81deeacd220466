/*
 * Static helpers that send text, links and images to Weibo, QQ or Qzone, WeChat, or the system
 * share chooser. Each app-specific method first checks that the target app is installed and shows
 * a toast if it is not. Otherwise it fills that SDK's request object and sends it. The Weibo and
 * QQ paths cast the context to Activity, so callers must pass an Activity there. compressBitmap
 * produces the byte arrays used as picture and thumbnail data, and getMediaStoreUri turns a file
 * path into the content URI that the system share needs. No state is kept between calls.
 */
package cn.elvetro.manga.md.image;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import cn.elvetro.manga.util.AppConfig;
import cn.elvetro.manga.util.IntentUtil;
import cn.elvetro.manga.util.PackageUtils;
import cn.elvetro.manga.util.WeChatConfig;
import cn.elvetro.wbk.ui.R;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class ShareHelper {

	/**
	 * Looks up the image row whose DATA column equals the file's absolute path and builds a
	 * content URI from its _ID. If there is no row and the file exists, it inserts a new row and
	 * returns that URI. If there is no row and no file, it returns null. The cursor is closed on
	 * every path.
	 */
	public static Uri getMediaStoreUri(Context context, File file) {
		Uri uri = null;
		String path = file.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
				new String[] { path }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			uri = Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + id);
		}
		else if (file.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, path);
			uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		if (cursor != null) {
			cursor.close();
		}

		return uri;
	}

	private static ImageObject buildImageObject(byte[] pictureData) {
		ImageObject imageObject = new ImageObject();
		imageObject.imageData = pictureData;
		return imageObject;
	}

	/**
	 * Builds one line of at most 140 characters (a few more when title and url nearly fill it)
	 * from title, content and url, cutting content
	 * first. Example: title 20 and url 30 give maxLength 88, so a 100-char content keeps 85 chars:
	 * 20 + 1 + 85 + 4 + 30 = 140.
	 */
	private static TextObject buildTextObject(String title, String content, String url) {
		TextObject textObject = new TextObject();
		int titleLength = TextUtils.isEmpty(title) ? 0 : title.length();
		int urlLength = TextUtils.isEmpty(url) ? 0 : url.length();
		int maxContentLength = 140 - 2;
		int contentLength = TextUtils.isEmpty(content) ? 0 : content.length();
		// Once title and url alone reach 140 characters, content is dropped and only the title is
		// shortened in front of the url.
		if (titleLength + urlLength >= 140) {// 忽略分享内容
			if (!TextUtils.isEmpty(content))
				textObject.text = title.substring(0, 136 - urlLength) + "... " + url;
			else
				textObject.text = url;

			return textObject;
		}
		// The floor of 3 keeps maxLength - 3 from going negative in the substring calls below,
		// even when title and url leave almost no room.
		int maxLength = Math.max(3, maxContentLength - titleLength - urlLength);
		if (titleLength > 0 && urlLength > 0) {
			textObject.text = title + (contentLength > maxLength ? "：" + content.substring(0, maxLength - 3) + "... " : ":" + content + " ") + url;
		}
		else if (titleLength > 0 && urlLength == 0) {
			textObject.text = title + (contentLength > maxLength ? "：" + content.substring(0, maxLength - 3) + "... " : ":" + content + " ");
		}
		else if (titleLength == 0 && urlLength > 0) {
			textObject.text = (contentLength > maxLength ? content.substring(0, maxLength - 3) + "... " : content + " ") + url;
		}
		else {
			textObject.text = contentLength > maxLength ? content.substring(0, maxLength - 3) + "... " : content + " ";
		}
		return textObject;
	}

	/**
	 * Returns the created API, or null when the Weibo app is missing and nothing was sent.
	 */
	public static IWeiboShareAPI shareToWeibo(Context context, String title, String content, String url, byte[] pictureData) {
		IWeiboShareAPI mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, AppConfig.getAppId());
		mWeiboShareAPI.registerApp();
		if (!mWeiboShareAPI.isWeiboAppInstalled()) {
			Toast.makeText(context, R.string.weibo_not_installed, Toast.LENGTH_LONG).show();
			mWeiboShareAPI = null;
		}
		else {

			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

			// A text part is attached only if at least one of title, content or url is non-empty,
			// and an image part only if pictureData has bytes.
			if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(content) || !TextUtils.isEmpty(url)) {
				TextObject textObject = buildTextObject(title, content, url);
				weiboMessage.textObject = textObject;
			}
			if (pictureData != null && pictureData.length > 0) {
				ImageObject imageObject = buildImageObject(pictureData);
				weiboMessage.imageObject = imageObject;
			}
			SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
			// The current time in milliseconds serves as the transaction id that identifies this
			// request.
			request.transaction = "" + System.currentTimeMillis();
			request.multiMessage = weiboMessage;
			mWeiboShareAPI.sendRequest((Activity) context, request);
		}
		return mWeiboShareAPI;
	}

	/**
	 * contentType 21 sends plain text and 22 sends the image file at the path in uri. Any other
	 * value gets neither branch, so the intent carries no type or extras.
	 */
	public static void shareToSystem(final Context context, String title, String content, String uri, int contentType) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		if (contentType == 21) {
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TITLE, title);
			intent.putExtra(Intent.EXTRA_TEXT, content);
		}
		else if (contentType == 22) {
			// The image is shared by content URI rather than by file path, and the grant lets the
			// chosen activity read it.
			Uri shareUri = getMediaStoreUri(context, new File(uri));
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, shareUri);
			intent.putExtra(Intent.EXTRA_TITLE, title);
			intent.putExtra(Intent.EXTRA_TEXT, content);
			IntentUtil.grantUriToActivities(context, intent, shareUri);
		}
		// NEW_TASK lets the chooser start even when the context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final Intent chooserIntent = Intent.createChooser(intent, context.getString(R.string.system_share_title));
		// The chooser starts only if something can handle it, and launch errors are only printed,
		// so the user gets no feedback.
		if (IntentUtil.canResolveIntent(context, chooserIntent)) {
			try {
				context.startActivity(chooserIntent);
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
	}

	public static void shareToQzone(final Context context, String title, String content, String url, String imgUrl) {
		if (!isQQInstalled(context)) {
			Toast.makeText(context, R.string.qq_not_installed, Toast.LENGTH_LONG).show();
		}
		else {
			final Bundle params = new Bundle();
			// The parameter keys and values are the Tencent SDK's own request fields.
			params.putInt("req_type", 1);
			params.putString("title", title);
			params.putString("summary", content);
			params.putString("targetUrl", url);
			params.putString("imageUrl", imgUrl);
			params.putString("appName", context.getResources().getString(R.string.app_name));
			params.putInt("cflag", 0x01);

			Tencent mTencent = Tencent.createInstance(AppConfig.getClientId(), context.getApplicationContext());
			IUiListener listener = new IUiListener() {
				public void onComplete(Object response) {
				}

				public void onError(UiError e) {
					Toast.makeText(context, e.errorMessage, Toast.LENGTH_LONG).show();
				}

				public void onCancel() {
				}
			};

			mTencent.shareToQQ((Activity) context, params, listener);
		}
	}

	/**
	 * 分享到QQ
	 * 
	 * @param contentType 1是图文，5是图片
	 */
	public static void shareToQQByType(final Context context, String title, String content, String url, String imgUrl, int contentType) {
		if (!isQQInstalled(context)) {
			Toast.makeText(context, R.string.qq_not_installed, Toast.LENGTH_LONG).show();
		}
		else {
			final Bundle params = new Bundle();
			params.putString("appName", context.getResources().getString(R.string.app_name));

			// Type 1 sends title, summary, target URL and image URL. Type 5 sends only a local
			// image path. Any other type sends just the app name.
			if (contentType == 1) {
				params.putInt("req_type", 1);
				params.putString("title", title);
				params.putString("summary", content);
				params.putString("targetUrl", url);
				params.putString("imageUrl", imgUrl);
			}
			else if (contentType == 5) {
				params.putInt("req_type", 5);
				params.putString("imageLocalUrl", imgUrl);
			}

			Tencent mTencent = Tencent.createInstance(AppConfig.getClientId(), context.getApplicationContext());
			IUiListener listener = new IUiListener() {
				public void onComplete(Object response) {
				}

				public void onError(UiError e) {
					// Unlike the Qzone path, the error toast here also shows the error code.
					Toast.makeText(context, e.errorCode + "," + e.errorMessage, Toast.LENGTH_LONG).show();
				}

				public void onCancel() {
				}
			};

			mTencent.shareToQQ((Activity) context, params, listener);
		}
	}

	public static void shareToWeixin(Context context, String title, String content, String url, String uri, String videoUrl, byte[] pictureData, byte[] thumbData, int contentType,
			boolean toTimeline) {
		final IWXAPI weixinApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), WeChatConfig.getAppId(), false);
		weixinApi.registerApp(WeChatConfig.getAppId());
		if (!weixinApi.isWXAppInstalled()) {
			Toast.makeText(context, R.string.weixin_not_installed, Toast.LENGTH_LONG).show();
		}
		else {
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = "" + System.currentTimeMillis();
			int wxSdkVersion = weixinApi.getWXAppSupportAPI();
			// Sharing to the timeline needs a WeChat SDK level of at least 0x21020001; below that
			// the method returns without sending. Chat sessions have no such check.
			if (wxSdkVersion < 0x21020001 && toTimeline) {
				Toast.makeText(context, R.string.weixin_limit_above_4_2, Toast.LENGTH_LONG).show();
				return;
			}
			else {
				req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			}
			// 11 is text, 12 an image, 13 a video link and 14 a webpage. Any other value leaves
			// req.message null, and the check at the end then sends nothing.
			if (contentType == 11) {
				WXTextObject textObj = new WXTextObject();
				textObj.text = content;
				WXMediaMessage mediaMessage = new WXMediaMessage();
				mediaMessage.mediaObject = textObj;
				mediaMessage.description = content;
				req.message = mediaMessage;
			}
			else if (contentType == 12) {
				File file = new File(uri);
				// The file at uri is only checked for existence; the image bytes come from
				// pictureData. A missing file leaves the message null, so nothing is sent.
				if (file.exists()) {
					WXImageObject imgObj = new WXImageObject(pictureData);
					imgObj.imageData = pictureData;

					WXMediaMessage mediaMessage = new WXMediaMessage();
					mediaMessage.mediaObject = imgObj;
					mediaMessage.thumbData = thumbData;
					req.message = mediaMessage;
				}
				else {
					Toast.makeText(context, R.string.picture_for_share_not_exists, Toast.LENGTH_LONG).show();
				}
			}
			else if (contentType == 13) {
				WXVideoObject videoObject = new WXVideoObject();
				videoObject.videoUrl = videoUrl;

				WXMediaMessage msg = new WXMediaMessage(videoObject);
				msg.title = title;
				msg.description = content;
				msg.thumbData = thumbData;
				req.message = msg;
			}
			else if (contentType == 14) {
				WXWebpageObject webpageObject = new WXWebpageObject();
				webpageObject.webpageUrl = url;

				WXMediaMessage msg = new WXMediaMessage(webpageObject);
				msg.title = title;
				msg.description = content;
				msg.thumbData = thumbData;
				req.message = msg;
			}
			if (req.message != null) {
				weixinApi.sendReq(req);
			}
		}
	}

	private static boolean isQQInstalled(Context context) {
		// QQ counts as installed if either of the two packages has a launch intent.
		if (PackageUtils.hasLaunchIntent(context, "com.tencent.mobileqq") || PackageUtils.hasLaunchIntent(context, "com.tencent.tim")) {
			return true;
		}
		return false;
	}

	/**
	 * Encodes the bitmap as PNG, then shrinks it until it fits a byte limit. Thumbnails are
	 * limited to 32 * 1024 = 32768 bytes and other images to 512000. Weibo images stay PNG and are
	 * shrunk in size. Other images and thumbnails are re-encoded as JPEG at falling quality. The
	 * bitmap is recycled only after every compress call, so pass isRecycled only if the caller no
	 * longer needs it.
	 */
	public static byte[] compressBitmap(Bitmap bitmap, boolean isWeiBo, boolean isWeixinThumb, boolean isRecycled) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

		if (!isWeixinThumb) {
			int fileSize = isWeiBo ? 512 * 1000 : 512 * 1000;
			if (outputStream.toByteArray().length > fileSize) {
				// 对应新浪来说，就不要质量变得太差了
				if (!isWeiBo) {
					int quality = 100;
					// Each pass re-encodes from the original bitmap, 10 quality points lower. For
					// example, a 700000-byte PNG is tried as JPEG at quality 100, then 90, and so
					// on, until the output is at most 512000 bytes.
					while (outputStream.toByteArray().length > fileSize) {
						outputStream.reset(); // 重置ByteArrayOutputStream
						bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
						quality -= 10;
					}
				}
				else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					options.inSampleSize = 2;

					options.inJustDecodeBounds = false;

					// Each pass decodes the current bytes with inSampleSize 2, which halves width
					// and height, and re-encodes them as PNG. Sizes keep shrinking from the last
					// result rather than from the original bitmap.
					while (outputStream.toByteArray().length > fileSize) {
						Bitmap tempBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(outputStream.toByteArray()), null, options);

						outputStream.reset(); // 重置ByteArrayOutputStream
						tempBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					}
				}
			}
		}
		else { // 当分享到微信时，缩略图需要有限制最大为32K

			int fileSize = 32 * 1024;
			if (outputStream.toByteArray().length > fileSize) {
				int quality = 100;
				while (outputStream.toByteArray().length > fileSize) {
					outputStream.reset(); // 重置ByteArrayOutputStream
					bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
					quality -= 10;
				}
			}
		}
		if (isRecycled) {
			bitmap.recycle();
		}

		// The array is taken before closing the stream. Closing a ByteArrayOutputStream has no
		// effect, so any exception is ignored.
		byte[] compressData = outputStream.toByteArray();

		try {
			outputStream.close();
		} catch (Exception e) {
		}
		return compressData;
	}
}
