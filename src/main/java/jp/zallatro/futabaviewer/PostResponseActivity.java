/*
 * Hosts the reply form for one thread. It loads a saved draft by thread URL and lets the user edit
 * the comment, name, email, subject and delete key, attach an image or video, and send through one
 * of two async tasks, chosen by whether a file is attached. Toolbar buttons are built from stored
 * keys, with an overflow menu for the rest, and they feed helpers that add a file, drawing, voice
 * text, network info, device info or an uploader file name to the form. Picker, voice and drawing
 * results come back through onActivityResult, while dialog fragments and async tasks report back
 * through the listener methods below. A shared PostData holds the form state: it is filled from
 * the widgets before sending or leaving, saved on back, deleted on discard or success, and
 * restored from a start-up clone on reset. A flag set before a send and cleared by its callbacks
 * blocks new sends and file pickers until the send ends.
 */
package jp.zallatro.futabaviewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Size;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import common.CookieManager;
import common.WaitingDialogFragment;
import common.WifiConnectionWatcher;

import database.DatabaseQuery;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import post.PostAttachPreviewDialogFragment;
import post.PostConfirmDialogFragment;
import post.PostData;
import post.PostDiscardDialogFragment;
import post.PostImageCompressAsyncTask;
import post.PostImageCompressDialogFragment;
import post.PostNetworkInfoAsyncTask;
import post.PostResponseAsyncTask;
import post.PostResponseAttachAsyncTask;
import post.PostToolbarData;
import post.PostUpsSearchAsyncTask;
import post.PostUpsUploadByUriAsyncTask;
import post.PostUpsUploadByUriDialogFragment;

import thread.ThreadData;

import utility.D;
import utility.U;

/**
 * The listener interfaces are implemented by the callback methods further down, through which the
 * async tasks and dialog fragments report results; those callbacks update mPostData, the widgets
 * and the in-progress flags.
 */
