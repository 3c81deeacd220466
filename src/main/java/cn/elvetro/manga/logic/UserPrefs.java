/*
 * Keeps the signed-in user's profile, notification counters, delivery details and login keys in
 * the private preferences file "bu", through one shared instance. Each getter reads one key and
 * falls back to 0, false or an empty string when the key is absent. Each setter opens its own
 * editor and writes at once. saveUser is the bulk write: it stores the two keys first, split into
 * pieces by saveKey and saveSecondaryKey, and only then the profile fields. getSavedKey,
 * getPrimaryKey and getSecondaryKey join the pieces back together, and clear wipes every entry in
 * the file.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class UserPrefs {
    /**
     * Created eagerly when the class loads. The private constructor leaves getInstance as the only
     * way to reach it, yet every method works on the Context passed in rather than on fields.
     */
    private static UserPrefs instance = new UserPrefs();
    
    private UserPrefs() {}
    
    /**
     * Every read and write here goes through this same file name and private mode, so a value
     * written by one method is what the matching getter reads.
     */
    private SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("bu", Context.MODE_PRIVATE);
    }
    
    /**
     * 获取SharedPreferences.Editor
     * */
    public Editor getEditor(Context ctx) {
        // The editor is returned uncommitted; nothing reaches the file until the caller calls
        // commit or apply on it.
        return getPrefs(ctx).edit();
    }

    public static UserPrefs getInstance() {
        return instance;
    }

    public int getBukaId(Context ctx) {
        // Returns 0 until saveUser, the only method here that writes this key, has run, and again
        // after clear.
        return getPrefs(ctx).getInt("bukaid", 0);
    }

    public long getExpiresIn(Context ctx) {
        return getPrefs(ctx).getLong("expiresin", 0);
    }

    public String getUsername(Context ctx) {
        return getPrefs(ctx).getString("username", "");
    }

    public String getOpenId(Context ctx) {
        return getPrefs(ctx).getString("openid", "");
    }
    
    public String getUserProImageUrl(Context ctx) {
        return getPrefs(ctx).getString("userproimageurl", "");
    }
    
    public String getUserBgImageUrl(Context ctx) {
        return getPrefs(ctx).getString("userbgimageurl", "");
    }
    
    public int getOauthType(Context ctx) {
        return getPrefs(ctx).getInt("oauthtype", 0);
    }
    
    public int getGender(Context ctx) {
        return getPrefs(ctx).getInt("gender", 0);
    }

    public String getBirthday(Context ctx) {
        return getPrefs(ctx).getString("birthday", "");
    }
    
    public String getSignature(Context ctx) {
        return getPrefs(ctx).getString("signature", "");
    }
    
    public int getMask(Context ctx) {
        return getPrefs(ctx).getInt("mask", 0);
    }
    
    public int getVipStatus(Context ctx) {
        return getPrefs(ctx).getInt("vip_status", 0);
    }
    
    public String getVipTitle(Context ctx) {
        return getPrefs(ctx).getString("vip_title", "");
    }
    
    public int getMonthlyTicketTips(Context ctx) {
        return getPrefs(ctx).getInt("monthly_ticket_tips", 0);
    }
    
    public int getCommentPostImageNum(Context ctx) {
        return getPrefs(ctx).getInt("comment_post_image_num", 0);
    }
    
    public int getReplyPostImageNum(Context ctx) {
        return getPrefs(ctx).getInt("reply_post_image_num", 0);
    }
    
    public String getFrom(Context ctx) {
        return getPrefs(ctx).getString("from", "");
    }
    
    public int getMainCommentNewReply(Context ctx) {
        return getPrefs(ctx).getInt("main_comment_new_reply", 0);
    }
    
    public int getMainCommentNewLike(Context ctx) {
        return getPrefs(ctx).getInt("main_comment_new_like", 0);
    }
    
    public int getSubCommentNewReply(Context ctx) {
        return getPrefs(ctx).getInt("sub_comment_new_reply", 0);
    }
    
    public int getFollowMessage(Context ctx) {
        return getPrefs(ctx).getInt("follow_message", 0);
    }
    
    public int getDiscoveryFollowNewId(Context ctx) {
        return getPrefs(ctx).getInt("discovery_follow_new_id", 0);
    }
    
    public long getDiscoveryFollowNewTime(Context ctx) {
        return getPrefs(ctx).getLong("discovery_follow_new_time", 0);
    }
    
    // 存储值为1时表示锁定
    public boolean isDiscoveryArticleLocked(Context ctx) {
        // Any stored value other than 1, including the default 0 when the key is absent, reads as
        // unlocked.
        return getPrefs(ctx).getInt("discovery_article_locked", 0) == 1;
    }
    
    public String getDiscoveryArticleLockedMessage(Context ctx) {
        return getPrefs(ctx).getString("discovery_article_locked_message", "");
    }
    
    public long getLastSignedInTime(Context ctx) {
        return getPrefs(ctx).getLong("lastSignedInTime", 0);
    }
    
    public long getLastOpenSignTime(Context ctx) {
        return getPrefs(ctx).getLong("lastOpenSignTime", 0);
    }
	
    /**
     * 更改用户性别
     */
    public boolean setGender(Context ctx, int gender) {
        // Writes synchronously but reports true whatever commit returns, unlike setMask, which
        // passes commit's own result through.
        Editor editor = ctx.getSharedPreferences("bu", Context.MODE_PRIVATE)
                .edit();
        editor.putInt("gender", gender);
        editor.commit();
        return true;
    }
    
    public boolean setFrom(Context ctx, String from) {
        boolean bSuc = false;
        // Null or empty input is refused with false and the stored value is left as it was, so
        // this method cannot blank the field.
        if (from != null && !"".equals(from)) {
            Editor editor = ctx.getSharedPreferences("bu", Context.MODE_PRIVATE)
                    .edit();
            editor.putString("from", from);
            editor.commit();
            bSuc = true;
        }

        return bSuc;
    }

    public boolean setBirthday(Context ctx, String birthday) {
        boolean bSuc = false;
        // Same guard as setFrom: null or empty input returns false and leaves the stored birthday
        // unchanged.
        if (birthday != null && !"".equals(birthday)) {
            Editor editor = ctx.getSharedPreferences("bu", Context.MODE_PRIVATE)
                    .edit();
            editor.putString("birthday", birthday);
            editor.commit();
            bSuc = true;
        }

        return bSuc;
    }

    public boolean setSignature(Context ctx, String sig) {
        boolean bSuc = false;
        // Same guard again: an empty or null signature is not written and false comes back.
        if (sig != null && !"".equals(sig)) {
            Editor editor = ctx.getSharedPreferences("bu", Context.MODE_PRIVATE)
                    .edit();
            editor.putString("signature", sig);
            editor.commit();
            bSuc = true;
        }

        return bSuc;
    }

    public boolean setMask(Context ctx, int mask) {
        // Returns commit's result, so false means the write did not reach storage.
        return getPrefs(ctx).edit().putInt("mask", mask).commit();
    }
    
    public void setVipStatus(Context ctx, int vipStatus) {
        getPrefs(ctx).edit().putInt("vip_status", vipStatus).commit();
    }
    
    public void setVipTitle(Context ctx, String vipTitle) {
        getPrefs(ctx).edit().putString("vip_title", vipTitle).commit();
    }
    
    public void setMonthlyTicketTips(Context ctx, int monthlyTicketTips) {
        getPrefs(ctx).edit().putInt("monthly_ticket_tips", monthlyTicketTips).commit();
    }
    
    public void setUserProImageUrl(Context ctx, String proImageUrl) {
        Editor editor = getPrefs(ctx).edit();
        editor.putString("userproimageurl", proImageUrl);
        editor.commit();
    }
    
    public void setUserBgImageUrl(Context ctx, String bgImageUrl) {
        Editor editor = getPrefs(ctx).edit();
        editor.putString("userbgimageurl", bgImageUrl);
        editor.commit();
    }
	
    public void setHasBeenSynced(Context ctx, boolean bSync, int bukaid) {
        Editor editor = getPrefs(ctx).edit();
        // The key embeds the account id, so each account keeps its own flag; for bukaid 42 the key
        // is hasbeensynced_42.
        editor.putBoolean("hasbeensynced_" + bukaid, bSync);
        editor.commit();
    }

    public boolean isSynced(Context ctx, int bukaid) {
        // An account that was never flagged, or whose flag was removed by clear, reads as false.
        return getPrefs(ctx).getBoolean("hasbeensynced_" + bukaid, false);
    }

    public void setLastSyncTime(Context ctx, String time) {
        Editor editor = getPrefs(ctx).edit();
        // The time is stored as whatever string the caller passes; no parsing or format check
        // happens here.
        editor.putString("lastsynctime", time);
        editor.commit();
    }
    
    public void setUsername(Context ctx, String username) {
        Editor editor = getPrefs(ctx).edit();
        // Overwrites only the name; the bukaid and keys stored by saveUser stay as they were.
        editor.putString("username", username);
        editor.commit();
    }
    
    public void setMainCommentNewReply(Context ctx, int mainCommentNewReply) {
        Editor editor = getPrefs(ctx).edit();
        editor.putInt("main_comment_new_reply", mainCommentNewReply);
        editor.commit();
    }
    
    public void setMainCommentNewLike(Context ctx, int mainCommentNewLike) {
        Editor editor = getPrefs(ctx).edit();
        editor.putInt("main_comment_new_like", mainCommentNewLike);
        editor.commit();
    }
    
    public void setSubCommentNewReply(Context ctx, int subCommentNewReply) {
        Editor editor = getPrefs(ctx).edit();
        editor.putInt("sub_comment_new_reply", subCommentNewReply);
        editor.commit();
    }
    
    public void setFollowMessage(Context ctx, int followMessage) {
        Editor editor = getPrefs(ctx).edit();
        editor.putInt("follow_message", followMessage);
        editor.commit();
    }
    
    public void setDiscoveryFollowNewId(Context ctx, int discoveryFollowNewId) {
        Editor editor = getPrefs(ctx).edit();
        editor.putInt("discovery_follow_new_id", discoveryFollowNewId);
        editor.commit();
    }
    
    public void setDiscoveryFollowNewTime(Context ctx, long discoveryFollowNewTime) {
        Editor editor = getPrefs(ctx).edit();
        editor.putLong("discovery_follow_new_time", discoveryFollowNewTime);
        editor.commit();
    }
    
    public void setDiscoveryFollowUnread(Context ctx, int discoveryFollowUnread) {
        Editor editor = getPrefs(ctx).edit();
        editor.putInt("discovery_follow_unread", discoveryFollowUnread);
        editor.commit();
    }
    
    public void setDiscoveryArticleLocked(Context ctx, int locked) {
        Editor editor = getPrefs(ctx).edit();
        editor.putInt("discovery_article_locked", locked);
        editor.commit();
    }
    
    public void setDiscoveryArticleLockedMessage(Context ctx, String lockedMessage) {
        Editor editor = getPrefs(ctx).edit();
        editor.putString("discovery_article_locked_message", lockedMessage);
        editor.commit();
    }
    
    // 投递地址
    public String getDeliveryConsignee(Context ctx) {
        return getPrefs(ctx).getString("delivery_consignee", "");
    }
    
    public String getDeliveryTelephone(Context ctx) {
        return getPrefs(ctx).getString("delivery_telephone", "");
    }
    
    public String getDeliveryAddress(Context ctx) {
        return getPrefs(ctx).getString("delivery_address", "");
    }
    
    public void setDeliveryConsignee(Context ctx, String consignee) {
        Editor editor = getPrefs(ctx).edit();
        editor.putString("delivery_consignee", consignee);
        editor.commit();
    }
    
    public void setDeliveryTelephone(Context ctx, String telephone) {
        Editor editor = getPrefs(ctx).edit();
        editor.putString("delivery_telephone", telephone);
        editor.commit();
    }
    
    public void setDeliveryAddress(Context ctx, String address) {
        Editor editor = getPrefs(ctx).edit();
        editor.putString("delivery_address", address);
        editor.commit();
    }
    
    public void setLastSignedInTime(Context ctx, long lastSignedInTime) {
        Editor editor = getPrefs(ctx).edit();
        editor.putLong("lastSignedInTime", lastSignedInTime);
        // apply queues the disk write and returns at once, but it updates the in-memory copy
        // first, so getLastSignedInTime right afterwards already sees the new value.
        editor.apply();
    }
    
    public void setLastOpenSignTime(Context ctx, long lastOpenSignTime) {
        Editor editor = getPrefs(ctx).edit();
        editor.putLong("lastOpenSignTime", lastOpenSignTime);
        editor.apply();
    }
    
    public void clear(Context ctx) {
        Editor editor = getPrefs(ctx).edit();
        // Removes every entry in the file, including all key pieces and the per-account
        // hasbeensynced_, k1_ and k3_ entries, and writes asynchronously through apply.
        editor.clear();
        editor.apply();
    }

    public boolean saveUser(Context ctx, int bukaid, String key1, int oauthtype, String openId, String key2,
            long expiresin, String username, String userproimageurl, int gender, String from, String birthday,
            String signature, int mask, String userbgimageurl, int vipStatus, String vipTitle, int commentPostImageNum,
            int replyPostImageNum, long lastSignedInTime) {
        // The keys are stored before any profile field. If key1 is not exactly 32 characters,
        // nothing is written. If key2 is null or empty, the pieces from saveKey are already
        // committed when false comes back.
        if (!saveKey(ctx, bukaid, key1)) {
            return false;
        }

        if (!saveSecondaryKey(ctx, key2)) {
            return false;
        }

        // All profile fields go into one editor, so they are written together in a single commit
        // whose result becomes the return value. Counters such as the comment reply and like
        // counts are left untouched.
        Editor editor = getPrefs(ctx).edit();
        editor.putInt("bukaid", bukaid);
        editor.putString("username", username);
        editor.putString("openid", openId);
        editor.putString("userproimageurl", userproimageurl);
        editor.putInt("oauthtype", oauthtype);
        editor.putInt("gender", gender);
        editor.putString("from", from);
        editor.putString("birthday", birthday);
        editor.putString("signature", signature);
        editor.putInt("mask", mask);
        editor.putString("userbgimageurl", userbgimageurl);
        editor.putLong("expiresin", expiresin);
        editor.putInt("vip_status", vipStatus);
        editor.putString("vip_title", vipTitle);
        editor.putInt("comment_post_image_num", commentPostImageNum);
        editor.putInt("reply_post_image_num", replyPostImageNum);
        editor.putLong("lastSignedInTime", lastSignedInTime);

        return editor.commit();
    }

    public boolean saveKey(Context ctx, int bukaid, String key) {
        // Only a key of exactly 32 characters is accepted; null or any other length returns false
        // and writes nothing.
        if (key == null || key.length() != 32)
            return false;

        // The key is split into a 20-character head and a 12-character tail, and only the head is
        // stored reversed. For ABCDEFGHIJKLMNOPQRST plus UVWXYZ012345, k3 gets
        // TSRQPONMLKJIHGFEDCBA and k1 gets UVWXYZ012345.
        String key1 = key.substring(0, 20);
        String key2 = key.substring(20, 32);
        StringBuffer buffer = new StringBuffer(key1);
        key1 = buffer.reverse().toString();
        Editor editor = getPrefs(ctx).edit();
        // The unsuffixed pair always holds the most recently saved key, which getPrimaryKey reads.
        editor.putString("k1", key2);
        editor.putString("k3", key1);
        
        // The suffixed pair, such as k1_42 and k3_42, keeps one key per account, so getSavedKey
        // can still fetch it by bukaid after another account is saved.
        editor.putString("k1_" + bukaid, key2);
        editor.putString("k3_" + bukaid, key1);
        // The commit result is ignored; true is returned once the length check has passed.
        editor.commit();
        return true;
    }

    public String getSavedKey(Context ctx, int bukaid) {
        SharedPreferences prefs = getPrefs(ctx);

        String key2 = prefs.getString("k1_" + bukaid, null);
        String key1 = prefs.getString("k3_" + bukaid, null);
        // If either piece is missing, the method returns null rather than a partial key.
        if (key2 == null || key1 == null)
            return null;

        StringBuffer buffer = new StringBuffer(key1);
        // Reversing the stored head undoes saveKey, turning TSRQPONMLKJIHGFEDCBA back into
        // ABCDEFGHIJKLMNOPQRST. Appending the 12-character tail then rebuilds the original 32
        // characters.
        String key = buffer.reverse().toString() + key2;
        return key;
    }
    
    public String getPrimaryKey(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);

        // Reads the unsuffixed pair, so it returns whichever account's key saveKey stored last,
        // regardless of the bukaid currently saved.
        String key2 = prefs.getString("k1", null);
        String key1 = prefs.getString("k3", null);
        if (key2 == null || key1 == null)
            return null;

        StringBuffer buffer = new StringBuffer(key1);
        String key = buffer.reverse().toString() + key2;
        return key;
    }

    public boolean saveSecondaryKey(Context ctx, String key) {
        if (key == null || key.equals(""))
            return false;

        // The split point is half the length rounded down, so an odd-length key puts the extra
        // character in the second part. For abcde, leg is 2, k2 gets ba and k4 gets cde; a
        // one-character key leaves k2 empty.
        int leg = key.length() / 2;

        String key2 = key.substring(0, leg);
        String key1 = key.substring(leg, key.length());
        StringBuffer buffer = new StringBuffer(key2);
        // Only the first half is reversed; the second half is stored as given.
        key2 = buffer.reverse().toString();
        Editor editor = getPrefs(ctx).edit();
        editor.putString("k2", key2);
        editor.putString("k4", key1);

        editor.commit();
        return true;
    }

    public String getSecondaryKey(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);

        String key2 = prefs.getString("k2", null);
        String key1 = prefs.getString("k4", null);
        if (key2 == null || key1 == null)
            return null;

        StringBuffer buffer = new StringBuffer(key2);
        // Reversing k2 restores the first half and k4 is appended, so ba becomes ab and adding cde
        // gives back abcde.
        String key = buffer.reverse().toString() + key1;
        return key;
    }
}
