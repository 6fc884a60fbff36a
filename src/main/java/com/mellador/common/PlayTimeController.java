/*
 * Singleton that enforces real-name verification and the play restrictions for minors. A private
 * HandlerThread runs a CountdownTask that adds 10 seconds to total and per-day play time in
 * SharedStorage on each run and sends MSG_TICK. After verification, each tick runs a curfew check
 * that opens the limit activity when a minor plays outside the allowed hour. Dialogs open as
 * AuthDialogActivity intents from the current activity, and the show methods post dialog-building
 * tasks that keep their AlertDialogs in the package-private fields. startCountdown and
 * stopCountdown bracket the game's active period, and release ends the thread and drops the
 * singleton.
 */
package com.mellador.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.mellador.common.activity.AuthDialogActivity;
import com.mellador.common.base.AuthCallback;
import com.mellador.common.bean.RemoteDate;
import com.mellador.common.utils.ActivityHelper;
import com.mellador.common.utils.ServerTime;
import com.mellador.common.utils.HttpRequester;
import com.mellador.common.utils.IdCardUtils;
import com.mellador.common.utils.SharedStorage;
import com.mellador.common.utils.UiHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PlayTimeController {

    static final String TAG = "PlayTimeController";
    /**
     * The handler acts only on messages with this what value.
     */
    private static final int MSG_TICK = 1000;

    /**
     * Created on the first getInstance call and cleared by release.
     */
    private static PlayTimeController instance;
    /**
     * Set by TimeLimitDialogTask; while it is showing, showAuthDialog and showLimitDialog return
     * without doing anything.
     */
    AlertDialog limitNoticeDialog;
    /**
     * Set by LimitReachedDialogTask; while it is showing, startCountdown returns early.
     */
    AlertDialog limitReachedDialog;
    /**
     * Set by AuthDialogTask; while it is showing, startCountdown returns early.
     */
    AlertDialog authDialog;

    /**
     * Bound to the looper of the HandlerThread made in the constructor, so ticks, countdown runs
     * and curfew checks happen off the main thread.
     */
    UiHandler uiHandler;

    private CountdownTask countdownTask;
    /**
     * Tick period; each countdown run adds tickIntervalMs / 1000 = 10 seconds to the counters.
     */
    private long tickIntervalMs = 10000L;
    // 一小时的秒数  60分钟*60秒
    private long oneHourSeconds = 60 * 60;
    // 一小时半的秒数  90分钟*60秒
    private long ninetyMinuteSeconds = 90 * 60;
    // 三小时的秒数  180分钟*60秒
    private long threeHourSeconds = 180 * 60;

    /**
     * When true, the curfew check uses the device clock instead of server time.
     */
    private boolean useLocalClock = false;
    /**
     * Chooses between the network identity check and the test path, which accepts any input that
     * passes local validation.
     */
    boolean formalInterface = false;
    /**
     * Makes the skip button of the verification dialog visible.
     */
    boolean showSkipButton = false;

    /**
     * Posted by stopCountdown. It pauses and unschedules the countdown only if stopPending is
     * still set, so a startCountdown that follows quickly leaves counting running.
     */
    private Runnable stopCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdownTask != null && countdownTask.isStopPending()) {
                countdownTask.setPaused(true);
                uiHandler.removeCallbacks(countdownTask);
            }
        }
    };

    /**
     * The first call creates the instance, which also starts its handler thread.
     */
    public static PlayTimeController getInstance() {
        if (instance == null) {
            instance = new PlayTimeController();
        }
        return instance;
    }

    private PlayTimeController() {
        // uiHandler is null in a newly built object, so each instance creates its thread and
        // countdown task exactly once.
        if (uiHandler == null) {
            HandlerThread thread = new HandlerThread("CommonUtils");
            thread.start();
            uiHandler = new UiHandler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Ticks trigger the curfew check only after REAL_NAME_AUTH has been stored as
                    // true.
                    if (msg.what == MSG_TICK && SharedStorage.getBoolean2("REAL_NAME_AUTH", false)) {
                        checkCurfewWindow();
                    }
                }
            };
            countdownTask = new CountdownTask();
        }
    }

    private void logDebug(String message) {
    }

    /**
     * 宵禁检测
     */
    private void checkCurfewWindow() {
        Long curSysTime = ServerTime.fetchServerTimeMillis();
        if (useLocalClock) {
            curSysTime = System.currentTimeMillis();
        }
        // Whichever clock is used, the time is formatted as yyyy-MM-dd HH:mm:ss so the date and
        // hour can be split out below and isMinor can parse it.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(curSysTime);
        String curSysDateStr = formatter.format(cal.getTime());

        // Only minors are checked; isMinor also returns true when no id number is stored.
        if (!TextUtils.isEmpty(curSysDateStr) && isMinor(curSysDateStr)) {
            int hour = 0;
            // hour stays 0 if parsing fails, which is outside the allowed hour and so leads to the
            // limit screen.
            try {
                String timeStr = curSysDateStr.split(" ")[1];
                hour = Integer.parseInt(timeStr.split(":")[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

            boolean isHoliday = false;
            boolean isSpecialDate = false;

            // 节假日和调休日期
            String currentDate = ServerTime.fetchServerDateViaHelper();
            // If the remote date data is empty, both flags stay false. Otherwise the yyyy-MM-dd
            // part of the current time is matched against the holiday and special-date lists.
            if (!TextUtils.isEmpty(currentDate)) {
                String date = curSysDateStr.split(" ")[0];
                Gson gson = new Gson();

                RemoteDate remoteDate = gson.fromJson(currentDate, RemoteDate.class);

                String[] holidays = remoteDate.holidays;
                if (holidays != null && holidays.length > 0) {
                    for (String s : holidays) {
                        if (date.equals(s)) {
                            isHoliday = true;
                            break;
                        }
                    }
                }

                String[] specialDates = remoteDate.special_date;
                if (specialDates != null && specialDates.length > 0) {
                    for (String s : specialDates) {
                        if (date.equals(s)) {
                            isSpecialDate = true;
                            break;
                        }
                    }
                }
            }

            // 周五、周六、周日和节假日的20点可以游戏，调休日除外
            if ((dayOfWeek == Calendar.FRIDAY || dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY || isHoliday)
                    && !isSpecialDate && hour == 20) {
                // The allowed window is hour 20 (20:00 to 20:59) on a Friday, Saturday, Sunday or
                // listed holiday, unless the date is a special date. Example: Saturday 20:30
                // returns here, while Saturday 21:00 or Wednesday 20:30 falls through.
                return;
            }

            // Any other time opens the forbidden-play screen, and this repeats on every tick while
            // the countdown runs.
            startLimitActivity(true, false);
        }
    }

    /**
     * Opens the curfew notice as a type 2 tips activity for minors; an empty server date skips it.
     */
    final void showCurfewNotice() {
        String curSysDateStr = ServerTime.fetchServerDateTimed();

        if (!TextUtils.isEmpty(curSysDateStr) && isMinor(curSysDateStr)) {
            startDialogActivity("根据国家新闻出版署发布的《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》，仅在周五、周六、周日和法定节假日每日的20时至21时向未成年人提供1小时服务。", 2);
        }
    }

    /**
     * 根据当前日期获取今日的游戏时间
     *
     * @param currDate 当前的日期时间
     * @return 今日的游戏时间
     */
    private long getTodayPlayedSeconds(String currDate) {
        // COUNT_TIME_DAILY holds <yyyy-MM-dd>_<seconds>. Example: a stored date equal to today's
        // with suffix 600 returns 600. Another date, a value without exactly one underscore, or an
        // unparsable count returns 0. currDate must contain a space before the time.
        String currentDate = currDate.split(" ")[0];

        String countInfo = SharedStorage.getString2("COUNT_TIME_DAILY", "");

        long dailyPlayedSeconds = 0;

        try {
            if (TextUtils.isEmpty(countInfo)) {
                return dailyPlayedSeconds;
            }

            String[] countArray = countInfo.split("_");
            if (countArray.length != 2) {
                return dailyPlayedSeconds;
            }
            String date = countArray[0];
            try {
                dailyPlayedSeconds = Long.parseLong(countArray[1]);
            } catch (Exception e) {
                e.printStackTrace();
                dailyPlayedSeconds = 0;
            }

            // 如果是一天，累加，如果不是一天，置0
            if (!currentDate.equals(date)) {
                dailyPlayedSeconds = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dailyPlayedSeconds;
    }

    private boolean isMinor(String curSysDateStr) {
        // Starts as true, so a missing id number, a failed birthday lookup (age stays 0) or any
        // other Throwable counts as a minor.
        boolean isMinor = true;
        String idcard = SharedStorage.getString2("USER_IDENTIFIED", "");
        // 用户是否完成了实名认证
        if (!TextUtils.isEmpty(idcard)) {
            // 有历史数据时继续判断
            int age = 0;
            try {
                String birthdayStr = IdCardUtils.getBirthday(idcard);
                int birthYear = Integer.parseInt(birthdayStr.substring(0, 4));
                // The birthday is read as four digits of year followed by month and day.
                // substring(4) leaves MMdd as a number, so 0615 becomes 615 and month-days compare
                // numerically.
                int birthMonthDay = Integer.parseInt(birthdayStr.substring(4));

                if (TextUtils.isEmpty(curSysDateStr)) {
                    age = 0;
                } else {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date d = df.parse(curSysDateStr);
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                    String curDate = formatter.format(d);
                    int curMonthDay = Integer.parseInt(curDate.substring(4));
                    int currentYear = Integer.parseInt(curSysDateStr.split("-")[0]);
                    // If this year's birthday has not come yet, one more year is subtracted.
                    // Example: birth month-day 615 against current month-day 614 gives 17 for
                    // someone who turns 18 the next day.
                    if (curMonthDay >= birthMonthDay) {
                        age = currentYear - birthYear;
                    } else {
                        age = currentYear - 1 - birthYear;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                return isMinor;
            }
            // An age of exactly 18 already counts as adult.
            if (age >= 18) {
                // 成年人
                isMinor = false;
            }
        }

        return isMinor;
    }

    public UiHandler getUiHandler() {
        return uiHandler;
    }

    public void setUseLocalClock(boolean useLocalClock) {
        this.useLocalClock = useLocalClock;
    }

    public void setFormalInterface(boolean formalInterface) {
        this.formalInterface = formalInterface;
    }

    public void setShowSkipButton(boolean showSkipButton) {
        this.showSkipButton = showSkipButton;
    }

    /**
     * Returns true when a dialog activity was launched. First comes the one-time notice (type 1,
     * empty tips so the built-in text shows), then verification if not yet verified. false means
     * the game may proceed.
     */
    public boolean checkAuthRequired() {
        if (SharedStorage.getBoolean2("FIRST_ENTER_TIPS", true)) {
            startDialogActivity("", 1);
            return true;
        }

        if (!SharedStorage.getBoolean2("REAL_NAME_AUTH", false)) {
            // 拉起实名认证
            startAuthActivity(false, true, true);
            return true;
        }

        return false;
    }

    /**
     * Does nothing while the verification or limit-reached dialog is showing.
     */
    public void startCountdown() {
        if (authDialog != null && authDialog.isShowing()) {
            return;
        }
        if (limitReachedDialog != null && limitReachedDialog.isShowing()) {
            return;
        }

        if (countdownTask != null && countdownTask.isPaused()) {
            countdownTask.setPaused(false);
            countdownTask.setStopPending(false);
            // Removing before posting keeps a single pending run, so repeated starts do not double
            // the counting rate; the first count comes one interval later.
            uiHandler.removeCallbacks(countdownTask);
            uiHandler.postDelayed(countdownTask, tickIntervalMs);
        }
        // Cancels a stop that stopCountdown queued but that has not run yet.
        if (countdownTask != null && countdownTask.isStopPending()) {
            countdownTask.setStopPending(false);
            uiHandler.removeCallbacks(stopCountdownRunnable);
        }

        // An immediate tick runs the curfew check right away instead of waiting for the first
        // count.
        Message message = Message.obtain();
        message.what = MSG_TICK;
        uiHandler.sendMessage(message);

    }

    /**
     * The pause itself happens when stopCountdownRunnable runs on the handler thread, after
     * anything already queued there.
     */
    public void stopCountdown() {
        if (countdownTask != null) {
            countdownTask.setStopPending(true);
            uiHandler.post(stopCountdownRunnable);
        }
    }

    /**
     * Type 1 marks the first-time notice and type 2 the curfew notice, as TimeLimitDialogTask and
     * TimeLimitConfirmListener interpret them.
     */
    public void showTimeLimitDialog(final Activity activity, final String tips, final int type) {
        if (activity == null) {
            return;
        }
        // 弹出限制时间弹框
        activity.runOnUiThread(new TimeLimitDialogTask(this, activity, tips, type));
    }

    /**
     * 以新的一个activity方式拉起弹框
     *
     * @param tips
     * @param type
     */
    public void startDialogActivity(final String tips, final int type) {
        // Does nothing when ActivityHelper knows no current activity.
        if (ActivityHelper.getCurrentActivity() != null) {
            ActivityHelper.getCurrentActivity().startActivity(AuthDialogActivity.newTipsIntent(ActivityHelper.getCurrentActivity(), tips, type));
        }
    }

    public void startLimitActivity(boolean curfewFlag, boolean isThreeHour) {
        if (ActivityHelper.getCurrentActivity() != null) {
            ActivityHelper.getCurrentActivity().startActivity(AuthDialogActivity.newForbiddenIntent(ActivityHelper.getCurrentActivity()));
        }
    }

    public void startAuthActivity(final boolean isForce, final boolean exitOnCancel, boolean performanceOnSuc) {
        if (ActivityHelper.getCurrentActivity() != null) {
            ActivityHelper.getCurrentActivity().startActivity(AuthDialogActivity.newAuthIntent(ActivityHelper.getCurrentActivity(), performanceOnSuc));
        }
    }

    /**
     * Skipped while the notice dialog is showing. performanceOnSuc becomes the task's initSdk
     * flag, which queues advertising initialization when the dialog appears.
     */
    public void showAuthDialog(final Activity activity, final boolean expired, final boolean exitOnCancel, boolean performanceOnSuc) {
        if (activity == null) {
            return;
        }

        if (limitNoticeDialog != null && limitNoticeDialog.isShowing()) {
            return;
        }

        activity.runOnUiThread(new AuthDialogTask(this, activity, expired, performanceOnSuc));
    }

    public void showLimitDialog(final Activity activity, final boolean curfewFlag, boolean isThreeHour) {
        if (activity == null) {
            return;
        }

        if (limitNoticeDialog != null && limitNoticeDialog.isShowing()) {
            return;
        }

        activity.runOnUiThread(new LimitReachedDialogTask(this, activity, curfewFlag, isThreeHour));
    }

    /**
     * Starts paused, and only startCountdown unpauses it. Each run reschedules itself, so counting
     * continues until stopCountdownRunnable pauses it and removes the pending run.
     */
    private class CountdownTask implements Runnable {

        private boolean paused = true;
        // Set by stopCountdown until the stop it posted has run.
        private boolean stopPending = false;

        public void setStopPending(boolean stopPending) {
            this.stopPending = stopPending;
        }

        public boolean isPaused() {
            return paused;
        }

        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        public boolean isStopPending() {
            return stopPending;
        }

        @Override
        public void run() {
            if (!paused) {

                long totalPlayedTime = SharedStorage.getLong2("COUNT_TIME_TOTAL", 0L);
                // Total play time grows by 10 seconds on each run, independent of the date.
                SharedStorage.putLong2("COUNT_TIME_TOTAL", totalPlayedTime + tickIntervalMs / 1000L);

                logDebug((totalPlayedTime + (tickIntervalMs / 1000L)) + "==累计游戏时间");

                // If the server date is empty, the device clock is formatted the same way, so the
                // split below finds the date.
                String currentDate = ServerTime.fetchServerDateTimed();
                if (TextUtils.isEmpty(currentDate)) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    currentDate = formatter.format(cal.getTime());
                }

                long todayPlayedTime = getTodayPlayedSeconds(currentDate);
                String date = currentDate.split(" ")[0];

                // Example: a stored value of <today>_590 becomes <today>_600. Once the date
                // changes, the old date no longer matches and the count restarts at 10.
                String timeInfo = date + "_" + (todayPlayedTime + tickIntervalMs / 1000L);
                SharedStorage.putString2("COUNT_TIME_DAILY", timeInfo);
                logDebug((todayPlayedTime + (tickIntervalMs / 1000L)) + "===今日累计时间");
                Message message = Message.obtain();
                message.what = MSG_TICK;
                // Each count update is followed by a tick, so the curfew check runs every
                // interval.
                uiHandler.sendMessage(message);
                uiHandler.postDelayed(this, tickIntervalMs);
            }
        }
    }

    /**
     * Sends the name and id number in a blocking HTTP POST with an APPCODE authorization header,
     * so it runs off the main thread. The result, which may be empty, is passed to the callback on
     * the launcher's handler.
     */
    void verifyIdCard(final String name, final String idCard, final AuthCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("idcard", idCard);
        params.put("name", name);

        String appCode = "YOUR_APP_CODE";
        String host = "https://eid.shumaidata.com";
        String path = "/eid/check";

        HttpRequester requester = HttpRequester.getInstance();
        final String result = requester.httpPost(host + path,
                params, "APPCODE " + appCode);

        WonderSdkLauncher.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    void hideKeyboard(Activity activity, EditText editText){
        try {
            // Any failure, such as a missing input service or window token, is caught and only
            // printed.
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除实名认证信息
     */
    public void resetAuthState() {
        // Clears the stored verification, so checkAuthRequired opens verification again and
        // isMinor treats the user as a minor.
        SharedStorage.putBoolean2("REAL_NAME_AUTH", false);
        SharedStorage.putString2("USER_IDENTIFIED", "");
        SharedStorage.putString2("AUTH_USER_NAME", "");
    }

    /**
     * Dialogs that are still showing are only unreferenced, not dismissed. The next getInstance
     * builds a fresh controller with a new thread.
     */
    public void release() {
        // Ends the handler thread; a queued tick is dropped with it.
        if (uiHandler != null) {
            uiHandler.getLooper().quit();
        }
        limitReachedDialog = null;
        authDialog = null;
        uiHandler = null;
        countdownTask = null;
        instance = null;
    }
}
