/*
 * Runs one login request at a time through ApiClient.loginBuka and reports the outcome to a
 * Callbacks.LoginListener. start cancels any task still held, then creates and launches a new
 * LoginTask. That task's doInBackground hook calls login, which stores the response in the task.
 * Its onPostExecute hook calls deliverResult, which passes the stored values to the listener.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.util.BaseAsyncTask;

public class LoginRunner {
    /**
     * Holds only the most recent task, so cancel can reach no older one.
     */
    private LoginTask task = null;

    public void cancel() {
        if (task != null)
            task.cancel(true);
    }

    public void start(String numberOrEmail, String password, Callbacks.LoginListener listener) {
        // Cancelling first marks the older task, so its deliverResult sees isCancelled and its
        // listener gets no stale result after a newer start.
        cancel();

        task = new LoginTask(numberOrEmail, password, listener);
        task.executeTask(new Void[0]);
    }

    class LoginTask extends BaseAsyncTask {
        private String username = "";
        private String password = "";
        Callbacks.LoginListener listener = null;

        private LoginResponse result = null;

        public LoginTask(String numberOrEmail, String password, Callbacks.LoginListener listener) {
            this.username = numberOrEmail;
            this.password = password;

            this.listener = listener;
        }

        protected Void login(Void... arg0) {
            if (username == null || password == null || listener == null)
                return null;

            // The account name is trimmed and lower-cased before sending; the password goes
            // through unchanged.
            username = username.trim().toLowerCase();
            ApiClient client = new ApiClient();
            result = client.loginBuka(username, password);
            return null;
        }

        protected void deliverResult(Void asyncResult) {
            if (listener != null && !isCancelled()) {
                // A null result, from missing input or a null reply from loginBuka, is reported as
                // code -1 with uid 0 and empty strings.
                if (result == null) {
                    listener.onResult(-1, "", 0, "", "");
                } else {
                    listener.onResult(result.code, result.statusMessage, result.uid, result.username, result.token);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return login((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object asyncResult) {
            deliverResult((Void) asyncResult);
        }
    }
}
