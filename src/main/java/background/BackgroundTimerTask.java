/*
 * Drives the periodic background checks: start() runs task() at once and then every 60 seconds on
 * a Timer thread. Each tick reloads preferences and may launch the exist-check and update-check
 * AsyncTasks. Each launch is throttled by a saved timestamp (15 and 5 minutes) and by a mode
 * setting ("none", "wifi" or any other value for always). Results come back through the two
 * listener methods and are passed to mCallback only when the thread list needs a refresh.
 * forceThreadUpdateCheck is the manual path, with a 60-second throttle, a waiting dialog and
 * result toasts. setArgument must come first, since mContext, mActivity and mCallback are used
 * without null checks.
 */
package background;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import common.WaitingDialogFragment;

import java.util.Timer;
import java.util.TimerTask;

import utility.U;

public class BackgroundTimerTask
	implements
	BackgroundThreadExistCheckAsyncTask.BackgroundThreadExistCheckAsyncTaskListener,
	BackgroundThreadUpdateCheckAsyncTask.BackgroundThreadUpdateCheckAsyncTaskListener {

	private boolean bolDebug = false;
	private String strClassName = BackgroundTimerTask.class.getSimpleName();
	
	// リスナ
	public interface BackgroundTimerTaskListener {
		// タイマーのスレッド死亡確認のタスクから対して
		public void onBackgroundTimerTaskThreadExistFinish();
		// タイマーのスレッド更新確認のタスクから対して
		public void onBackgroundTimerTaskThreadUpdateFinish();
	}
	private BackgroundTimerTaskListener mCallback; 
	
	// 設定情報保存用
	SharedPreferences mPreference;

	// タイマー
	public Timer mTimer;
	public TimerTask mTimerTask;
	
	// Context
	private Activity mActivity;
	private Context mContext;

	// ダイアログ
	public WaitingDialogFragment waitingDialogFragment = null;

	public BackgroundTimerTask() {
	}
	

	/**
	 * 引数を設定する
	 * @param callback
	 * @param activity
	 * @param context
	 */
	public void setArgument(BackgroundTimerTaskListener callback, Activity activity, Context context) {
		mCallback = callback;
		mActivity = activity;
		mContext = context;
	}
	
	/**
	 * タイマーを開始する
	 */
	public void start() {
		U.log(strClassName, "start()", bolDebug);
		// Cancels any running schedule first, so calling start() again does not stack a second
		// timer.
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		this.mTimer = new Timer();

		// タイマータスクを生成
		mTimerTask = new TimerTask(){
			@Override
			public void run() {
				task();
			}
		};
		// スケジュールをセット
		this.mTimer.schedule(mTimerTask, 0, 60000);
	}
	
	/**
	 * キャンセルする
	 */
	public void cancel() {
		// Both fields are cleared because a cancelled Timer cannot be rescheduled; start() creates
		// fresh ones.
		if (mTimer != null) {
			this.mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mTimer != null) {
			this.mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * ここから処理を開始する
	 */
    private void task() {
    	// Reloaded on every tick, so both checks below read the current settings.
    	this.mPreference = mContext.getSharedPreferences("preferences", Activity.MODE_PRIVATE);
    	
    	startThreadExistCheck();
    	startThreadUpdateCheck();
    }
	
	
	/*************************
	 * スレの死亡を確認
	 *************************/
    /**
     * スレの生存を確認する
     * タイマーのスレ死亡を確認する
     */
	private void startThreadExistCheck() {
		// 前回起動時間から一定時間以上経っていなければ実行しない
		int intRecentTime = mPreference.getInt("backgroundThreadExistCheckTime", 0);
		int intCurrentTime = (int)(System.currentTimeMillis() / 1000);
		// 900 s throttle; e.g. last run at 1000 and now 1800 gives 800 < 900, so it is skipped.
		// The default of 0 lets the first run pass.
		if (intCurrentTime - intRecentTime < 60*15) return;
		
		// 常に起動しないなら実行しない
		String strThreadExistCheckMode = mPreference.getString("backgroundThreadExistCheck", "none");
		if (strThreadExistCheckMode.equals("none")) return;
		
		// Wifiのみ起動で、Wifi接続ではないなら実行しない
		if (strThreadExistCheckMode.equals("wifi")) {
			if (!U.isWifiConnection(mContext)) return;
		}
		
		// 起動時間を更新
		SharedPreferences.Editor editor = mPreference.edit();
		// The time is saved before the task runs, so a run that finds nothing or fails still
		// restarts the 15-minute wait.
		editor.putInt("backgroundThreadExistCheckTime", intCurrentTime);
		editor.commit();
		
		// スレ死亡確認を開始
		BackgroundThreadExistCheckAsyncTask backgroundThreadExistCheckAsyncTask = new BackgroundThreadExistCheckAsyncTask();
		backgroundThreadExistCheckAsyncTask.setArgument(
				this,
				mContext);
		backgroundThreadExistCheckAsyncTask.execute();
	}

	// スレッド死亡確認の非同期処理が終わったときに呼ばれる
	@Override
	public void onBackgroundThreadExistCheckAsyncTaskFinish(boolean bolRefresh) {
		// Only forwarded when a thread was deactivated; mCallback is assumed to be set.
		if (bolRefresh) {
			mCallback.onBackgroundTimerTaskThreadExistFinish();
		}
	}
	
	
	/*************************
	 * スレの更新を確認
	 *************************/
    private void startThreadUpdateCheck() {
		// 前回起動時間から一定時間以上経っていなければ実行しない
		int intRecentTime = mPreference.getInt("backgroundThreadUpdateCheckTime", 0);
		int intCurrentTime = (int)(System.currentTimeMillis() / 1000);
		// 300 s throttle, shared with the forced check through the same preference key.
		if (intCurrentTime - intRecentTime < 60*5) return;

		// 常に起動しないなら実行しない
		String strThreadUpdateCheckMode = mPreference.getString("backgroundThreadUpdateCheck", "none");
		if (strThreadUpdateCheckMode.equals("none")) return;
		
		// Wifiのみ起動で、Wifi接続ではないなら実行しない
		if (strThreadUpdateCheckMode.equals("wifi")) {
			if (!U.isWifiConnection(mContext)) return;
		}

		// 起動時間を更新
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt("backgroundThreadUpdateCheckTime", intCurrentTime);
		editor.commit();
		
		// スレ更新確認を開始
		BackgroundThreadUpdateCheckAsyncTask backgroundThreadUpdateCheckAsyncTask = new BackgroundThreadUpdateCheckAsyncTask();
		backgroundThreadUpdateCheckAsyncTask.setArgument(
				this,
				mContext,
				false);
		backgroundThreadUpdateCheckAsyncTask.execute();
    }
	

	/**
	 * 強制的にスレの更新を確認する
	 */
	public void forceThreadUpdateCheck() {
		// Loaded here too, because a manual check can run before the first timer tick has set
		// mPreference.
		this.mPreference = mContext.getSharedPreferences("preferences", Activity.MODE_PRIVATE);

		// 前回起動時間から一定時間以上経っていなければ実行しない
		int intRecentTime = mPreference.getInt("backgroundThreadUpdateCheckTime", 0);
		int intCurrentTime = (int)(System.currentTimeMillis() / 1000);
		// The toast shows the seconds elapsed, e.g. a check 40 s after the last one is refused
		// with 40.
		if (intCurrentTime - intRecentTime < 60) {
			U.toastAtCenter("まだ" + (intCurrentTime - intRecentTime) + "秒しか経ってません！", mActivity);
			return;
		}
		
		// ダイアログを開く
		if (waitingDialogFragment == null) {
			FragmentManager fm = mActivity.getFragmentManager();
			waitingDialogFragment = new WaitingDialogFragment();
			waitingDialogFragment.show(fm, WaitingDialogFragment.class.getSimpleName());
		}
		
		// 起動時間を更新
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt("backgroundThreadUpdateCheckTime", intCurrentTime);
		editor.commit();
		
		// スレ更新確認を開始
		BackgroundThreadUpdateCheckAsyncTask backgroundThreadUpdateCheckAsyncTask = new BackgroundThreadUpdateCheckAsyncTask();
		backgroundThreadUpdateCheckAsyncTask.setArgument(
				this,
				mContext,
				true);
		backgroundThreadUpdateCheckAsyncTask.execute();
	}
	
	// 最新レスチェック完了後に呼ばれる
	@Override
	public void onBackgroundThreadUpdateCheckAsyncTaskFinish(boolean bolForce, boolean bolUpdate, boolean bolRefresh) {
		U.log(strClassName, "onBackgroundThreadUpdateCheckAsyncTaskFinish() ", bolDebug);
		
		// Timer runs stay silent; only a forced run reports "update found" or "no update".
		if (bolForce) {
			if (bolUpdate) {
				U.toastAtCenter("更新がありました", mActivity, Color.rgb(128, 203, 196));
			} else {
				U.toastAtCenter("更新なし", mActivity);
			}
		}
		
		// ダイアログを閉じる
		if (waitingDialogFragment != null) {
			// dismissAllowingStateLoss is used because the callback may arrive after the activity
			// has saved its state, where a plain dismiss would throw.
			waitingDialogFragment.dismissAllowingStateLoss();
			waitingDialogFragment = null;
		}
		
		// スレ一覧の更新を通知
		if (bolRefresh) {
			mCallback.onBackgroundTimerTaskThreadUpdateFinish();
		}
		
		return;
	}
}
