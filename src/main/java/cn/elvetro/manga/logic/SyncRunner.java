/*
 * Sends one registerUser request for an account and passes the outcome to a
 * Callbacks.UserInfoListener, using the same single-task pattern as login. start cancels the held
 * task and launches a new SyncTask. Its doInBackground hook runs sync, which stores the response.
 * Its onPostExecute hook runs deliverResult, which first calls the base class's onPostExecute and
 * then the listener.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.util.BaseAsyncTask;

public class SyncRunner {
    private SyncTask task = null;

    public void cancel() {
        if (task != null)
            task.cancel(true);
    }

    public void start(int bukaid, String username, String password, String hash,
            Callbacks.UserInfoListener listener) {
        // The superseded task is cancelled so that, when it finishes, its result is dropped by the
        // isCancelled check in deliverResult.
        cancel();

        task = new SyncTask(bukaid, username, password, hash, listener);
        task.executeTask(new Void[0]);
    }

    class SyncTask extends BaseAsyncTask {
        private int bukaid = 0;
        private String username = "";
        private String password = "";
        private String hash = "";

        private Callbacks.UserInfoListener listener = null;

        private LoginResponse result = null;

        public SyncTask(int bukaid, String username, String password, String hash,
                Callbacks.UserInfoListener listener) {
            this.bukaid = bukaid;
            this.username = username;
            this.password = password;
            this.hash = hash;

            this.listener = listener;
        }

        protected Void sync(Void... arg0) {
            // Unlike login, a null listener does not stop the request here; it only suppresses
            // delivery afterwards.
            if (username == null || password == null)
                return null;

            // Only the name is trimmed and lower-cased; bukaid, password and hash are passed to
            // registerUser exactly as given to start.
            username = username.trim().toLowerCase();
            ApiClient client = new ApiClient();
            result = client.registerUser(bukaid, username, password, hash);

            return null;
        }

        protected void deliverResult(Void asyncResult) {
            super.onPostExecute(asyncResult);

            // cancelled or no listener
            if (isCancelled() || listener == null)
                return;

            if (result == null) {
                // The third argument is always the bukaid given to start, never a value from the
                // response; a null result gives code -1 with zero and empty fields.
                listener.onResult(-1, "", bukaid, 0, "", "");
            } else {
                listener.onResult(result.code, result.statusMessage, bukaid, result.uid, result.username, result.token);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sync((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object asyncResult) {
            deliverResult((Void) asyncResult);
        }
    }
}