@SuppressLint("NewApi")
public class PostResponseActivity extends ActionBarActivity implements
											   PostResponseAsyncTask.PostResponseAsyncTaskListener,
											   PostResponseAttachAsyncTask.PostResponseAttachAsyncTaskTasklistener,
											   PostUpsUploadByUriDialogFragment.PostUpsUploadByUriDialogFragmentListener,
											   PostUpsUploadByUriAsyncTask.PostUpsUploadByUriAsyncTasklistener,
											   PostUpsSearchAsyncTask.PostUpsSearchAsyncTasklistener,
											   PostImageCompressDialogFragment.PostImageCompressDialogFragmentListener,
											   PostImageCompressAsyncTask.PostImageCompressAsyncTasklistener,
											   PostConfirmDialogFragment.PostConfirmClickListener,
											   PostDiscardDialogFragment.PostDiscardClickListener,
											   PostNetworkInfoAsyncTask.PostNetworkInfoAsyncTaskListener,
											   WifiConnectionWatcher.WifiConnectionWatcherListener {

	private boolean bolDebug = false;
	private String strClassName = PostResponseActivity.class.getSimpleName();

	/**
	 * Application context, used for database queries, DocumentFile lookups and tasks; dialogs,
	 * toasts and activity starts use this activity instead.
	 */
	private Context mContext;
	SharedPreferences mPreference;
	/**
	 * Kept for the activity's life; createCustomToolbar, createToolbarOverflowMenu and initWidget
	 * open their own local DatabaseQuery instances instead.
	 */
	private DatabaseQuery dbQuery;
	private String strThemeKey;
	private boolean bolPostConfirm;					// 送信確認が有効かどうか
	/**
	 * Set true right before a send task starts and set false by onTaskFinished, onTaskCancelled
	 * and onPostResponseAttachFinished; while true, postResponseData and both file pickers refuse
	 * with a toast.
	 */
	private boolean bolPostAsyncTaskExecute = false;	// 送信タスクの実行状態
	/**
	 * Checked before starting the network-info task and set false in that task's finish callback.
	 */
	private boolean bolNetworkAsyncTaskExecute = false;	//	回線情報追記タスクの実行状態
	/**
	 * Written by the Wi-Fi watcher, forced false when the network-info host is a mobile provider,
	 * and passed to CookieManager after a post to the may /b/ board.
	 */
	private boolean bolWifiConnection = false;			// 現在の全体の接続状態

	/**
	 * Current form state; its text fields are copied from the widgets only when sending or
	 * leaving, so between those moments the widgets hold newer text while the attachment URI lives
	 * only here.
	 */
	private PostData mPostData;
	/**
	 * Snapshot cloned right after loading; onClickResetMenu clones it back into mPostData.
	 */
	private PostData mPostDataRestore;

	private ActionBar mActionBar;
	private LinearLayout mCustomToolbar;
	/**
	 * Registered as a broadcast receiver in onResume and unregistered in onPause, so it reports
	 * only while the activity is in the foreground.
	 */
	WifiConnectionWatcher mWifiConnectionWatcher;

	private ImageButton mImageButtonAttach;
	private TextView mTextViewAttachFileName;
	private TextView mTextViewAlert;
	/**
	 * Assigned only when the attach key is on the toolbar, so code that swaps its icon checks it
	 * for null first.
	 */
	private ImageButton mImageButtonToolbarAttach;
	private TextView mTextViewCommentCount;
	private EditText mEditTextComment;
	private EditText mEditTextName;
	private EditText mEditTextEmail;
	private Button mButtonEmailId;
	private Button mButtonEmailIp;
	private Button mButtonEmailSage;
	private EditText mEditTextSubject;
	private EditText mEditTextDeleteKey;
	private WaitingDialogFragment mWaitingDialog = null;	// うｐろだアップロード用待ちダイアログ


	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int intResId, boolean bolFirst) {
		super.onApplyThemeResource(theme, intResId, bolFirst);
	}

	/**
	 * The setup calls run in a fixed order: setupIntentData fills mPostData, which initWidget and
	 * applyResponseData read; setupConfig reads strThemeKey before setupTheme uses it; setupTheme
	 * calls setContentView, which every later findViewById depends on; and initWidget attaches the
	 * comment watcher before applyResponseData sets the text, so the line and byte count reflect
	 * the loaded draft.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		U.log(strClassName, "onCreate()", bolDebug);
		super.onCreate(savedInstanceState);

		/* 投稿レス画面起動 */
		mContext = getApplicationContext();
		mPreference = getSharedPreferences("preferences", MODE_PRIVATE);
		dbQuery = new DatabaseQuery(mContext);
		mWifiConnectionWatcher = new WifiConnectionWatcher();
		// The watcher reports connection changes back through onChangeWifiConnection.
		mWifiConnectionWatcher.setListener(this);

		setupIntentData();
		setupConfig();
		setupTheme();
		setupActionBar();
		setupToolbar();

		initWidget();
		applyResponseData();
	}

	/* OnResumeイベント */
	@Override
	public void onResume() {
		// COOKIE設定
		CookieManager.getInstance().setupPreference(getApplicationContext());
		// カスタムツールバー生成
		if (mCustomToolbar != null) {
			// The toolbar was already built in onCreate, so this rebuild mainly picks up toolbar
			// keys changed in PostToolbarActivity; the old buttons are removed first, so no
			// duplicates pile up.
			createCustomToolbar();
		}

		// WIFIステータス監視
		IntentFilter intentFilter = new  IntentFilter();
		// Only Wi-Fi state-change broadcasts reach the watcher; the registration is undone in
		// onPause, and the pair must stay balanced because unregisterReceiver throws for a
		// receiver that is not registered.
		intentFilter.addAction("android.net.wifi.STATE_CHANGE");
		registerReceiver(mWifiConnectionWatcher, intentFilter);

		super.onResume();
	}

	/* メニュー生成 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setupMenu(menu);
		return true;
	}
	/* アクティビティ結果処理 */
	@Override
	protected void onActivityResult(int intRequestCode, int intResultCode, Intent intent) {
		super.onActivityResult(intRequestCode, intResultCode, intent);
		// A null intent, as when a picker is backed out of, skips every branch; the two
		// file-picker branches act on any result code as long as data came back, while voice and
		// drawing also require their success codes.
		if (intent != null) {
			if (intRequestCode == D.VAL.INTENT.REQUEST_CODE.SELECT_FILE) {
				// 画像選択
				Uri uri = intent.getData();
				prepareFileAttach(uri);
			}
			if (intRequestCode == D.VAL.INTENT.REQUEST_CODE.UPS_UPLOAD) {
				// うｐ画像選択
				Uri uri = intent.getData();
				prepareUpsUploadByUri(uri);
			}
			if (intRequestCode == D.VAL.INTENT.REQUEST_CODE.VOICE_INPUT && intResultCode == RESULT_OK) {
				// 音声入力完了
				setResultVoiceInputIntent(intent);
			}
			if (intRequestCode == D.VAL.INTENT.REQUEST_CODE.DRAWING && intResultCode == D.VAL.INTENT.RESULT_CODE.POST_DRAWING_COMPLETE) {
				// ペイント完了
				setResultDrawingIntent(intent);
			}
		}
	}

	/* WIFI接続状態を記録　*/
	@Override
	public void onChangeWifiConnection(boolean bolConnect) {
		// Also called from onPostNetworkInfoAsyncTaskFinish with false.
		bolWifiConnection = bolConnect;
	}

	/* OnPause */
	@Override
	public void onPause() {
		super.onPause();
		// WiFi監視を停止
		unregisterReceiver(mWifiConnectionWatcher);
	}

	/* メニュー処理 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item with order 0 saves the draft and finishes before the id switch is checked; the
		// call to super still runs afterwards.
		if (item.getOrder() == 0) {
			// 戻る
			returnResponseData();
		}
		switch (item.getItemId()) {
			case R.id.idMenuCommonHelp:
				createHelpIntent();
				break;
			case R.id.idMenuPostToolbar:
				createPostToolbarIntent();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/* Key押下イベント */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Only the key-up of Back is consumed: the draft is saved and the activity finishes with
		// the back-data result, and returning true keeps the event from the default back handling.
		// Key-down events and all other keys pass to super.
		switch (e.getAction()) {
			case KeyEvent.ACTION_UP:
				switch (e.getKeyCode()) {
					case KeyEvent.KEYCODE_BACK:
						// 戻る キーコード
						returnResponseData();
						return true;
				}
				break;
		}
		return super.dispatchKeyEvent(e);
	}

	/* インテントデータを設定 */
	private void setupIntentData() {
		// インテントデータ取得
		Intent intent = getIntent();
		if (intent != null) {
			// A fresh PostData receives the extras, but only its thread URL is used: the draft
			// read from the database by that URL replaces the object, the saved common delete key
			// then overrides the draft's key, and a clone is kept as the reset snapshot.
			mPostData = new PostData();
			mPostData.strThreadUrl = intent.getStringExtra("strThreadUrl");
			mPostData.strBoardKey = intent.getStringExtra("strBoardKey");
			// DBから取得
			mPostData = dbQuery.getThreadPostByUrl(mPostData.strThreadUrl);
			// グローバル設定をセット
			mPostData.strPostDeleteKey = mPreference.getString("commonPostDeleteKey", "");
			// クローンを作成
			mPostDataRestore = mPostData.clone();
		} else {
			// インテントがなければ閉じる
			U.toast("データが取得できません", this);
			// finish only schedules the close; onCreate still goes on to the remaining setup calls
			// after this method returns.
			finish();
		}
	}

	// 設定をセット
	private void setupConfig() {
		// テーマキー、送信確認有効
		strThemeKey = mPreference.getString("designTheme", "default");
		// Defaults are theme "default" and confirmation on, so without saved settings a confirm
		// dialog appears before each send.
		bolPostConfirm = mPreference.getBoolean("controlPostConfirm", true);
	}

	// テーマをセット
	private void setupTheme() {
		// ステータス、ナビバーカラー
		Window window = getWindow();
		// This flag lets the status and navigation bar colors set below take effect; the
		// navigation bar is colored only when the designNavigationBar preference is on.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));
		if (mPreference.getBoolean("designNavigationBar", false)) {
			window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));
		}
		// テーマをセット
		setTheme(U.getThemeRscIdByThemeKey(strThemeKey));
		// setTheme comes before setContentView so the inflated layout uses the chosen theme.
		setContentView(R.layout.activity_post_response);
		// 背景カラー
		ScrollView ll = (ScrollView) findViewById(R.id.idPostResponseScrollViewRoot);
		ll.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));
	}

	// アクションバー設定
	private void setupActionBar() {
		// The title set here is replaced in initWidget by the thread title when one is stored, and
		// is set back to this text after a send finishes or is cancelled.
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setElevation(0.0f);
		mActionBar.setTitle("レス送信モード");
	}

	// メニュー設定
	private void setupMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.post_menu, menu);
	}

	// カスタムツールバー生成
	private void setupToolbar() {
		createCustomToolbar();
	}

	// カスタムツールバーを作り直す
	private void createCustomToolbar() {
		// Clearing the container first lets this run again from onResume without stacking buttons.
		mCustomToolbar = (LinearLayout) findViewById(R.id.idPostResponseCustomToolbar);
		mCustomToolbar.removeAllViews();
		mCustomToolbar.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));

		// ツールバーを配置
		LinearLayout.LayoutParams layoutPrms = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.MATCH_PARENT
		);
		// Width 0 with weight 1 gives every button, the overflow one included, an equal share of
		// the row; e.g. four buttons each take a quarter.
		layoutPrms.weight = 1.0f;
		final int intPadding = U.dpi2px(mContext,5);

		// A local instance that shadows the field, closed right after both lists are read.
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		ArrayList<String> arrToolbarKeyList = dbQuery.getPostToolbarKeyList();
		ArrayList<PostToolbarData> arrToolbarAllList =dbQuery.getPostToolbarList();
		dbQuery.close();

		// 設定されたツールバーボタンを表示
		if (arrToolbarKeyList.size() > 0) {
			// Buttons appear in the stored key order; a key matching none of the nine names adds
			// nothing, and a repeated key adds its button again.
			for (String strKey : arrToolbarKeyList) {
				// 送信
				if (strKey.equals("send")) {
					ImageButton btnSend = new ImageButton(this);
					btnSend.setImageResource(R.drawable.menu_ico_post_send);
					btnSend.setScaleType(ImageView.ScaleType.FIT_CENTER);
					btnSend.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnSend.setPadding(0, intPadding, 0, intPadding);
					btnSend.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickSendMenu();
						}
					});
					mCustomToolbar.addView(btnSend, layoutPrms);
				}

				// 添付
				if (strKey.equals("attach")) {
					// Kept in a field so clearAttachImage can reset its icon later.
					mImageButtonToolbarAttach = new ImageButton(this);
					mImageButtonToolbarAttach.setImageResource(R.drawable.menu_ico_post_attach);
					mImageButtonToolbarAttach.setScaleType(ImageView.ScaleType.FIT_CENTER);
					mImageButtonToolbarAttach.setBackgroundResource(R.drawable.bg_toolbar_button);
					mImageButtonToolbarAttach.setPadding(0, intPadding, 0, intPadding);
					mImageButtonToolbarAttach.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickAttachMenu();
						}
					});
					// With a file already attached the icon shows the clear state, matching
					// onClickAttachMenu, which then clears rather than opens the picker.
					if (isAttachExist()) {
						mImageButtonToolbarAttach.setImageResource(R.drawable.menu_ico_post_attach_clear);
					}
					mCustomToolbar.addView(mImageButtonToolbarAttach, layoutPrms);
				}

				// パレット
				if (strKey.equals("pallete")) {
					ImageButton btnPallete = new ImageButton(this);
					btnPallete.setImageResource(R.drawable.menu_ico_post_pallete);
					btnPallete.setScaleType(ImageView.ScaleType.FIT_CENTER);
					btnPallete.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnPallete.setPadding(0, intPadding, 0, intPadding);
					btnPallete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							createPostDrawing();
						}
					});
					mCustomToolbar.addView(btnPallete, layoutPrms);
				}

				// SIO
				if (strKey.equals("sio")) {
					ImageButton btnUps = new ImageButton(this);
					btnUps.setImageResource(R.drawable.menu_ico_post_ups);
					btnUps.setScaleType(ImageView.ScaleType.FIT_CENTER);
					btnUps.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnUps.setPadding(0, intPadding, 0, intPadding);
					btnUps.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							createUpsImageUrlIntent();
						}
					});
					mCustomToolbar.addView(btnUps, layoutPrms);
				}

				// 音声入力
				if (strKey.equals("voice_input")) {
					ImageButton btnVoiceInput = new ImageButton(this);
					btnVoiceInput.setImageResource(R.drawable.menu_ico_post_voice_input);
					btnVoiceInput.setScaleType(ImageView.ScaleType.FIT_CENTER);
					btnVoiceInput.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnVoiceInput.setPadding(0, intPadding, 0, intPadding);
					btnVoiceInput.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							createVoiceInputDialog();
						}
					});
					mCustomToolbar.addView(btnVoiceInput, layoutPrms);
				}

				// 回線情報
				if (strKey.equals("network_info")) {
					ImageButton btnNetInfo = new ImageButton(this);
					btnNetInfo.setImageResource(R.drawable.menu_ico_post_network_info);
					btnNetInfo.setScaleType(ImageView.ScaleType.FIT_CENTER);
					btnNetInfo.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnNetInfo.setPadding(0, intPadding, 0, intPadding);
					btnNetInfo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							createNetworkInfoAsynvTask();
						}
					});
					mCustomToolbar.addView(btnNetInfo, layoutPrms);
				}

				// 端末情報
				if (strKey.equals("model_info")) {
					ImageButton btnModel = new ImageButton(this);
					btnModel.setImageResource(R.drawable.menu_ico_post_model_info);
					btnModel.setScaleType(ImageView.ScaleType.FIT_CENTER);
					btnModel.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnModel.setPadding(0, intPadding, 0, intPadding);
					btnModel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickModelInfoMenu();
						}
					});
					mCustomToolbar.addView(btnModel, layoutPrms);
				}

				// リセット
				if (strKey.equals("reset")) {
					ImageButton btnReset = new ImageButton(this);
					btnReset.setImageResource(R.drawable.menu_ico_post_reset);
					btnReset.setScaleType(ImageView.ScaleType.FIT_CENTER);
					btnReset.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnReset.setPadding(0, intPadding, 0, intPadding);
					btnReset.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickResetMenu();
						}
					});
					mCustomToolbar.addView(btnReset, layoutPrms);
				}

				// 破棄
				if (strKey.equals("discard")) {
					ImageButton btnDiscard = new ImageButton(this);
					btnDiscard.setImageResource(R.drawable.menu_ico_post_discard);
					btnDiscard.setScaleType(ImageView.ScaleType.FIT_CENTER);
					btnDiscard.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnDiscard.setPadding(0, intPadding, 0, intPadding);
					btnDiscard.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							createDiscardConfirmDialog();
						}
					});
					mCustomToolbar.addView(btnDiscard, layoutPrms);
				}
			}
		}

		// その他ボタン
		if (arrToolbarAllList.size() != arrToolbarKeyList.size()) {
			// The overflow button is added whenever the number of configured keys differs from the
			// number of all toolbar entries; e.g. 5 configured of 9 adds it, 9 of 9 does not.
			ImageButton btnOther = new ImageButton(this);
			btnOther.setImageResource(R.drawable.menu_ico_post_toolbar_other);
			btnOther.setScaleType(ImageView.ScaleType.FIT_CENTER);
			btnOther.setBackgroundResource(R.drawable.bg_toolbar_button);
			btnOther.setPadding(0, intPadding, 0, intPadding);
			btnOther.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View btnView) {
					createToolbarOverflowMenu(btnView);
				}
			});
			mCustomToolbar.addView(btnOther, layoutPrms);
		}
	}

	// 「その他ボタン」のメニューを生成
	private void createToolbarOverflowMenu(View btnView) {
		// Built fresh on each tap, so it reflects the keys and attachment state at tap time.
		PopupMenu popup = new PopupMenu(this, btnView);
		popup.inflate(R.menu.post_toolbar_overflow);

		// The keys are read again rather than reused from toolbar creation, so the hidden set
		// matches the database when the menu opens.
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		ArrayList<String> arrToolbarKeyList = dbQuery.getPostToolbarKeyList();
		dbQuery.close();

		// ツールバーに表示済みの項目を調べる
		boolean bolSend = false, bolAttach = false, bolPallete = false, bolUps = false;
		boolean bolVoiceInput = false, bolNetworkInfo = false, bolModelInfo = false;
		boolean bolReset = false, bolDiscard = false;
		if (arrToolbarKeyList.size() > 0) {
			for (String strKey : arrToolbarKeyList) {
				if (strKey.equals("send")) {
					bolSend = true;
				}
				if (strKey.equals("attach")) {
					bolAttach = true;
				}
				if (strKey.equals("pallete")) {
					bolPallete = true;
				}
				if (strKey.equals("sio")) {
					bolUps = true;
				}
				if (strKey.equals("voice_input")) {
					bolVoiceInput = true;
				}
				if (strKey.equals("network_info")) {
					bolNetworkInfo = true;
				}
				if (strKey.equals("model_info")) {
					bolModelInfo = true;
				}
				if (strKey.equals("reset")) {
					bolReset = true;
				}
				if (strKey.equals("discard")) {
					bolDiscard = true;
				}
			}
		}

		// Each entry already shown as a toolbar button is hidden, leaving only the actions the
		// toolbar lacks.
		Menu popupMenu = popup.getMenu();
		if (bolSend) {
			popupMenu.findItem(R.id.idMenuPostToolbarSend).setVisible(false);
		}
		if (bolAttach) {
			popupMenu.findItem(R.id.idMenuPostToolbarAttach).setVisible(false);
		}
		if (bolPallete) {
			popupMenu.findItem(R.id.idMenuPostToolbarPallete).setVisible(false);
		}
		if (bolUps) {
			popupMenu.findItem(R.id.idMenuPostToolbarUps).setVisible(false);
		}
		// The attach entry's title follows the attachment state, so the same entry reads as clear
		// while a file is attached.
		popupMenu.findItem(R.id.idMenuPostToolbarAttach).setTitle(isAttachExist() ? getString(R.string.menu_post_attach_clear) : getString(R.string.menu_post_attach));
		if (bolAttach) {
			popupMenu.findItem(R.id.idMenuPostToolbarAttach).setVisible(false);
		}
		if (bolVoiceInput) {
			popupMenu.findItem(R.id.idMenuPostToolbarVoiceInput).setVisible(false);
		}
		if (bolNetworkInfo) {
			popupMenu.findItem(R.id.idMenuPostToolbarNetworkInfo).setVisible(false);
		}
		if (bolModelInfo) {
			popupMenu.findItem(R.id.idMenuPostToolbarModelInfo).setVisible(false);
		}
		if (bolReset) {
			popupMenu.findItem(R.id.idMenuPostToolbarReset).setVisible(false);
		}
		if (bolDiscard) {
			popupMenu.findItem(R.id.idMenuPostToolbarDiscard).setVisible(false);
		}

		// Item clicks route to the same handlers as the toolbar buttons; returning true marks each
		// click as handled.
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.idMenuPostToolbarSend:
						onClickSendMenu();
						break;
					case R.id.idMenuPostToolbarAttach:
						onClickAttachMenu();
						break;
					case R.id.idMenuPostToolbarPallete:
						createPostDrawing();
						break;
					case R.id.idMenuPostToolbarUps:
						createUpsImageUrlIntent();
						break;
					case R.id.idMenuPostToolbarVoiceInput:
						createVoiceInputDialog();
						break;
					case R.id.idMenuPostToolbarNetworkInfo:
						createNetworkInfoAsynvTask();
						break;
					case R.id.idMenuPostToolbarModelInfo:
						onClickModelInfoMenu();
						break;
					case R.id.idMenuPostToolbarReset:
						onClickResetMenu();
						break;
					case R.id.idMenuPostToolbarDiscard:
						createDiscardConfirmDialog();
						break;
				}
				return true;
			}
		});
		popup.show();
	}

	/* UI表示設定 */
	private void initWidget() {
		// タイトルをセット
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		// The action bar keeps its default title when no thread title is stored or it is empty.
		ThreadData threadData = dbQuery.getThreadTabByUrl(mPostData.strThreadUrl);
		if (threadData.strTitle != null && threadData.strTitle.length() > 0) {
			mActionBar.setTitle(threadData.strTitle);
		}

		// アラート
		mTextViewAlert = (TextView) findViewById(R.id.idPostAlert);
		mTextViewAlert.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));

		// コメント
		mEditTextComment = (EditText) findViewById(R.id.idPostEditTextComment);
		mEditTextComment.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			// Runs after every edit, including the setText calls from applyResponseData and the
			// append helpers, so the count and warning always follow the field.
			@Override public void afterTextChanged(Editable s) {
				updateCountCommentStatus(s.toString());
			}
		});
		mEditTextComment.requestFocus();

		mTextViewCommentCount = (TextView) findViewById(R.id.idPostCommentCount);
		// Placeholder until the first text change reaches the watcher.
		mTextViewCommentCount.setText("0行 0バイト");

		// 添付
		mImageButtonAttach = (ImageButton) findViewById(R.id.idPostButtonAttach);
		mImageButtonAttach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the preview opens a viewer for the current attachment.
				createAttachPreviewDialog();
			}
		});
		mTextViewAttachFileName = (TextView) findViewById(R.id.idPostAttachFileName);

		// 名前
		mEditTextName = (EditText) findViewById(R.id.idPostEditTextName);
		// メール
		mEditTextEmail = (EditText) findViewById(R.id.idPostEditTextEmail);
		// IDボタン
		mButtonEmailId = (Button) findViewById(R.id.idPostButtonEmailId);
		// Each of the ID, IP and sage buttons replaces the whole email field with its fixed text
		// rather than appending.
		mButtonEmailId.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditTextEmail.setText("id表示");
			}
		});
		// IPボタン
		mButtonEmailIp = (Button) findViewById(R.id.idPostButtonEmailIp);
		mButtonEmailIp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditTextEmail.setText("ip表示");
			}
		});
		// SAGEボタン
		mButtonEmailSage = (Button) findViewById(R.id.idPostButtonEmailSage);
		mButtonEmailSage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditTextEmail.setText("sage");
			}
		});
		// 題名
		mEditTextSubject = (EditText) findViewById(R.id.idPostEditTextSubject);
		// 削除キー
		mEditTextDeleteKey = (EditText) findViewById(R.id.idPostEditTextDeleteKey);
	}

	// ウィジェットの活性状態設定
	private void setWidgetEable(boolean bolEnabled) {
		// Toggles the editable fields and the preview button; called with false before a send and
		// with true when a send ends.
		mEditTextComment.setEnabled(bolEnabled);
		mImageButtonAttach.setEnabled(bolEnabled);
		mEditTextName.setEnabled(bolEnabled);
		mEditTextEmail.setEnabled(bolEnabled);
		mButtonEmailSage.setEnabled(bolEnabled);
		mEditTextSubject.setEnabled(bolEnabled);
		mEditTextDeleteKey.setEnabled(bolEnabled);
	}

	// コメントステータス更新
	private void updateCountCommentStatus(String strText) {
		// 文字数を取得
		try {
			// Bytes are counted in Shift_JIS after turning each \n into \r\n, so each line break
			// costs two bytes and each full-width character two; e.g. "ab\nあ" becomes "ab\r\nあ"
			// for 6 bytes.
			int intByte = strText.replaceAll("\n", "\r\n").getBytes("shift_jis").length;
			// With limit 0 trailing empty pieces are dropped, so "ab\n" counts as 1 line, and
			// empty text still yields one empty piece, shown as 1行 0バイト.
			String[] arrLines = strText.split("\n",0);
			// The line check wins over the byte check: 16 or more lines show the line warning even
			// when the byte count is also over 1000.
			if (arrLines.length > 15) {
				mTextViewAlert.setText(U.fromHtml("<font color='#ff0000'>※改行が多すぎます</font>"));
				mTextViewCommentCount.setText(U.fromHtml("<font color='#ff0000'>" + arrLines.length + "行 " + intByte + "バイト</font>"));
				if (mTextViewAlert.getVisibility() == View.GONE) {
					mTextViewAlert.setVisibility(View.VISIBLE);
				}
			} else if (intByte > 1000) {
				mTextViewAlert.setText(U.fromHtml("<font color='#ff0000'>※文字数が多すぎます</font>"));
				mTextViewCommentCount.setText(U.fromHtml("<font color='#ff0000'>" + arrLines.length + "行 " + intByte + "バイト</font>"));
				if (mTextViewAlert.getVisibility() == View.GONE) {
					mTextViewAlert.setVisibility(View.VISIBLE);
				}
			} else {
				// Within both limits the count is shown uncolored and the warning is hidden;
				// visibility is only changed on a transition between states.
				mTextViewCommentCount.setText(arrLines.length +"行 " + intByte + "バイト");
				if (mTextViewAlert.getVisibility() == View.VISIBLE) {
					mTextViewAlert.setVisibility(View.GONE);
				}
			}
		} catch (UnsupportedEncodingException e) {
			// If Shift_JIS were unavailable the count display would simply stay as it was.
			e.printStackTrace();
		}
	}


	/**
	 * レスデータセット
	 */
	private void applyResponseData() {
		mEditTextComment.setText(mPostData.strPostComment);
		// Places the cursor at the end of the loaded comment.
		mEditTextComment.setSelection(mEditTextComment.getEditableText().toString().length());

		mEditTextName.setText(mPostData.strPostName);
		mEditTextEmail.setText(mPostData.strPostEmail);
		mEditTextSubject.setText(mPostData.strPostSubject);
		mEditTextDeleteKey.setText(mPostData.strPostDeleteKey);

		// 添付
		if (mPostData.strPostAttachUri != null && mPostData.strPostAttachUri.length() != 0) {
			// A stored attachment URI is checked again on load because the file may have gone
			// since the draft was saved.
			Uri uri = Uri.parse(mPostData.strPostAttachUri);
			DocumentFile file = DocumentFile.fromSingleUri(mContext, uri);
			// DocumentFile reports length 0 for a file it cannot find, so a zero here drops the
			// URI and tells the user; the preview widgets are left as they were.
			if (file.length() == 0) {
				mPostData.strPostAttachUri = "";
				U.toast("添付ファイルが\nリセットされました", this);
			} else {
				String strFileName = file.getName();
				String strExt = U.getExtByFileName(strFileName).toLowerCase(Locale.JAPAN);
				mTextViewAttachFileName.setText(strFileName);
				// Videos get a generated thumbnail; other files load straight into the button,
				// whose frame is then sized from the image's EXIF size.
				if (U.isMovieFileExtension(strExt)) {
					mImageButtonAttach.setImageBitmap(getVideoThumbBitmap(uri));
				} else {
					// プレビュー設定
					mImageButtonAttach.setImageURI(uri);
					updateAttachPreviewSize(uri);
				}
				mImageButtonAttach.setVisibility(View.VISIBLE);
				mTextViewAttachFileName.setVisibility(View.VISIBLE);
			}
		}
	}

	// 添付があるか
	private boolean isAttachExist() {
		// Checks for a null mPostData and URI as well as an empty URI, so an attachment counts
		// only when a non-empty URI is stored.
		return mPostData != null && mPostData.strPostAttachUri != null && mPostData.strPostAttachUri.length() != 0;
	}

	/**
	 * 回線情報追記非同期タスク生成・実行
	 */
	private void createNetworkInfoAsynvTask() {
		// Skips starting a new task while the in-progress flag is set; the finish callback sets it
		// back to false.
		if (!bolNetworkAsyncTaskExecute) {
			PostNetworkInfoAsyncTask task = new PostNetworkInfoAsyncTask();
			task.setListener(this);
			task.setContext(mContext);
			task.execute();
		}
	}

	/**
	 * 回線情報取得完了後呼び出し
	 *
	 * @param strHostName
	 */
	@Override
	public void onPostNetworkInfoAsyncTaskFinish(String strHostName) {
		bolNetworkAsyncTaskExecute = false;
		// An empty host name is the failure signal; otherwise the name is appended on its own
		// line.
		if (strHostName.length() == 0) {
			U.toast("回線情報の追記に失敗しました", this);
		} else {
			// モバイル回線の場合はWiFi接続ではないとみなす
			if (U.isMobileProvider(strHostName)) {
				// A mobile provider host overrides the watcher's Wi-Fi state, which is later
				// passed to CookieManager after a may /b/ post.
				bolWifiConnection = false;
				onChangeWifiConnection(false);
			}
			// Appending through setText replaces the whole text, so the watcher recounts it; e.g.
			// "hello" with host "host" becomes "hello\nhost\n".
			mEditTextComment.setText(mEditTextComment.getEditableText().toString() + "\n" + strHostName + "\n");
		}
	}

	/**
	 * 端末情報追記
	 *
	 */
	private void onClickModelInfoMenu() {
		// Builds one line from the app's full name, its version, then brand, model and OS release
		// joined by slashes, and appends it after a line break with no trailing break.
		String strModelInfo =
				getString(R.string.app_name_full) + " " + U.getAppVerName(mContext) + " " +
				Build.BRAND + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE;
		mEditTextComment.setText(mEditTextComment.getEditableText().toString() + "\n" + strModelInfo);
	}


	/**
	 * 添付画像を解除
	 */
	private void clearAttachImage() {
		// Clearing the URI is what makes isAttachExist false; the view changes only mirror it.
		mPostData.strPostAttachUri = "";
		mImageButtonAttach.setImageDrawable(null);
		mImageButtonAttach.setVisibility(View.GONE);
		mTextViewAttachFileName.setText("");
		mTextViewAttachFileName.setVisibility(View.GONE);
		// ツールバーの画像も戻す
		if (mImageButtonToolbarAttach != null) {
			// The toolbar attach button exists only when attach is on the toolbar.
			mImageButtonToolbarAttach.setImageResource(R.drawable.menu_ico_post_attach);
		}
	}

	/**
	 * メニュー添付選択
	 *
	 */
	private void onClickAttachMenu() {
		// Acts as a toggle: with a file attached the same action clears it, otherwise it opens the
		// picker.
		if (isAttachExist()) {
			// 添付をなかったことにする
			clearAttachImage();
		} else {
			// 添付する
			createImageUrlIntent();
		}
	}

	/**
	 * 画像選択処理
	 */
	private void createImageUrlIntent() {
		// No picker opens while a send is running, and storage permission is requested before any
		// picker opens.
		if (bolPostAsyncTaskExecute) {
			U.toast("送信中です", this);
		} else if (!U.hasStoragePermission(this)) {
			U.createStoragePermissionDialog(this);
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			// Any MIME type is offered; prepareFileAttach filters by file extension when the
			// result returns.
			intent.setType("*/*");
			startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.SELECT_FILE);
		}
	}

	/**
	 * レス添付ファイル選択時処理
	 *
	 * @param uri
	 */
	private void prepareFileAttach(Uri uri) {
		// Checks run in order: name present, size above zero, image or video extension, then the
		// board's size limit; only a file passing all of them is attached.
		DocumentFile file = DocumentFile.fromSingleUri(mContext, uri);
		String strFileName = file.getName();
		// An unnamed document, with a null or empty name, is rejected here.
		if (strFileName == null || strFileName.length() == 0) {
			U.toast("ファイル名が不明です", this);
		} else {
			String strExt = U.getExtByFileName(strFileName).toLowerCase(Locale.JAPAN);
			long lngFileSize = file.length();
			if (lngFileSize == 0) {
				U.toast("ファイルサイズが0です", this);
			} else if (U.isImageFileExtension(strExt) || U.isMovieFileExtension(strExt)) {
				// ファイルサイズ確認
				boolean bolMay = mPostData.strThreadUrl.indexOf("may.2chan.net/b/") != -1;
				// The limit is 8192000 bytes for threads whose URL contains may.2chan.net/b/ and
				// 3072000 bytes otherwise; e.g. a 5000000-byte image is refused on other boards
				// but accepted there.
				int intLimitFileSize = bolMay ? 8192000 : 3072000;
				if (lngFileSize > intLimitFileSize) {
					U.toast("ファイルサイズ超過です\n" + (bolMay ? "8MB" : "3MB") + "まで", this);
					// Only images are offered compression when too large; an oversized video just
					// gets the toast.
					if (U.isImageFileExtension(strExt)) {
						// 超えた際に、Bitmap圧縮が有効な画像の場合
						createImageCompressDialog(uri);
					}
				} else {
					// プレビュー設定
					if (U.isMovieFileExtension(strExt)) {
						// The preview is set and the URI stored only in this branch, after every
						// check has passed.
						mImageButtonAttach.setImageBitmap(getVideoThumbBitmap(uri));
					} else {
						mImageButtonAttach.setImageURI(uri);
						updateAttachPreviewSize(uri);
					}
					// データセット
					mPostData.strPostAttachUri = uri.toString();
					// The URI stored just above is what isAttachExist and the send path read.
					mTextViewAttachFileName.setText(strFileName);
					mTextViewAttachFileName.setVisibility(View.VISIBLE);
					mImageButtonAttach.setVisibility(View.VISIBLE);
				}
			} else {
				U.toast("対応しないフォーマットです\n" + strExt, this);
			}
		}
	}

	/**
	 * Tries three sources in turn and returns the first bitmap: the content resolver's thumbnail
	 * at 320x240 on Android 10 and later, then a MediaStore mini thumbnail looked up by numeric
	 * ID, then a bundled placeholder drawable.
	 */
	private Bitmap getVideoThumbBitmap(Uri uri) {
		Bitmap bitmap;
		// Android10以降の場合
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			try {
				bitmap = getContentResolver().loadThumbnail(
						uri,
						new Size(320, 240),
						null
				);
				if (bitmap != null) {
					return bitmap;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// 動画IDから取得
		String strLastSeg = uri.getLastPathSegment();
		// A last segment like "video:1234" yields ID 1234; a segment with no colon, or whose
		// second colon-separated piece is not all digits, skips the MediaStore lookup.
		if (strLastSeg.indexOf(":") != -1) {
			String strId = strLastSeg.split(":")[1];
			if (strId.matches("[0-9]+")) {
				long videoId = Long.parseLong(strId);
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(
						getContentResolver(),
						videoId,
						MediaStore.Video.Thumbnails.MINI_KIND,
						null
				);
				if (bitmap != null) {
					return bitmap;
				}
			}
		}

		// 代替サムネ返す
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.post_video_thumb);
		return bitmap;
	}

	/**
	 * 添付プレビュー幅を調整する
	 *
	 * @param uri
	 */
	private void updateAttachPreviewSize(Uri uri) {
		// Sizes the preview frame from EXIF width and length; nothing changes when either tag is
		// missing or the stream cannot be read.
		InputStream in = null;
		try {
			in = getContentResolver().openInputStream(uri);
			ExifInterface exif = new ExifInterface(in);

			String strWidth = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
			String strLength = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
			if (strWidth != null && strLength != null) {
				int intWidth = Integer.valueOf(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
				int intHeight = Integer.valueOf(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
				// The frame is 150dp wide; a landscape image gets a height scaled to its ratio,
				// e.g. at a 450px width a 4000x3000 image gives 450*3000/4000 = 337px by integer
				// division, while portrait and square images get a 150dp square.
				int intThumbWidthPx = U.dpi2px(this, 150);
				int intThumbHeightPx = U.dpi2px(this, 150);
				// 横長画像か
				if (intWidth > intHeight) {
					// 枠の高さを縦横比に合わせる
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(intThumbWidthPx, intThumbWidthPx * intHeight / intWidth);
					lp.gravity = Gravity.CENTER;
					mImageButtonAttach.setLayoutParams(lp);
				} else {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(intThumbWidthPx, intThumbHeightPx);
					lp.gravity = Gravity.CENTER;
					mImageButtonAttach.setLayoutParams(lp);
				}
			}
		} catch (IOException e) {
		} finally {
			// The stream is closed in every case, and a failure while closing is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * ペイント画像プレビュー設定
	 *
	 */
	private void updateAttachPreviewSizeForDrawing() {
		// The drawing preview uses a fixed 344:135 frame ratio instead of reading the file, so at
		// a 450px width the height is 450*135/344 = 176px.
		int intWidth = 344;
		int intHeight = 135;
		int intThumbWidthPx = U.dpi2px(this, 150);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(intThumbWidthPx, intThumbWidthPx * intHeight / intWidth);
		lp.gravity = Gravity.CENTER;
		mImageButtonAttach.setLayoutParams(lp);
	}

	/**
	 * うｐのアップロード実行ダイアログ表示
	 *
	 */
	private void prepareUpsUploadByUri(Uri uri) {
		DocumentFile file = DocumentFile.fromSingleUri(this, uri);
		// The uploader path has its own 3072000-byte cap whatever the board, and no file type
		// check here.
		if (file.length() > 3072000) {
			U.toast("ファイルサイズ超過です\n3000KBまで", this);
		} else {
			createUpsUploadIntentByUri(uri);
		}
	}


	/**
	 * SIO選択時処理
	 */
	private void createUpsImageUrlIntent() {
		// Same guards as createImageUrlIntent, but the result comes back under the uploader
		// request code.
		if (bolPostAsyncTaskExecute) {
			U.toast("送信中です", this);
		} else if (!U.hasStoragePermission(this)) {
			U.createStoragePermissionDialog(this);
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.UPS_UPLOAD);
		}
	}

	/**
	 * うｐろだアップロード実行ダイアログを生成する
	 *
	 * @param uri
	 */
	private void createUpsUploadIntentByUri(Uri uri) {
		// The dialog receives the file URI as a string argument and reports back through
		// onClickUpsUploadPost.
		DialogFragment fragment = new PostUpsUploadByUriDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("uriUploadFile", uri.toString());
		fragment.setArguments(bundle);
		fragment.show(getFragmentManager(), PostUpsUploadByUriDialogFragment.class.getSimpleName());
	}

	/**
	 * UPSファイル選択からのアップロード開始イベント
	 *
	 * @param uriUploadFile
	 * @param strComment
	 * @param strDeleteKey
	 */
	@Override
	public void onClickUpsUploadPost(Uri uriUploadFile, String strComment, String strDeleteKey) {
		// The waiting dialog opened here stays up through both the upload and the follow-up
		// search; it is closed on upload failure or when the search finishes.
		createWaitingDialog();

		PostUpsUploadByUriAsyncTask task = new PostUpsUploadByUriAsyncTask();
		task.setArgument(this, mContext, uriUploadFile, strComment, strDeleteKey);
		task.execute();
	}

	/**
	 * うｐろだアップロード完了後呼び出し
	 *
	 * @param strMd5Hash
	 * @param bolResult
	 * @param strErrMsg
	 */
	@Override
	public void onUpsUploadAsyncTaskFinished(final String strMd5Hash, Boolean bolResult, String strErrMsg) {
		if (!bolResult) {
			closeWaitingDialog();
			U.toast(strErrMsg, this);
		} else {
			// On success the search by MD5 hash starts after a 1000 ms delay posted to this
			// thread's looper, with the waiting dialog still open.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					createUpsSearchIntent(strMd5Hash);
				}
			}, 1000);
		}
	}

	/**
	 * うｐろだ検索処理
	 *
	 * @param strMd5Hash
	 */
	private void createUpsSearchIntent(String strMd5Hash) {
		PostUpsSearchAsyncTask task = new PostUpsSearchAsyncTask();
		task.setArgument(this, mContext, strMd5Hash);
		task.execute();
	}

	/**
	 * うｐろだ検索完了後呼び出し
	 *
	 * @param strFileName
	 * @param bolResult
	 * @param strErrMsg
	 */
	@Override
	public void onUpsSearchAsyncTaskFinished(String strFileName, Boolean bolResult, String strErrMsg) {
		// The dialog is closed first on either outcome; on success the found file name is appended
		// with a trailing line break and no leading one.
		closeWaitingDialog();
		if (!bolResult) {
			U.toast(strErrMsg, this);
		} else {
			U.toast(strFileName + "を追記しました", this);
			mEditTextComment.setText(mEditTextComment.getEditableText().toString() + strFileName + "\n");
		}
	}

	/*
	 * 音声入力ダイアログ表示
	 *
	 */
	private void createVoiceInputDialog() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// ユーザーへのガイダンス(Android標準のダイアログを使う場合に)
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "音声入力");
		// The result is handled in onActivityResult only when it comes back with RESULT_OK.
		this.startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.VOICE_INPUT);
	}

	/*
	 * 音声入力コメントをコメントに追記
	 *
	 */
	private void setResultVoiceInputIntent(Intent intent) {
		// 候補リストが取れる
		ArrayList<String> arrResultList = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		// Only the first candidate is used; an empty list leaves the result empty.
		String strResult = "";
		if (arrResultList.size() > 0) {
			strResult = arrResultList.get(0);
		}
		// 改行変換
		strResult = strResult.replace("改行", "\n").replace("開業", "\n").replace("、", "").replace("。", "\n");
		// The words 改行 and 開業 become newlines, 、 is dropped and 。 ends a line; the existing text
		// is trimmed, which also removes its trailing newlines, and one newline joins the two only
		// when the trimmed text is non-empty. E.g. " abc\n" plus "テスト。" gives "abc\nテスト\n".
		if (mEditTextComment != null) {
			String strText = mEditTextComment.getEditableText().toString();
			strText = strText.trim();
			mEditTextComment.setText(strText + (strText.length() > 0 ? "\n" : "") + strResult);
			// Moves the cursor to the end of the combined text.
			mEditTextComment.setSelection(mEditTextComment.getText().length());
		}
	}
	/**
	 * レス添付ファイルプレビューダイアログ生成
	 *
	 */
	private void createAttachPreviewDialog() {
		// Does nothing without a stored attachment.
		if (mPostData.strPostAttachUri != null && mPostData.strPostAttachUri.length() != 0) {
			Uri uri = Uri.parse(mPostData.strPostAttachUri);
			DocumentFile file = DocumentFile.fromSingleUri(mContext, uri);
			// A file that now reads as zero bytes clears the attachment entirely, including the
			// toolbar icon.
			if (file.length() == 0) {
				U.toast("添付ファイルが読み込めませんでした", this);
				clearAttachImage();
			} else {
				String strFileName = file.getName();
				String strExt = U.getExtByFileName(strFileName).toLowerCase(Locale.JAPAN);
				// Videos go to an outside viewer, images to the in-app preview dialog; any other
				// extension does nothing.
				if (U.isMovieFileExtension(strExt)) {
					U.createFileViewIntent(uri, strFileName, this);
				} else if (U.isImageFileExtension(strExt)) {
					PostAttachPreviewDialogFragment fragment = new PostAttachPreviewDialogFragment();
					fragment.setImagePath(mPostData.strPostAttachUri);
					fragment.show(getFragmentManager(), PostAttachPreviewDialogFragment.class.getSimpleName());
				}
			}
		}
	}

	/**
	 * レスペイント選択
	 *
	 */
	private void createPostDrawing() {
		// 保存設定がされていない場合はダイアログを表示
		if (!U.hasStoragePermission(this)) {
			// Drawing needs storage permission and a set download folder; a missing folder leads
			// to the settings prompt.
			U.createStoragePermissionDialog(this);
		} else if (!U.hasDownloadDirUri(this)) {
			createRequireDownloadSettingDialog();
		} else {
			Intent intent = new Intent(this, PostDrawingActivity.class);
			startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.DRAWING);
		}
	}

	/**
	 * レスペイント結果
	 *
	 */
	private void setResultDrawingIntent(Intent intent) {
		// The drawing activity returns a URI string in this extra; the file is attached without
		// the name, size or type checks of prepareFileAttach.
		String strFileUri = intent.getStringExtra("strPostDrawingFilePath");
		Uri uri = Uri.parse(strFileUri);
		DocumentFile file = DocumentFile.fromSingleUri(mContext, uri);
		String strFileName = file.getName();

		// プレビュー設定
		mImageButtonAttach.setImageURI(uri);
		updateAttachPreviewSizeForDrawing();

		// データセット
		mPostData.strPostAttachUri = uri.toString();
		mTextViewAttachFileName.setText(strFileName);
		mImageButtonAttach.setVisibility(View.VISIBLE);
		mTextViewAttachFileName.setVisibility(View.VISIBLE);
	}

	/**
	 * 画像圧縮ダイアログ生成
	 *
	 * @param uri
	 */
	private void createImageCompressDialog(Uri uri) {
		// The image URI travels as a string argument; confirmation comes back through
		// onClickImageCompress.
		DialogFragment fragment = new PostImageCompressDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("strImageUri", uri.toString());
		fragment.setArguments(bundle);
		fragment.show(getFragmentManager(), PostImageCompressDialogFragment.class.getSimpleName());
	}

	/**
	 * Bitmap圧縮ダイアログでOK押下
	 *
	 * @param strImageUri
	 */
	@Override
	public void onClickImageCompress(String strImageUri) {
		// 保存設定がされていない場合はダイアログを表示
		if (!U.hasStoragePermission(this)) {
			// The same permission and download-folder checks as drawing run before compressing.
			U.createStoragePermissionDialog(this);
		} else if (!U.hasDownloadDirUri(this)) {
			createRequireDownloadSettingDialog();
		} else {
			PostImageCompressAsyncTask asyncTask = new PostImageCompressAsyncTask();
			asyncTask.setArgument(this, mContext, strImageUri);
			asyncTask.execute();
		}
	}

	/**
	 * Bitmap圧縮処理後呼び出し
	 *
	 * @param uriImageFile
	 */
	@Override
	public void onImageCompressAsyncTaskFinished(Uri uriImageFile) {
		// The compressed file runs through the full attach checks again, so a result still above
		// the limit brings up the compress dialog once more.
		prepareFileAttach(uriImageFile);
	}

	/**
	 * Bitmap圧縮処理で失敗
	 *
	 * @param strErrMsg
	 */
	@Override
	public void onImageCompressAsyncTaskCancelled(String strErrMsg) {
		U.toast(strErrMsg, this);
	}


	/**
	 * 送信処理メニュー選択時
	 *
	 */
	private void onClickSendMenu() {
		// With confirmation on, the dialog calls onClickConfirmExecute on OK; with it off the send
		// starts at once.
		if (bolPostConfirm) {
			// ダイアログを表示
			DialogFragment fragment = new PostConfirmDialogFragment();
			fragment.show(getFragmentManager(), PostConfirmDialogFragment.class.getSimpleName());

		} else {
			// タスクを実行
			postResponseData();
		}
	}

	/**
	 * 送信ダイアログでOK押下時処理
	 */
	@Override
	public void onClickConfirmExecute() {
		postResponseData();
	}

	/**
	 * 送信処理実行
	 *
	 */
	private void postResponseData() {
		// A second tap while a send runs only shows a toast.
		if (bolPostAsyncTaskExecute) {
			U.toast("送信中です", this);
		} else {
			// データセット
			mPostData.strPostComment = mEditTextComment.getText().toString();
			// bolAttachNot is forced false here, so the task choice below depends only on the
			// attachment URI.
			mPostData.bolAttachNot = false;
			mPostData.strPostName = mEditTextName.getText().toString();
			mPostData.strPostEmail = mEditTextEmail.getText().toString();
			mPostData.strPostSubject = mEditTextSubject.getText().toString();
			mPostData.strPostDeleteKey = mEditTextDeleteKey.getText().toString();

			// 簡単にコメントチェック
			if (mPostData.strPostComment.replaceAll("　|\\s|\\n", "").length() == 0 && mPostData.strPostAttachUri.length() == 0) {
				U.toast("コメントが空白です", this);
			} else if (mPostData.strPostDeleteKey.length() == 0) {
				// The delete key is required even for a reply that has only an attachment.
				U.toast("削除キーを入力して下さい", this);
			} else {
				if (mPostData.strPostAttachUri.length() > 0) {
					DocumentFile fileAttach = DocumentFile.fromSingleUri(mContext, Uri.parse(mPostData.strPostAttachUri));
					// A stored attachment that now reads as zero bytes stops the send before any
					// widget is disabled.
					if (fileAttach.length() == 0) {
						U.toast("添付ファイルが見つかりません", this);
						return;
					}
				}

				// 投稿ウィジェットを非活性
				setWidgetEable(false);
				// Widgets and title change before the flag is set and the task starts; each
				// completion callback undoes them.
				mActionBar.setTitle("送信中･･･");

				// タスクスタート
				bolPostAsyncTaskExecute = true;
				// Without a URI the plain task runs; with one, the attach task.
				if (mPostData.strPostAttachUri.length() == 0 || mPostData.bolAttachNot) {
					// 添付なし投稿
					PostResponseAsyncTask task = new PostResponseAsyncTask();
					task.setArgument(this, this, mPostData);
					task.execute();
				} else {
					// 添付あり投稿
					PostResponseAttachAsyncTask task = new PostResponseAttachAsyncTask();
					task.setArgument(this, this, mPostData);
					task.execute();
				}
			}
		}
	}

	/**
	 * レスデータ破棄
	 *
	 */
	private void discardResponseData() {
		// DBからレス削除
		dbQuery.deleteThreadPostDataByUrl(mPostData.strThreadUrl);
		// 戻る
		finishBackActivity();
	}

	/**
	 * 戻るキー処理　データ保存
	 *
	 */
	private void returnResponseData() {
		// DBセーブ
		mPostData.strPostComment = mEditTextComment.getText().toString();
		// The widgets are copied into mPostData and written to the draft row, so leaving keeps
		// unsent text for the next visit.
		mPostData.bolAttachNot = false;
		mPostData.strPostName = mEditTextName.getText().toString();
		mPostData.strPostEmail = mEditTextEmail.getText().toString();
		mPostData.strPostSubject = mEditTextSubject.getText().toString();
		mPostData.strPostDeleteKey = mEditTextDeleteKey.getText().toString();
		dbQuery.updateThreadPostData(mPostData);
		// 共通キー削除キーだけ更新
		SharedPreferences.Editor editor = mPreference.edit();
		// The delete key also becomes the common key that setupIntentData loads into the next
		// draft.
		editor.putString("commonPostDeleteKey", mPostData.strPostDeleteKey);
		editor.commit();
		// 戻る
		finishBackActivity();
	}

	/**
	 * 元の画面に戻る
	 */
	private void finishBackActivity() {
		// Both save and discard end with this result code; a successful send uses a different one.
		setResult(D.VAL.INTENT.RESULT_CODE.THREAD_POST_RESPONSE_BACK_DATA);
		finish();
	}

	/**
	 * 元の画面に戻る(送信完了)
	 *
	 */
	private void finishBackActivityAtPosted() {
		// 送信が成功すると、削除キーをグローバルにする
		SharedPreferences.Editor editor = mPreference.edit();
		// On success the common delete key is stored, the draft row for this thread is deleted so
		// the next visit starts empty, and the completion result code is returned.
		editor.putString("commonPostDeleteKey", mPostData.strPostDeleteKey);
		editor.commit();

		// DBからデータ削除
		dbQuery.deleteThreadPostDataByUrl(mPostData.strThreadUrl);

		// 戻る
		setResult(D.VAL.INTENT.RESULT_CODE.THREAD_POST_RESPONSE_COMPLETE);
		finish();
	}

	/**
	 * レス送信完了時イベント
	 *
	 * @param strErrMsg
	 */
	@Override
	public void onTaskFinished(String strErrMsg) {
		// An empty message means success; any text is the error shown to the user.
		bolPostAsyncTaskExecute = false;
		setWidgetEable(true);
		mActionBar.setTitle("レス送信モード");
		// 成功の場合は戻る
		if (strErrMsg.length() == 0) {
			// ふたばかきこ
			if (isNijiuraMay()) {
				// For the may /b/ board CookieManager records the outcome together with the
				// current Wi-Fi state; on failure it also gets the error text.
				CookieManager.getInstance().updateRestrictStatus(bolWifiConnection, true, "");
			}
			finishBackActivityAtPosted();
		}
		// 失敗の場合はダイアログ表示して復帰
		else {
			// ふたばかきこ
			if (isNijiuraMay()) {
				CookieManager.getInstance().updateRestrictStatus(bolWifiConnection, false, strErrMsg);
			}
			// On failure the activity stays open with the form re-enabled, the title set to 送信失敗,
			// and the message shown both in a dialog and in the system message area.
			U.createSimpleDialog(getFragmentManager(), "ふたばちゃんねる", strErrMsg);
			bolPostAsyncTaskExecute = false;
			setWidgetEable(true);
			mActionBar.setTitle("送信失敗");
			// システムメッセージ
			updateSystemMessage(strErrMsg);
		}
	}

	/**
	 * タスクキャンセル
	 *
	 */
	@Override
	public void onTaskCancelled(String strErrMsg) {
		// Cancelling only re-enables the form and restores the editing title; the draft is left
		// untouched.
		bolPostAsyncTaskExecute = false;
		setWidgetEable(true);
		mActionBar.setTitle("レス送信モード");
	}

	/**
	 * 添付処理完了時イベント
	 *
	 * @param strSysMsg
	 * @param bolStatus
	 */
	@Override
	public void onPostResponseAttachFinished(String strSysMsg, boolean bolStatus) {
		// Same flow as onTaskFinished, but success comes as a boolean and the message is used only
		// on failure.
		bolPostAsyncTaskExecute = false;
		setWidgetEable(true);
		mActionBar.setTitle("レス送信モード");
		// 成功の場合は戻る
		if (bolStatus) {
			// ふたばかきこ
			if (isNijiuraMay()) {
				CookieManager.getInstance().updateRestrictStatus(bolWifiConnection, true, "");
			}
			finishBackActivityAtPosted();
		}
		// 失敗の場合はダイアログ表示して復帰
		else {
			// ふたばかきこ
			if (isNijiuraMay()) {
				CookieManager.getInstance().updateRestrictStatus(bolWifiConnection, false, strSysMsg);
			}
			U.createSimpleDialog(getFragmentManager(), "ふたばちゃんねる", strSysMsg);
			bolPostAsyncTaskExecute = false;
			setWidgetEable(true);
			mActionBar.setTitle("送信失敗");
			// システムメッセージ
			updateSystemMessage(strSysMsg);
		}
	}

	/**
	 * リセットボタン選択処理
	 *
	 */
	private void onClickResetMenu() {
		// 起動時のデータに戻す
		mPostData = mPostDataRestore.clone();
		// 起動時に添付が無ければ添付の表示も消す
		if (!isAttachExist()) {
			// The snapshot is cloned again so later edits never alter it and reset can repeat;
			// when the snapshot has no attachment the preview is hidden here, because
			// applyResponseData only shows an attachment and never hides one.
			clearAttachImage();
		}
		applyResponseData();
	}

	/**
	 * 破棄ダイアログ生成
	 *
	 */
	private void createDiscardConfirmDialog() {
		DialogFragment fragment = new PostDiscardDialogFragment();
		fragment.show(getFragmentManager(), PostDiscardDialogFragment.class.getSimpleName());
	}

	/**
	 * 破棄ダイアログでOK押下時処理
	 */
	@Override
	public void onClickDiscardExecute() {
		discardResponseData();
	}

	/**
	 * 設定更新画面生成
	 *
	 */
	public void createAppSettingIntent() {
		// Opened from the download-folder prompt, with this activity's simple class name passed as
		// fromActivity.
		Intent intent = new Intent(this, AppSettingActivity.class);
		intent.putExtra("fromActivity", this.getClass().getSimpleName());
		startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_POST);
	}

	/**
	 * レスツールバー設定画面生成
	 *
	 */
	public void createPostToolbarIntent() {
		// Started without a result; onResume rebuilds the toolbar on return.
		Intent intent = new Intent(this, PostToolbarActivity.class);
		startActivity(intent);
	}

	/**
	 * ヘルプ画面生成
	 *
	 */
	public void createHelpIntent() {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	// システムメッセージ表示
	private void updateSystemMessage(String strErrMsg) {
		// The message area is shown on every call and is not hidden again anywhere in this class.
		TextView textView = (TextView) findViewById(R.id.idPostSystemMessage);
		textView.setVisibility(View.VISIBLE);
		String strMessage = "";
		// Two known error phrases map to string resources; if both appear the later check wins,
		// and any other error is shown as is.
		if (strErrMsg.indexOf("cookieが無いので投稿できません") != -1) {
			strMessage = getString(R.string.post_system_message_retry);
		}
		if (strErrMsg.indexOf("あなたのipアドレスからは投稿できません") != -1) {
			strMessage = getString(R.string.post_system_message_please_wait);
		}
		if (strMessage.length() > 0) {
			textView.setText(strMessage);
		} else {
			textView.setText(strErrMsg);
		}
	}

	/**
	 * スレッドが may の虹裏(/b/)かどうか
	 *
	 * @return
	 */
	private boolean isNijiuraMay() {
		return mPostData.strThreadUrl != null && mPostData.strThreadUrl.indexOf("http://may.2chan.net/b/") != -1;
	}

	/**
	 * 待ちダイアログ生成
	 *
	 */
	public void createWaitingDialog() {
		mWaitingDialog = new WaitingDialogFragment();
		// Not cancelable by the user, so only closeWaitingDialog removes it.
		mWaitingDialog.setCancelable(false);
		mWaitingDialog.show(getFragmentManager(), WaitingDialogFragment.class.getSimpleName());
	}

	/**
	 * 待ちダイアログ閉じる
	 *
	 */
	public void closeWaitingDialog() {
		if (mWaitingDialog != null) {
			// Dismissing with state loss allowed works even after the activity state is saved;
			// clearing the field makes repeated calls do nothing.
			mWaitingDialog.dismissAllowingStateLoss();
			mWaitingDialog = null;
		}
	}

	/**
	 * 保存先が設定されていないことを通知
	 *
	 */
	public void createRequireDownloadSettingDialog() {
		// The positive button opens the settings screen; the negative one just closes the dialog.
		AlertDialog dialog = new AlertDialog.Builder(this)
										   .setTitle("確認")
										   .setMessage("保存先を設定してください")
										   .setPositiveButton("設定する", new DialogInterface.OnClickListener() {
											   @Override
											   public void onClick(DialogInterface dialog, int which) {
												   createAppSettingIntent();
											   }
										   })
										   .setNegativeButton("キャンセル", null)
										   .create();
		dialog.show();
	}
}
