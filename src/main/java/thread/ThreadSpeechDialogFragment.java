/*
 * Reads a thread's responses aloud one after another with Android TextToSpeech, showing the
 * response being spoken in a borderless dialog. The host supplies the activity, context, list,
 * start position and font through setters before showing it. onActivityCreated creates the engine,
 * and onInit configures it, starts a five-second timer and speaks the first response; each
 * finished utterance then advances intPosition and speaks the next, so speech runs as a chain of
 * completion callbacks. Past the list's end it pauses and asks for a reload, and the timer polls
 * for new responses, counts down to further reloads and dismisses after about an hour. All text,
 * list data and highlighting come from the target fragment through the listener interface.
 */
package thread;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.zallatro.futabaviewer.R;
import jp.zallatro.futabaviewer.ThreadTabActivity;

import utility.U;

public class ThreadSpeechDialogFragment extends DialogFragment implements TextToSpeech.OnInitListener {

	/**
	 * Callbacks the target fragment must implement; each request helper below casts
	 * getTargetFragment() to this type and rethrows a ClassCastException with its own message if
	 * that fails.
	 */
	public interface ThreadSpeechDialogFragmentListener {
		public void onFailedSpeechInit();
		public boolean requestIsActiveForSpeech();
		public void requestReloadForSpeech();
		public ArrayList<ThreadResponseData> requestResponseListForSpeech();
		public String requestHeaderTextForSpeech(ThreadResponseData data);
		public String requestResponseHtmlForSpeech(ThreadResponseData data);
		public String requestResponseTextForSpeech(ThreadResponseData data);
		public void requestSetSelection(final int intPosition);
	}

	private boolean bolDebug = false;
	private String strClassName = ThreadSpeechDialogFragment.class.getSimpleName();

	private ThreadTabActivity mActivity;
	private Context mContext;
	private TextToSpeech mTextToSpeech;
	private ArrayList<ThreadResponseData> arrList;
	/**
	 * Index into arrList of the response being spoken; it is -1 until setList supplies a start,
	 * and may sit one past the last index while waiting for new responses.
	 */
	private int intPosition;
	private Typeface customFont;
	private int intFontSize;

	private TextView txvHeader;
	private TextView txvResponse;
	private TextView txvMessage;
	Html.ImageGetter imageGetter;

	/**
	 * Set when speech runs past the end of the list; the timer resumes speaking only while this is
	 * true and the engine is silent.
	 */
	private boolean bolPause;
	/**
	 * Set on detach so that a late onDone callback does not start another utterance.
	 */
	private boolean bolFinish;

	public Timer mTimer;
	public TimerTask mTimerTask;

	/**
	 * Timer ticks left before the next automatic reload; requestReload sets it and each
	 * five-second tick lowers it by one, stopping at zero.
	 */
	private int intRequestReloadIdelCount;

	/**
	 * Ticks since the fragment was created, counting across restarts of the timer; at five seconds
	 * per tick it drives the one-hour auto-dismiss.
	 */
	private int intActiveCount;

