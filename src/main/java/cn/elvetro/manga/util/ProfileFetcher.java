/*
 * Refreshes the logged-in user's profile in the background and stores it in UserSession.
 * fetchProfile cancels any unfinished earlier task before starting a new one for the current
 * nickname. The task fetches through ApiClient in doInBackground. handleResult then copies a
 * successful reply into the session user, saves it and notifies listeners.
 */
package cn.elvetro.manga.util;

import android.content.Context;
import android.os.AsyncTask;

import cn.elvetro.manga.logic.UserDetailResult;
import cn.elvetro.manga.logic.SessionUser;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.UserSession;

public class ProfileFetcher {
    private Context context;
    private ProfileFetchTask task;

    public ProfileFetcher(Context context) {
        this.context = context;
    }

    public void fetchProfile() {
        // Without a logged-in user no request is made.
        if (!UserSession.getInstance().isLoggedIn()) {
            return;
        }

        // Cancelling the previous unfinished task keeps an older reply from overwriting the newer
        // one.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }

        String userName = UserSession.getInstance().getUserInfo().getNickname();
        task = new ProfileFetchTask(userName);
        task.executeTask();
    }

    private class ProfileFetchTask extends BaseAsyncTask {
        private String userName;

        public ProfileFetchTask(String userName) {
            this.userName = userName;
        }

        protected UserDetailResult requestProfile(Void... params) {
            return new ApiClient().getUserInfoEx(userName);
        }

        protected void handleResult(UserDetailResult detail) {
            super.onPostExecute(detail);
            // Fields are copied only when a reply exists and its code is 0; the user is then
            // written back, saved through context, and notifyLogout is called.
            if (detail != null &&  detail.code == 0) {
                SessionUser userInfo = UserSession.getInstance().getUserInfo();
                userInfo.setCity(detail.head);
                userInfo.setAge(detail.gender);
                userInfo.setAvatarUrl(detail.name);
                userInfo.setProvince(detail.area);
                userInfo.setSchool(detail.birthday);
                userInfo.setBirthday(detail.intro);
                userInfo.setScore(detail.mask);
                userInfo.setSessionKey(detail.banner);
                userInfo.setRegType(detail.vipStatus);
                userInfo.setTicket(detail.vipActor);
                userInfo.setStatus(detail.topicImageNum);
                userInfo.setFlags(detail.replyImageNum);

                UserSession.getInstance().setUserInfo(userInfo);
                UserSession.getInstance().saveUser(context);
                UserSession.getInstance().notifyLogout();
            }
            // Runs for every result, including null or error replies, so LoginExpiredHandler can
            // react to them.
            LoginExpiredHandler.handleErrorResult(context, detail);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Bridges the untyped AsyncTask callbacks to the typed methods above.
            return requestProfile((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((UserDetailResult) result);
        }
    }

}
