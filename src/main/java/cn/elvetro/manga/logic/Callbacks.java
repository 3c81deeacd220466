/*
 * Listener interfaces through which the login and sync runners return a result code, message,
 * account id, user name and key.
 */
package cn.elvetro.manga.logic;

public interface Callbacks {
    public interface LoginListener {
        public void onResult(int result, String response, int bukaid, String username, String key);
    }

    public interface UserInfoListener {
        public void onResult(int result, String response, int bukaid, int oauthType, String username, String key);
    }
}