	public ThreadSpeechDialogFragment() {
		super();
		U.log(strClassName, "ThreadSpeechDialogFragment()", bolDebug);

		intPosition = -1;
		bolPause = false;
		bolFinish = false;
		intRequestReloadIdelCount = 0;
		intActiveCount = 0;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onInit(int intStatus) {
		// Configuration comes before the first speak so the progress listener is registered before
		// the first utterance can finish.
		if(intStatus == TextToSpeech.SUCCESS) {
			setupTextToSpeechConfig();
			startTimer();
			speech();
		} else {
			onFailedTextToSpeechInit();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Preferenceの取得
		SharedPreferences mSP = getActivity().getSharedPreferences("preferences", Activity.MODE_PRIVATE);
		String strThemeKey = mSP.getString("designTheme", "default");

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.thread_dialog_speech, null, false);

		LinearLayout idThreadDialogSpeechRoot = (LinearLayout)view.findViewById(R.id.idThreadDialogSpeechRoot);
		// The background drawable follows the theme key stored in preferences, "default" if unset.
		idThreadDialogSpeechRoot.setBackgroundResource(U.getBackgroundThreadContextRscIdByThemeKey(strThemeKey));

		// The root takes the full display width in pixels and wraps its height, so mActivity must
		// already be set by setArgument.
		int intWidth = U.getDisplayWidthPx(mActivity);
		int intHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
		idThreadDialogSpeechRoot.setLayoutParams(new LinearLayout.LayoutParams(intWidth, intHeight));

		txvHeader = (TextView)view.findViewById(R.id.idThreadDialogSpeechHeader);
		txvResponse = (TextView)view.findViewById(R.id.idThreadDialogSpeechResponse);
		txvMessage = (TextView)view.findViewById(R.id.idThreadDialogSpeechMessage);

		if(customFont != null) {
			txvHeader.setTypeface(customFont);
			txvResponse.setTypeface(customFont);
			txvMessage.setTypeface(customFont);
		}
		// The header is drawn two size units smaller than the response and message text.
		txvHeader.setTextSize(intFontSize-2);
		txvResponse.setTextSize(intFontSize);
		txvMessage.setTextSize(intFontSize);

		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		// Moves the window 35 dp, converted to pixels, along the vertical axis from its default
		// position.
		layoutParams.y = U.dpi2px(getActivity(), 35);
		dialog.getWindow().setAttributes(layoutParams);

	    return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The engine is created here, after onCreateDialog has looked up the text views, so onInit
		// and the timer never touch views that do not exist yet.
		super.onActivityCreated(savedInstanceState);

		// TextToSpeechの設定
		setupTextToSpeech();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// The flag is raised before stopping the engine so an onDone delivered during stop()
		// cannot call speech() on a shut-down engine.
		bolFinish = true;

		if(mTextToSpeech != null) {
			mTextToSpeech.stop();
			mTextToSpeech.shutdown();
		}

		cancelTimer();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change closes the dialog instead of rebuilding it; onDetach then stops
		// speech and the timer.
		dismiss();
	}

	/**
	 * Must be called before showing: mActivity is used for the width and for posting to the UI
	 * thread, and mContext is used to create the engine.
	 */
	public void setArgument(ThreadTabActivity activity, Context context) {
		mActivity = activity;
		mContext = context;
	}

	/**
	 * The list is held by reference, and speaking starts at position.
	 */
	public void setList(ArrayList<ThreadResponseData> list, int position) {
		arrList = list;
		intPosition = position;
	}

	public void setFont(Typeface font, int fontSize) {
		customFont = font;
		intFontSize = fontSize;
	}

	public void setupTextToSpeech() {
        mTextToSpeech = new TextToSpeech(mContext, this);
	}

	public void setupTextToSpeechConfig() {
		// Japanese voice at normal speed.
		mTextToSpeech.setLanguage(Locale.JAPANESE);
		mTextToSpeech.setSpeechRate(1.0f);
		mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String strID) {
			}

			@Override
			public void onDone(String strID) {
				// onDone arrives on an engine thread, not the UI thread; it moves to the next
				// response and speaks it, which keeps the chain going until the list ends.
				if(bolFinish == false) {
					intPosition++;
					speech();
				}
			}

			@Override
			public void onError(String strID) {
			}
		});
	}

	private void onFailedTextToSpeechInit() {
		try {
			ThreadSpeechDialogFragmentListener callback = (ThreadSpeechDialogFragmentListener)getTargetFragment();
			callback.onFailedSpeechInit();

		} catch (ClassCastException e) {
			throw new ClassCastException("Calling fragment must implement interface");
		}
	}

	private void speech() {
		// With a valid index it builds speakable text, queues it, moves the highlight and redraws;
		// past the end it pauses and, if the thread is still active, asks for a reload.
		int intLastIndex = (arrList.size()-1);
		if(intPosition <= intLastIndex) {
			String strSpeech = "";
			// The plain text gets two substitutions before being split into lines.
			String[] arrText = requestResponseText(arrList.get(intPosition))
					.replace("好き", "スキ")
					.replace("…", "　")
					.split("\n");
			for(String strLine : arrText) {
				if(strLine.length() == 0
					||	strLine.indexOf(">") == 0
					||	strLine.indexOf("[") == 0
					||	strLine.indexOf("http") != -1
					||	strLine.indexOf("ｷﾀ━━━(ﾟ∀ﾟ)━━━!!") == 0
					||	strLine.indexOf("このスレの書き込みはＩＰアドレスが表示されます。") == 0
					||	strLine.indexOf("このスレは古いので、もうすぐ消えます。") == 0
					||	strLine.indexOf("スレッドを立てた人によって削除されました") == 0
					||	strLine.indexOf("書き込みをした人によって削除されました") == 0
					||	strLine.indexOf("削除依頼によって隔離されました") == 0
					||	strLine.indexOf("削除された記事が") == 0) {

					// 読み飛ばし

				} else {
					strSpeech += strLine + "\n";
				}
			}
			// Empty text or a hidden response (bolDisplay false) is spoken as one full-width
			// space, so an utterance is still queued and its onDone still advances to the next
			// item.
			if(strSpeech.length() == 0 || arrList.get(intPosition).bolDisplay == false) {
				strSpeech = "　";
			}

			// QUEUE_FLUSH drops anything still queued; the utterance id is the position as text,
			// which onDone ignores.
			mTextToSpeech.speak(strSpeech, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(intPosition));

			// ハイライトの移動
			requestSetSelection();

			// 画面更新
			updateView(arrList.get(intPosition));

		} else {
			// The timer sees this flag and resumes once new responses appear.
			bolPause = true;

			// すでに消されているかチェック
			if(requestIsActiveForSpeech()) {

				// 再読み込み
				requestReload();

			}
		}
	}

	private void requestSetSelection() {
		try {
			final ThreadSpeechDialogFragmentListener callback = (ThreadSpeechDialogFragmentListener)getTargetFragment();
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// intPosition is read when the runnable runs on the UI thread, not when it is
					// posted, and is passed shifted up by one.
					callback.requestSetSelection(intPosition+1);
				}
			});

		} catch(ClassCastException e) {
			throw new ClassCastException("Calling fragment must implement interface");
		}
	}

	public boolean requestIsActiveForSpeech() {
		try {
			ThreadSpeechDialogFragmentListener callback = (ThreadSpeechDialogFragmentListener)getTargetFragment();
			return callback.requestIsActiveForSpeech();

		} catch (ClassCastException e) {
			throw new ClassCastException("Calling fragment must implement interface");
		}
	}

	public void requestReload() {

		// Also restarts the countdown, so the timer waits a full minute before reloading again.
		intRequestReloadIdelCount = 12; // 1分(12*5s=60s)

		try {
			final ThreadSpeechDialogFragmentListener callback = (ThreadSpeechDialogFragmentListener)getTargetFragment();
			// The views and the reload are handled on the UI thread because callers run on the
			// engine or timer thread.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {

					// 画面更新
					txvHeader.setVisibility(View.GONE);
					txvResponse.setVisibility(View.GONE);
					txvMessage.setVisibility(View.VISIBLE);
					txvMessage.setText("リロード中");

					// 呼び出し元にリロードさせる
					callback.requestReloadForSpeech();
				}
			});

		} catch (ClassCastException e) {
			throw new ClassCastException("Calling fragment must implement interface");
		}
	}

	public void requestList() {
		try {
			ThreadSpeechDialogFragmentListener callback = (ThreadSpeechDialogFragmentListener)getTargetFragment();
			// Replaces the list with the listener's current one while keeping intPosition, so
			// responses appended after a reload are picked up at the index where speech stopped.
			arrList = callback.requestResponseListForSpeech();

		} catch (ClassCastException e) {
			throw new ClassCastException("Calling fragment must implement interface");
		}
	}

	public void setImageGetter(Html.ImageGetter getter) {
		imageGetter = getter;
	}

	private void updateView(final ThreadResponseData data) {
		// Runs on the UI thread and reads intPosition and arrList when it executes; hidden
		// responses get an empty header and body.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			   	// 画面更新
				txvHeader.setText(data.bolDisplay ? U.fromHtml(requestHeaderText(data), imageGetter) : "");
				txvHeader.setVisibility(View.VISIBLE);

				// 不要な行を除外
				String strResponseText = "";
				// The HTML version is filtered with a similar set of notice lines plus the "消滅："
				// prefix and empty lines, independently of the spoken text.
				String[] arrText = requestResponseHtml(data).split("\n");
				int intCount = 0;
				for(String strLine : arrText) {
					intCount++;
					if(strLine.indexOf("このスレは古いので、もうすぐ消えます。") != 0
						&& strLine.indexOf("このスレの書き込みはＩＰアドレスが表示されます。") != 0
						&& strLine.indexOf("スレッドを立てた人によって削除されました") != 0
						&& strLine.indexOf("書き込みをした人によって削除されました") != 0
						&& strLine.indexOf("削除依頼によって隔離されました") != 0
						&& strLine.indexOf("消滅：") != 0
						&& strLine.indexOf("削除された記事が") != 0
						&& strLine.length() != 0) {

						if(! (intPosition == arrList.size()-1
								&& intCount > arrText.length-3
								&& strLine.indexOf("<br>") == 0)) { // 最後が折り返しでない場合処理
							strResponseText += strLine + "\n";
						}
					}
				}
				// Every response except the last gets a trailing "<br>".
				if(intPosition != arrList.size()-1) {
					strResponseText += "<br>";
				}

				// 画面更新
				txvResponse.setText(data.bolDisplay ? U.fromHtml(strResponseText) : "");
				txvResponse.setVisibility(View.VISIBLE);
				txvMessage.setVisibility(View.GONE);
			}
		});
	}

	private String requestHeaderText(ThreadResponseData data) {
		try {
			ThreadSpeechDialogFragmentListener callback = (ThreadSpeechDialogFragmentListener)getTargetFragment();
			return callback.requestHeaderTextForSpeech(data);

		} catch (ClassCastException e) {
			throw new ClassCastException("Calling fragment must implement interface");
		}
	}

	private String requestResponseHtml(ThreadResponseData data) {
		try {
			ThreadSpeechDialogFragmentListener callback = (ThreadSpeechDialogFragmentListener)getTargetFragment();
			return callback.requestResponseHtmlForSpeech(data);

		} catch (ClassCastException e) {
			throw new ClassCastException("Calling fragment must implement interface");
		}
	}

	private String requestResponseText(ThreadResponseData data) {
		try {
			ThreadSpeechDialogFragmentListener callback = (ThreadSpeechDialogFragmentListener)getTargetFragment();
			return callback.requestResponseTextForSpeech(data);

		} catch (ClassCastException e) {
			throw new ClassCastException("Calling fragment must implement interface");
		}
	}

	/**
	 * Any previous timer is cancelled first so only one timer ever calls task(); the new one fires
	 * immediately and then every 5000 ms on its own background thread.
	 */
	private void startTimer() {
		if(mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}

		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			public void run() {
				task();
			}
		};

		mTimer.schedule(mTimerTask, 0, 5000);
	}

	private void cancelTimer() {
		if(mTimer != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}

		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Runs on the timer thread, so all view changes below are posted to the UI thread.
	 */
	private void task() {
		intActiveCount++;

		// 1時間で自動Dismiss
		if(intActiveCount * 5 > 3600) {
			dismiss();
		}

		if(intRequestReloadIdelCount > 0) {
			intRequestReloadIdelCount--;
		}

		// Acts only when the engine is silent and paused. If the thread is gone it shows a
		// message; if the list has grown it resumes; otherwise it refetches the list, and if still
		// nothing is new it reloads at zero or shows the remaining seconds, count times 5, such as
		// 30 for a count of 6.
		if(mTextToSpeech.isSpeaking() == false && bolPause == true) {
			// すでに消されているかチェック
			if(requestIsActiveForSpeech()) {

				int intLastIndex = (arrList.size()-1);
				if(intPosition <= intLastIndex) {
					bolPause = false;
					speech();

				} else {
					requestList();

					intLastIndex = (arrList.size()-1);
					if(intPosition <= intLastIndex) {
						bolPause = false;
						speech();

					} else {
						if(intRequestReloadIdelCount == 0) {
							// 再読み込み
							requestReload();
						} else {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateMessage("自動リロードまで" + intRequestReloadIdelCount*5 + "秒");
								}
							});
						}
					}
				}
			} else {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateMessage("スレッドが落ちています");
					}
				});
			}
		}
	}

	/**
	 * Touches views directly, so callers off the UI thread must post it there.
	 */
	private void updateMessage(String strMessage) {
		txvHeader.setVisibility(View.GONE);
		txvResponse.setVisibility(View.GONE);
		txvMessage.setVisibility(View.VISIBLE);
		txvMessage.setText(strMessage);
	}
}
