/*
 * Runs the screen where a new thread is composed and sent for the board named by the "strBoardKey"
 * intent extra. onCreate loads the board and preferences, applies the theme, builds a toolbar from
 * the button keys stored in the database, and wires the form widgets. Attachments come from the
 * file picker, the drawing screen or the image compression task, and their URI is kept in
 * mPostData.strPostAttachUri. Sending copies the form fields into mPostData and runs one of two
 * async tasks, depending on whether a file is attached. bolPostAsyncTaskExecute blocks pickers and
 * a second send while a task runs. The Wi-Fi receiver is registered in onResume and unregistered
 * in onPause, and it feeds bolWifiConnection, which is passed to CookieManager after each send.
 */
package jp.zallatro.futabaviewer;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiManager;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import board.BoardData;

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
import post.PostBuildAsyncTask;
import post.PostBuildAttachAsyncTask;
import post.PostConfirmDialogFragment;
import post.PostData;
import post.PostDiscardDialogFragment;
import post.PostImageCompressAsyncTask;
import post.PostImageCompressDialogFragment;
import post.PostNetworkInfoAsyncTask;
import post.PostToolbarData;
import post.PostUpsSearchAsyncTask;
import post.PostUpsUploadByUriAsyncTask;
import post.PostUpsUploadByUriDialogFragment;

import utility.D;
import utility.U;

/**
 * Implements listener interfaces for every dialog and async task it starts, so each result arrives
 * back on this activity and updates the form, the action bar title or mPostData.
 */
public class PostBuildActivity extends ActionBarActivity
	implements
		PostBuildAsyncTask.PostBuildAsyncTaskListener,
		PostBuildAttachAsyncTask.PostBuildAttachAsyncTaskTasklistener,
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
	private String strClassName = PostBuildActivity.class.getSimpleName();

	/**
	 * Opened in onCreate from the "preferences" file; read for the theme, the send confirmation
	 * and the saved delete key, and written after a successful thread build.
	 */
	SharedPreferences mPreference;

	private Context mContext;
	private ActionBar mActionBar;
	private LinearLayout mCustomToolbar;
	private ImageButton mImageButtonToolbarAttach;
	private EditText mEditTextComment;
	private TextView mTextViewCommentCount;
	private TextView mTextViewAlert;
	private ImageButton mImageButtonAttach;
	private TextView mTextViewAttachFileName;
	private EditText mEditTextName;
	private EditText mEditTextEmail;
	private Button mButtonEmailId;
	private Button mButtonEmailIp;
	private Button mButtonEmailSage;
	private EditText mEditTextSubject;
	private EditText mEditTextDeleteKey;

	/**
	 * Board row loaded by key in setupIntentData; its strUrl decides the attachment size limit and
	 * whether restriction status is reported to CookieManager.
	 */
	private BoardData mBoardData;
	/**
	 * Holds the outgoing post; strPostAttachUri is an empty string when nothing is attached and
	 * otherwise the attachment's URI string, and isAttachExist reads only that field.
	 */
	private PostData mPostData;

	/**
	 * When true, sending first shows PostConfirmDialogFragment and posts only from
	 * onClickConfirmExecute; when false, the send button posts at once.
	 */
	private boolean bolPostConfirm;
	private String strThemeKey;

	/**
	 * Set true just before a post task starts and reset in every finish and cancel callback; while
	 * true, the attach and upload pickers and postBuildData only show a toast.
	 */
	private boolean bolPostAsyncTaskExecute = false;
	private boolean bolNetworkAsyncTaskExecute = false;
	/**
	 * Receiver for network state changes; its callback onChangeWifiConnection stores the
	 * connection state in bolWifiConnection.
	 */
	WifiConnectionWatcher mWifiConnectionWatcher;
	/**
	 * Last known Wi-Fi state; also forced to false when the network info lookup reports a host
	 * that U.isMobileProvider accepts.
	 */
	private boolean bolWifiConnection = false;

	/*
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		U.log(strClassName, "onCreate()", bolDebug);

		super.onCreate(savedInstanceState);
		// The application context is used for database queries, DocumentFile lookups and task
		// arguments; the activity itself is still passed wherever a dialog or toast needs a
		// window.
		mContext = getApplicationContext();
		mPreference = getSharedPreferences("preferences", 0);
		mWifiConnectionWatcher = new WifiConnectionWatcher();
		mWifiConnectionWatcher.setListener(PostBuildActivity.this);

		// Order matters: mContext and mPreference must exist first, setupConfig must set
		// strThemeKey before setupTheme uses it, and setupTheme calls setContentView, so the
		// action bar, toolbar and widgets can only be looked up after it.
		setupIntentData();
		setupConfig();
		setupTheme();
		setupActionBar();
		setupToolbar();
		setupPostData();
		initWidget();
	}

	/*
	 * onResume
	 */
	@Override
	public void onResume() {
		// Toolbar buttons are rebuilt on each resume, so changes made in PostToolbarActivity
		// appear on return; the null check skips the rebuild when createCustomToolbar has not yet
		// run.
		CookieManager.getInstance().setupPreference(getApplicationContext());
		if (mCustomToolbar != null)
			createCustomToolbar();

		// Registering here and unregistering in onPause keeps the two calls paired; the receiver
		// only gets network state broadcasts while the screen is in the foreground.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(mWifiConnectionWatcher, intentFilter);

		super.onResume();
	}

	/*
	 * onCreateOptionsMenu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setupMenu(menu);
		return true;
	}

	/*
	 * onActivityResult
	 */
	@Override
	protected void onActivityResult(int intRequestCode, int intResultCode, Intent intent) {
		// A null result intent returns early, so a picker or recognizer that was cancelled without
		// returning data changes nothing.
		super.onActivityResult(intRequestCode, intResultCode, intent);
		if (intent == null) {
			return;
		}

		// 添付画像取得からの戻り
		if (intRequestCode == D.VAL.INTENT.REQUEST_CODE.SELECT_FILE) {
			// The file picker result is not checked against a result code; any returned URI goes
			// through the same size and format checks in prepareFileAttach.
			Uri uri = intent.getData();
			prepareFileAttach(uri);
		}

		// おえかきからの戻り
		if (intRequestCode == D.VAL.INTENT.REQUEST_CODE.DRAWING) {
			if (intResultCode == D.VAL.INTENT.RESULT_CODE.POST_DRAWING_COMPLETE) {
				setResultDrawingIntent(intent);
			}
		}

		// うｐファイル選択からの戻り
		if (intRequestCode == D.VAL.INTENT.REQUEST_CODE.UPS_UPLOAD) {
			Uri uri = intent.getData();
			prepareUpsUploadByUri(uri);
		}

		// 音声入力からの戻り
		if (intRequestCode == D.VAL.INTENT.REQUEST_CODE.VOICE_INPUT) {
			if (intResultCode == RESULT_OK) {
				setResultVoiceInputIntent(intent);
			}
		}

	}

	/*
	 * onPause
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Mirrors the registration in onResume; unregistering without a matching registration
		// would throw, so the two must stay in these lifecycle methods.
		unregisterReceiver(mWifiConnectionWatcher);
	}

	/*
	 * onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// An item whose order is 0 finishes the activity before the id switch; the switch and the
		// call to super still run afterwards.
		if (item.getOrder() == 0) {
			finish();
		}

		switch (item.getItemId()) {

		case R.id.idMenuPostToolbar:
			createPostToolbarIntent();
			break;

		case R.id.idMenuCommonHelp:
			createHelpIntent();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * setupIntentData
	 */
	private void setupIntentData() {
		// When the board key has no stored URL, or there is no intent, a toast is shown and
		// finish() is called; onCreate still continues with the remaining setup calls.
		Intent intent = getIntent();
		if (intent != null) {
			String strBoardKey = intent.getStringExtra("strBoardKey");

			DatabaseQuery dbQuery = new DatabaseQuery(mContext);
			mBoardData = dbQuery.getBoardDataByKey(strBoardKey);
			if (mBoardData.strUrl == null) {
				U.toast("登録されていない板のスレッドです", PostBuildActivity.this);
				finish();
			}
		} else {
			U.toast("受け渡しデータがありません", PostBuildActivity.this);
			finish();
		}
	}

	/*
	 * setupConfig
	 */
	private void setupConfig() {
		// Theme key defaults to "default"; the same key selects the status bar, navigation bar,
		// theme resource, background and toolbar colors through U.
		strThemeKey = mPreference.getString("designTheme", "default");

		bolPostConfirm = mPreference.getBoolean("controlPostConfirm", true);
	}

	/*
	 * setupTheme
	 */
	private void setupTheme() {
		// ナビゲーションバーを含めたステータスバーの色を設定
		Window window = getWindow();
		// The flag lets the window paint the status bar color set on the next line; the navigation
		// bar is colored only when the "designNavigationBar" preference is true.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));
		if (mPreference.getBoolean("designNavigationBar", false ) == true ) {
			window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));
		}

		// テーマと背景を設定後にレイアウト
		setTheme(U.getThemeRscIdByThemeKey(strThemeKey));
		// setTheme runs before setContentView so the inflated layout uses the chosen theme; the
		// root scroll view then gets the theme's background.
		setContentView(R.layout.activity_post_build);
		ScrollView ll = (ScrollView) findViewById(R.id.idPostBuildScrollViewRoot);
		ll.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));
	}

	/*
	 * setupActionBar
	 */
	private void setupActionBar() {
		// The support action bar exists only after setContentView in setupTheme; its title is
		// replaced while a post is sending and after a failure.
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setElevation(0);
		mActionBar.setTitle("スレ立て");
	}

	/*
	 * setupMenu
	 */
	private void setupMenu(Menu menu) {
		// Inflates the options menu whose items are handled in onOptionsItemSelected.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.post_menu, menu);
	}

	/*
	 * setupToolbar
	 */
	private void setupToolbar() {
		// ツールバーを作成
		createCustomToolbar();
	}

	/*
	 * createCustomToolbar
	 */
	private void createCustomToolbar() {
		// The container is cleared before buttons are added, so repeated calls from onResume never
		// duplicate buttons.
		mCustomToolbar = (LinearLayout) findViewById(R.id.idPostBuildCustomToolbar);
		mCustomToolbar.removeAllViews();
		mCustomToolbar.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));

		// Zero width with weight 1 shares the toolbar width equally; with four keys plus the
		// overflow button, each button gets one fifth of the width.
		LinearLayout.LayoutParams layoutPrms = new LinearLayout.LayoutParams(
			0, LinearLayout.LayoutParams.MATCH_PARENT);
		layoutPrms.weight = 1;
		int intPadding = U.dpi2px(mContext, 5);

		// 設定されたキーを持つボタンを追加する
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		// The key list gives the buttons to show, in its order, and the full list is used only to
		// decide whether the overflow button is needed; the connection is closed before any view
		// is built.
		ArrayList<String> arrToolbarKeyList = dbQuery.getPostToolbarKeyList();
		ArrayList<PostToolbarData> arrToolbarAllList = dbQuery.getPostToolbarList();
		dbQuery.close();

		// Each key is compared against fixed strings, so an unknown key adds no button and a
		// repeated key adds its button again.
		if (arrToolbarKeyList.size() > 0) {
			for (String strKey : arrToolbarKeyList) {
				// 送信
				if (strKey.equals("send")) {
					ImageButton btnSend = new ImageButton(this);
					btnSend.setImageResource(R.drawable.menu_ico_post_send);
					btnSend.setScaleType(ScaleType.FIT_CENTER);
					btnSend.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnSend.setPadding(0, intPadding, 0, intPadding);
					btnSend.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							onClickSendMenu();
						}
					});
					mCustomToolbar.addView(btnSend, layoutPrms);
				}

				// 添付
				if (strKey.equals("attach")) {
					// The attach button is kept in a field so clearAttachImage can reset its icon
					// later; it is built during onCreate before setupPostData, when isAttachExist
					// still returns false because mPostData is null.
					mImageButtonToolbarAttach = new ImageButton(this);
					mImageButtonToolbarAttach.setImageResource(R.drawable.menu_ico_post_attach);
					mImageButtonToolbarAttach.setScaleType(ScaleType.FIT_CENTER);
					mImageButtonToolbarAttach
						.setBackgroundResource(R.drawable.bg_toolbar_button);
					mImageButtonToolbarAttach.setPadding(0, intPadding, 0, intPadding);
					mImageButtonToolbarAttach.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							onClickAttachMenu();
						}
					});
					if (isAttachExist()) {
						mImageButtonToolbarAttach
							.setImageResource(R.drawable.menu_ico_post_attach_clear);
					}
					mCustomToolbar.addView(mImageButtonToolbarAttach, layoutPrms);
				}

				// おえかき
				if (strKey.equals("pallete")) {
					ImageButton btnPallete = new ImageButton(this);
					btnPallete.setImageResource(R.drawable.menu_ico_post_pallete);
					btnPallete.setScaleType(ScaleType.FIT_CENTER);
					btnPallete.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnPallete.setPadding(0, intPadding, 0, intPadding);
					btnPallete.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							createPostDrawing();
						}
					});
					mCustomToolbar.addView(btnPallete, layoutPrms);
				}

				// うｐ
				if (strKey.equals("sio")) {
					ImageButton btnUps = new ImageButton(this);
					btnUps.setImageResource(R.drawable.menu_ico_post_ups);
					btnUps.setScaleType(ScaleType.FIT_CENTER);
					btnUps.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnUps.setPadding(0, intPadding, 0, intPadding);
					btnUps.setOnClickListener(new OnClickListener() {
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
					btnVoiceInput.setScaleType(ScaleType.FIT_CENTER);
					btnVoiceInput.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnVoiceInput.setPadding(0, intPadding, 0, intPadding);
					btnVoiceInput.setOnClickListener(new OnClickListener() {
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
					btnNetInfo.setScaleType(ScaleType.FIT_CENTER);
					btnNetInfo.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnNetInfo.setPadding(0, intPadding, 0, intPadding);
					btnNetInfo.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							createNetworkInfoAsynvTask();
						}
					});
					mCustomToolbar.addView(btnNetInfo, layoutPrms);
				}

				// 機種情報
				if (strKey.equals("model_info")) {
					ImageButton btnModel = new ImageButton(this);
					btnModel.setImageResource(R.drawable.menu_ico_post_model_info);
					btnModel.setScaleType(ScaleType.FIT_CENTER);
					btnModel.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnModel.setPadding(0, intPadding, 0, intPadding);
					btnModel.setOnClickListener(new OnClickListener() {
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
					btnReset.setScaleType(ScaleType.FIT_CENTER);
					btnReset.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnReset.setPadding(0, intPadding, 0, intPadding);
					btnReset.setOnClickListener(new OnClickListener() {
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
					btnDiscard.setScaleType(ScaleType.FIT_CENTER);
					btnDiscard.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnDiscard.setPadding(0, intPadding, 0, intPadding);
					btnDiscard.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							createDiscardConfirmDialog();
						}
					});
					mCustomToolbar.addView(btnDiscard, layoutPrms);
				}
			}
		}

		// 設定したアイコンと実際のアイコンに差異があるならその他ボタンを表示する
		if (arrToolbarAllList.size() != arrToolbarKeyList.size()) {
			// When the full button list and the chosen key list differ in size, this button opens
			// a popup holding the actions that have no toolbar button.
			ImageButton btnOther = new ImageButton(this);
			btnOther.setImageResource(R.drawable.menu_ico_post_toolbar_other);
			btnOther.setScaleType(ScaleType.FIT_CENTER);
			btnOther.setBackgroundResource(R.drawable.bg_toolbar_button);
			btnOther.setPadding(0, intPadding, 0, intPadding);
			btnOther.setOnClickListener(new OnClickListener() {
				public void onClick(View btnView) {
					createToolbarOverflowMenu(btnView);
				}
			});
			mCustomToolbar.addView(btnOther, layoutPrms);
		}
	}

	/*
	 * createToolbarOverflowMenu
	 */
	private void createToolbarOverflowMenu(View btnView) {
		// メニューを作成
		PopupMenu popup = new PopupMenu(this, btnView);
		// The popup inflates every toolbar action and then hides each one that already has a
		// toolbar button.
		popup.inflate(R.menu.post_toolbar_overflow);

		// メニューに挿入されているツールバーチェック
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		// The key list is read again from the database, so the popup follows the current toolbar
		// setting even if it changed after the toolbar was built.
		ArrayList<String> arrToolbarKeyList = dbQuery.getPostToolbarKeyList();
		dbQuery.close();

		boolean bolSend = false;
		boolean bolAttach = false;
		boolean bolPallete = false;
		boolean bolUps = false;
		boolean bolVoiceInput = false;
		boolean bolNetworkInfo = false;
		boolean bolModelInfo = false;
		boolean bolReset = false;
		boolean bolDiscard = false;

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

		// Each visible item in the menu is an action with no toolbar button; hiding happens before
		// show(), so hidden items are never offered.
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

		// 添付があるかないかで文字列を変える
		popupMenu.findItem(R.id.idMenuPostToolbarAttach).setTitle(
			isAttachExist() ? getString(R.string.menu_post_attach_clear) : getString(R.string.menu_post_attach));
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

		// クリックリスナをセット
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			// Each item calls the same method as its toolbar button, so the popup and the toolbar
			// behave alike; returning true marks the click as handled.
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

		// メニューを表示
		popup.show();

	}

	/*
	 * isAttachExist
	 */
	private boolean isAttachExist() {
		// Returns true only for a non-null, non-empty attachment URI; a null mPostData, as during
		// the first toolbar build, counts as no attachment.
		if (mPostData != null) {
			if (mPostData.strPostAttachUri != null) {
				if (mPostData.strPostAttachUri.length() != 0) {
					return true;
				}
			}
		}

		return false;
	}

	/*
	 * setupPostData
	 */
	private void setupPostData() {
		// Every string field starts empty rather than null, so later length() checks on
		// strPostAttachUri and the others need no null checks.
		mPostData = new PostData();
		mPostData.bolAttachNot = false;
		mPostData.intThreadNo = 0;
		mPostData.strPostAttachUri = "";
		mPostData.strPostComment = "";
		mPostData.strPostDeleteKey = "";
		mPostData.strPostEmail = "";
		mPostData.strPostName = "";
		mPostData.strPostSubject = "";
		mPostData.strThreadUrl = "";
	}

	/*
	 * initWidget
	 */
	private void initWidget() {
		// アラート
		mTextViewAlert = (TextView) findViewById(R.id.idPostAlert);
		// The alert text view is shown and hidden by updateCountCommentStatus when the comment
		// exceeds its line or byte limits.
		mTextViewAlert.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));

		// コメント
		mEditTextComment = (EditText) findViewById(R.id.idPostEditTextComment);
		// Only afterTextChanged does work: after every edit, including setText calls from other
		// methods, the line and byte counter is recalculated.
		mEditTextComment.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s) {
				updateCountCommentStatus(s.toString());
			}
		});
		// Focus starts in the comment field so typing begins there.
		mEditTextComment.requestFocus();

		mTextViewCommentCount = (TextView) findViewById(R.id.idPostCommentCount);
		// Initial counter text; it is replaced on the first change to the comment.
		mTextViewCommentCount.setText("0行 0バイト");

		// The preview button opens a video in a viewer or an image in a preview dialog, depending
		// on the attachment's extension.
		mImageButtonAttach = (ImageButton) findViewById(R.id.idPostButtonAttach);
		mImageButtonAttach.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				createAttachPreviewDialog();
			}
		});

		mTextViewAttachFileName = (TextView) findViewById(R.id.idPostAttachFileName);

		// 名前
		mEditTextName = (EditText) findViewById(R.id.idPostEditTextName);

		// メール
		mEditTextEmail = (EditText) findViewById(R.id.idPostEditTextEmail);
		mButtonEmailId = (Button) findViewById(R.id.idPostButtonEmailId);
		// Each of the three buttons replaces the whole email field with a fixed value instead of
		// appending to it.
		mButtonEmailId.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mEditTextEmail.setText("id表示");
			}
		});
		mButtonEmailIp = (Button) findViewById(R.id.idPostButtonEmailIp);
		mButtonEmailIp.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mEditTextEmail.setText("ip表示");
			}
		});
		mButtonEmailSage = (Button) findViewById(R.id.idPostButtonEmailSage);
		mButtonEmailSage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mEditTextEmail.setText("sage");
			}
		});

		// 題名
		mEditTextSubject = (EditText) findViewById(R.id.idPostEditTextSubject);

		// 削除キー
		mEditTextDeleteKey = (EditText) findViewById(R.id.idPostEditTextDeleteKey);
		// Prefills the delete key saved by finishBackActivityAtPosted after the last successful
		// thread build, or an empty string on first use.
		mEditTextDeleteKey.setText(mPreference.getString("commonPostDeleteKey", ""));
	}

	/*
	 * setWidgetEable
	 */
	private void setWidgetEable(boolean bolEnabled) {
		// Disables or enables the form fields and buttons as one group while a post task runs;
		// toolbar buttons are not included.
		mEditTextComment.setEnabled(bolEnabled);
		mImageButtonAttach.setEnabled(bolEnabled);
		mEditTextName.setEnabled(bolEnabled);
		mEditTextEmail.setEnabled(bolEnabled);
		mButtonEmailId.setEnabled(bolEnabled);
		mButtonEmailIp.setEnabled(bolEnabled);
		mButtonEmailSage.setEnabled(bolEnabled);
		mEditTextSubject.setEnabled(bolEnabled);
		mEditTextDeleteKey.setEnabled(bolEnabled);
	}

	/*
	 * updateCountCommentStatus
	 */
	private void updateCountCommentStatus(String strText) {

		try {
			// Bytes are counted in Shift_JIS after turning each newline into CRLF, so each line
			// break adds 2 bytes and each full-width character 2 bytes; "ab\ncd" gives "ab\r\ncd"
			// and 6 bytes.
			int intByte = strText.replaceAll("\n", "\r\n").getBytes("shift_jis").length;

			// A limit of 0 drops trailing empty strings, so "a\n\n" counts as 1 line, while an
			// empty comment yields one empty element and counts as 1 line.
			String arrLines[] = strText.split("\n", 0);

			// The line check comes first, so a comment with 16 lines shows the newline warning
			// even if it is also over 1000 bytes; both warnings color the counter red.
			if (arrLines.length > 15) {
				mTextViewAlert.setText(U.fromHtml("<font color='#ff0000'>※改行が多すぎます</font>"));

				mTextViewCommentCount.setText(U.fromHtml("<font color='#ff0000'>"
					+ arrLines.length + "行 " + intByte + "バイト</font>"));

				if (mTextViewAlert.getVisibility() == View.GONE) {
					mTextViewAlert.setVisibility(View.VISIBLE);
				}

			} else if (intByte > 1000) {
				// Reached only with 15 or fewer lines; 1001 bytes or more shows the length
				// warning, and exactly 1000 bytes does not.
				mTextViewAlert.setText(U.fromHtml("<font color='#ff0000'>※文字数が多すぎます</font>"));

				mTextViewCommentCount.setText(U.fromHtml("<font color='#ff0000'>"
					+ arrLines.length + "行 " + intByte + "バイト</font>"));

				if (mTextViewAlert.getVisibility() == View.GONE) {
					mTextViewAlert.setVisibility(View.VISIBLE);
				}

			} else {
				// Within both limits the counter is plain text and the alert view is hidden if it
				// is showing.
				mTextViewCommentCount.setText(String.valueOf(arrLines.length) + "行 "
					+ String.valueOf(intByte) + "バイト");

				if (mTextViewAlert.getVisibility() == View.VISIBLE) {
					mTextViewAlert.setVisibility(View.GONE);
				}

			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/*
	 * createNetworkInfoAsynvTask
	 */
	private void createNetworkInfoAsynvTask() {
		// Starts the host lookup; its result arrives in onPostNetworkInfoAsyncTaskFinish.
		if (bolNetworkAsyncTaskExecute == false) {
			PostNetworkInfoAsyncTask task = new PostNetworkInfoAsyncTask();
			task.setListener(this);
			task.setContext(mContext);
			task.execute();
		}
	}

	@Override
	public void onPostNetworkInfoAsyncTaskFinish(String strHostName) {
		bolNetworkAsyncTaskExecute = false;
		// An empty host name is treated as a failed lookup and only shows a toast; otherwise the
		// name is appended to the comment between newlines.
		if (strHostName.length() == 0) {
			U.toast("回線情報の追記に失敗しました", PostBuildActivity.this);

		} else {
			// A host that U.isMobileProvider accepts forces the stored Wi-Fi state to false
			// through the same callback the receiver uses.
			if (U.isMobileProvider(strHostName)) {
				bolWifiConnection = false;
				onChangeWifiConnection(false);
			}

			// Replaces the comment with its old text plus the host name, which fires the text
			// watcher and updates the counter.
			mEditTextComment.setText(mEditTextComment.getEditableText().toString() + "\n"
				+ strHostName + "\n");
		}
	}

	/*
	 * onClickModelInfoMenu
	 */
	private void onClickModelInfoMenu() {
		// Appends the app name, its version and the device brand, model and OS release, separated
		// by "/", after a newline.
		mEditTextComment.setText(mEditTextComment.getEditableText().toString() + "\n"
			+ getString(R.string.app_name_full) + " " + U.getAppVerName(mContext) + " "
			+ android.os.Build.BRAND + "/" + android.os.Build.MODEL + "/" + android.os.Build.VERSION.RELEASE);
	}

	/*
	 * clearAttachImage
	 */
	private void clearAttachImage() {
		// Resets the attachment to the empty-string state that isAttachExist and postBuildData
		// treat as no file, and hides the preview and file name.
		mPostData.strPostAttachUri = "";
		mImageButtonAttach.setImageDrawable(null);
		mImageButtonAttach.setVisibility(View.GONE);
		mTextViewAttachFileName.setText("");
		mTextViewAttachFileName.setVisibility(View.GONE);
		// The toolbar attach button exists only when the "attach" key is configured, so it may be
		// null here.
		if (mImageButtonToolbarAttach != null) {
			mImageButtonToolbarAttach.setImageResource(R.drawable.menu_ico_post_attach);
		}
	}

	/*
	 * onClickAttachMenu
	 */
	private void onClickAttachMenu() {
		// The attach action toggles: with a file attached it removes it, otherwise it opens the
		// picker.
		if (isAttachExist()) {
			clearAttachImage();
		} else {
			createImageUrlIntent();
		}
	}

	/*
	 * createImageUrlIntent
	 */
	private void createImageUrlIntent() {
		// Picking a file during a send is refused, so the attachment cannot change while a task
		// reads mPostData.
		if (bolPostAsyncTaskExecute == true) {
			U.toastAtCenter("送信中です", this);
		} else {
			// ストレージ権限がなければリクエストする
			if (U.hasStoragePermission(this) == false) {
				U.createStoragePermissionDialog(this);
			} else {
				// Any MIME type may be picked; the extension check in prepareFileAttach rejects
				// unsupported files later.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.SELECT_FILE);
			}
		}
	}

	/*
	 * prepareFileAttach
	 * ファイルを選択して添付がセットされた直後の処理
	 */
	private void prepareFileAttach(Uri uri) {
		// Every rejection here only shows a toast and leaves the current attachment unchanged;
		// mPostData is updated only when a file passes all checks.
		DocumentFile file = DocumentFile.fromSingleUri(mContext, uri);
		String strFileName = file.getName();
		// A file without a name is rejected, because its extension is needed to decide whether it
		// is an image or a video.
		if (strFileName == null || strFileName.length() == 0) {
			U.toast("ファイル名が不明です", this);

		} else {
			String strExt = U.getExtByFileName(strFileName).toLowerCase(Locale.JAPAN);
			// A length of 0 is rejected; DocumentFile reports 0 for files it cannot read, so
			// unreadable files also stop here.
			long lngFileSize = file.length();
			if (lngFileSize == 0) {
				U.toast("ファイルサイズが0です", this);

			} else if (U.isImageFileExtension(strExt) || U.isMovieFileExtension(strExt)) {
				// ファイルサイズ判断
				boolean bolMay = mBoardData.strUrl.indexOf("may.2chan.net/b/") != -1;
				// Boards whose URL contains the tested path allow 8192000 bytes and all others
				// 3072000; a file of exactly the limit is accepted.
				int intLimitFileSize = bolMay ? 8192000 : 3072000;
				if (lngFileSize > intLimitFileSize) {
					U.toast("ファイルサイズ超過です\n" + (bolMay ? "8MB" : "3MB") + "まで", this);
					// Only oversized images get the compression dialog; an oversized video stops
					// after the toast.
					if (U.isImageFileExtension(strExt)) {
						createImageCompressDialog(uri);
					}
				} else {
					// Videos get a thumbnail bitmap, while images are loaded directly from the URI
					// and the preview is resized from the image's EXIF size.
					if (U.isMovieFileExtension(strExt)) {
						mImageButtonAttach.setImageBitmap(getVideoThumbBitmap(uri));
					} else {
						mImageButtonAttach.setImageURI(uri);
						updateAttachPreviewSize(uri);
					}
					// The URI is stored only after every check passes; from here on isAttachExist
					// returns true and sending uses the attachment task.
					mPostData.strPostAttachUri = uri.toString();
					mTextViewAttachFileName.setText(strFileName);
					mTextViewAttachFileName.setVisibility(View.VISIBLE);
					mImageButtonAttach.setVisibility(View.VISIBLE);
				}
			} else {
				U.toast("対応しないフォーマットです\n" + strExt, this);
			}
		}
	}

	/*
	 * getVideoThumbBitmap
	 */
	private Bitmap getVideoThumbBitmap(Uri uri) {
		Bitmap bitmap;
		// On Android Q and later the content resolver's thumbnail is tried first at 320 by 240; a
		// null result or an IOException falls through to the older lookup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			try {
				// Returns the thumbnail bitmap if one is produced; otherwise control continues
				// below.
				bitmap = getContentResolver().loadThumbnail(uri, new Size(320, 240), null);
				if (bitmap != null) {
					return bitmap;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@SuppressWarnings("deprecation")
		String strLastSeg = uri.getLastPathSegment();
		// For a last path segment such as "video:42", the part after the colon, "42", is parsed as
		// a media store video id; a segment without a colon or with a non-numeric id skips this
		// lookup.
		if (strLastSeg.indexOf(":") != -1) {
			String strId = strLastSeg.split(":")[1];
			if (strId.matches("[0-9]+")) {
				long videoId = Long.parseLong(strId);
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), videoId,
					MediaStore.Video.Thumbnails.MINI_KIND, null);
				if (bitmap != null) {
					return bitmap;
				}
			}
		}

		// Falls back to a bundled placeholder image when neither lookup yields a bitmap.
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.post_video_thumb);
		return bitmap;
	}

	/*
	 * updateAttachPreviewSize
	 */
	private void updateAttachPreviewSize(Uri uri) {
		// 画像の縦横を取得
		InputStream in = null;
		try {
			in = getContentResolver().openInputStream(uri);
			// Reads the size from EXIF tags; when either tag is missing the preview keeps its
			// current layout size.
			ExifInterface exif = new ExifInterface(in);
			String strWidth = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
			String strLength = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);

			// Both attributes are read again and parsed with Integer.valueOf; the null check above
			// ensures neither string is null.
			if (strWidth != null && strLength != null) {
				int intWidth = Integer.valueOf(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
				int intHeight = Integer.valueOf(exif
					.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
				int intThumbWidthPx = U.dpi2px(this, 150);
				int intThumbHeightPx = U.dpi2px(this, 150);

				// Landscape images keep the preview width and scale the height; with a 300 px
				// width, a 1200 by 800 image gets 300 by 200, using integer division.
				if (intWidth > intHeight) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(intThumbWidthPx,
						intThumbWidthPx * intHeight / intWidth);
					lp.gravity = Gravity.CENTER;
					mImageButtonAttach.setLayoutParams(lp);
				} else {
					// Square and portrait images get a square preview of the full thumbnail size,
					// whatever their proportions.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(intThumbWidthPx,
						intThumbHeightPx);
					lp.gravity = Gravity.CENTER;
					mImageButtonAttach.setLayoutParams(lp);
				}
			}

		} catch (IOException e) {
			// サイズが取れなければプレビューのサイズはそのまま
		} finally {
			// The stream is closed in every case, and a failure while closing is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/*
	 * updateAttachPreviewSizeForDrawing
	 */
	private void updateAttachPreviewSizeForDrawing() {
		// Drawings use a fixed 344 by 135 ratio instead of reading the file; with a 300 px width
		// the height is 300 * 135 / 344 = 117 after integer division.
		int intWidth = 344;
		int intHeight = 135;
		int intThumbWidthPx = U.dpi2px(this, 150);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(intThumbWidthPx, intThumbWidthPx * intHeight
			/ intWidth);
		lp.gravity = Gravity.CENTER;
		mImageButtonAttach.setLayoutParams(lp);
	}

	/*
	 * prepareUpsUploadByUri
	 */
	private void prepareUpsUploadByUri(Uri uri) {
		// Files larger than 3072000 bytes are refused before the upload dialog opens; a file of
		// exactly that size is allowed.
		DocumentFile file = DocumentFile.fromSingleUri(this, uri);
		if (file.length() > 3072000) {
			U.toast("ファイルサイズ超過です\n3000KBまで", this);
		} else {
			createUpsUploadIntentByUri(uri);
		}
	}

	/*
	 * createUpsImageUrlIntent
	 */
	private void createUpsImageUrlIntent() {
		if (bolPostAsyncTaskExecute == true) {
			U.toastAtCenter("送信中です", this);
		} else {
			// ストレージ権限がなければリクエストする
			if (U.hasStoragePermission(this) == false) {
				U.createStoragePermissionDialog(this);
			} else {
				// Uses its own request code, so onActivityResult sends the picked file to the
				// upload path instead of the attachment path.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.UPS_UPLOAD);
			}
		}
	}

	/*
	 * createUpsUploadIntentByUri
	 */
	private void createUpsUploadIntentByUri(Uri uri) {
		// The URI goes to the dialog as a string argument; the dialog calls back
		// onClickUpsUploadPost with the comment and delete key.
		DialogFragment fragment = new PostUpsUploadByUriDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("uriUploadFile", uri.toString());
		fragment.setArguments(bundle);
		fragment.show(getFragmentManager(), PostUpsUploadByUriDialogFragment.class.getSimpleName());
	}

	/*
	 * onClickUpsUploadPost(uriUploadFile, strComment, strDeleteKey)
	 * @see
	 * post.PostUpsUploadByUriDialogFragment.PostUpsUploadByUriDialogFragmentLis
	 * tener
	 * #onClickUpsUploadPost(android.net.Uri, java.lang.String, java.lang.String)
	 */
	@Override
	public void onClickUpsUploadPost(Uri uriUploadFile, String strComment, String strDeleteKey) {
		// The waiting dialog is shown here and stays up through the upload and the search that
		// follows; it is closed on upload failure or when the search finishes.
		createWaitingDialog();
		PostUpsUploadByUriAsyncTask task = new PostUpsUploadByUriAsyncTask();
		task.setArgument(this, mContext, uriUploadFile, strComment, strDeleteKey);
		task.execute();
	}

	/*
	 * onUpsUploadAsyncTaskFinished
	 */
	@Override
	public void onUpsUploadAsyncTaskFinished(final String strMd5Hash, Boolean bolResult,
		String strErrMsg) {
		// On upload failure the waiting dialog is closed and the message shown; on success the
		// search starts one second later, with the dialog still open.
		if (bolResult == false) {
			closeWaitingDialog();
			U.toast(strErrMsg, this);
		} else {
			// 1秒遅延させてから検索する
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					createUpsSearchIntent(strMd5Hash);
				}
			}, 1000);
		}
	}

	/*
	 * createUpsSearchIntent
	 */
	private void createUpsSearchIntent(String strMd5Hash) {
		// うｐサーバーにファイルを取りに行く
		PostUpsSearchAsyncTask task = new PostUpsSearchAsyncTask();
		// Searches by the MD5 hash returned by the upload; the result arrives in
		// onUpsSearchAsyncTaskFinished.
		task.setArgument(this, mContext, strMd5Hash);
		task.execute();
	}

	/*
	 * onUpsSearchAsyncTaskFinished
	 */
	@Override
	public void onUpsSearchAsyncTaskFinished(String strFileName, Boolean bolResult, String strErrMsg) {
		// Closes the waiting dialog opened in onClickUpsUploadPost whatever the result.
		closeWaitingDialog();

		if (bolResult == false) {
			U.toast(strErrMsg, this);

		} else {
			U.toast(strFileName + "を追記しました", this);
			// Appends the returned file name and a newline directly after the existing comment
			// text, with no newline before it.
			mEditTextComment.setText(mEditTextComment.getEditableText().toString() + strFileName + "\n");
		}
	}

	/*
	 * createVoiceInputDialog
	 */
	private void createVoiceInputDialog() {
		// Starts free-form speech recognition; a result comes back only with RESULT_OK, which
		// onActivityResult checks.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
			RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "音声入力");

		startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.VOICE_INPUT);
	}

	/*
	 * setResultVoiceInputIntent
	 */
	private void setResultVoiceInputIntent(Intent intent) {
		ArrayList<String> arrResultList = intent
			.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		String strResult = "";
		// Only the first recognition candidate is used; an empty list leaves the result as an
		// empty string.
		if (arrResultList.size() > 0) {
			strResult = arrResultList.get(0);
		}

		// The spoken words matched here become line breaks, the Japanese comma is removed and the
		// Japanese full stop becomes a newline.
		strResult = strResult.replace("改行", "\n").replace("開業", "\n").replace("、", "")
			.replace("。", "\n");

		if (mEditTextComment != null) {
			String strText = mEditTextComment.getEditableText().toString();
			// Existing text is trimmed and a newline is inserted only when text remains, then the
			// caret moves to the end so typing continues after the inserted text.
			strText = strText.trim();
			mEditTextComment.setText(strText + ((strText.length() > 0) ? "\n" : "") + strResult);
			mEditTextComment.setSelection(mEditTextComment.getText().length());
		}
	}

	/*
	 * createAttachPreviewDialog
	 */
	private void createAttachPreviewDialog() {
		// Does nothing when there is no attachment; a file whose length reads as 0 is treated as
		// unreadable and removed from the post.
		if (mPostData.strPostAttachUri != null) {
			if (mPostData.strPostAttachUri.length() != 0) {
				Uri uri = Uri.parse(mPostData.strPostAttachUri);
				DocumentFile file = DocumentFile.fromSingleUri(mContext, uri);
				if (file.length() == 0) {
					U.toast("添付ファイルが読み込めませんでした", this);
					clearAttachImage();
				} else {
					String strFileName = file.getName();
					String strExt = U.getExtByFileName(strFileName).toLowerCase(Locale.JAPAN);
					// Videos open in an external viewer and images in the preview dialog; any
					// other extension does nothing.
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
	}

	/*
	 * createPostDrawing
	 */
	private void createPostDrawing() {
		// The drawing screen needs both the storage permission and a configured save folder;
		// without a folder the user is offered the settings screen.
		if (U.hasStoragePermission(this) == false) {
			U.createStoragePermissionDialog(this);
		} else if (U.hasDownloadDirUri(this) == false) {
			createRequireDownloadSettingDialog();
		} else {
			Intent intent = new Intent(this, PostDrawingActivity.class);
			startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.DRAWING);
		}
	}

	/*
	 * setResultDrawingIntent
	 */
	private void setResultDrawingIntent(Intent intent) {
		// The drawing screen returns the saved file's URI string under this extra; it is attached
		// without the size and format checks used for picked files.
		String strFileUri = intent.getStringExtra("strPostDrawingFilePath");
		Uri uri = Uri.parse(strFileUri);
		DocumentFile file = DocumentFile.fromSingleUri(mContext, uri);
		String strFileName = file.getName();

		mImageButtonAttach.setImageURI(uri);
		// The preview size comes from the fixed drawing ratio instead of EXIF.
		updateAttachPreviewSizeForDrawing();

		mPostData.strPostAttachUri = uri.toString();
		mTextViewAttachFileName.setText(strFileName);

		mImageButtonAttach.setVisibility(View.VISIBLE);
		mTextViewAttachFileName.setVisibility(View.VISIBLE);
	}

	/*
	 * createImageCompressDialog
	 */
	private void createImageCompressDialog(Uri uri) {
		// The image URI goes to the dialog as a string; the dialog calls onClickImageCompress when
		// the user agrees.
		DialogFragment fragment = new PostImageCompressDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("strImageUri", uri.toString());
		fragment.setArguments(bundle);
		fragment.show(getFragmentManager(), PostImageCompressDialogFragment.class.getSimpleName());
	}

	/*
	 * onClickImageCompress
	 */
	@Override
	public void onClickImageCompress(String strImageUri) {
		// Compression has the same permission and save folder requirements as drawing, since the
		// compressed image is written out as a new file.
		if (U.hasStoragePermission(this) == false) {
			U.createStoragePermissionDialog(this);
		} else if (U.hasDownloadDirUri(this) == false) {
			createRequireDownloadSettingDialog();
		} else {
			PostImageCompressAsyncTask task = new PostImageCompressAsyncTask();
			task.setArgument(this, mContext, strImageUri);
			task.execute();
		}
	}

	@Override
	public void onImageCompressAsyncTaskFinished(Uri uriImageFile) {
		// The compressed file goes through prepareFileAttach again, so its size is checked against
		// the board limit before it is attached.
		prepareFileAttach(uriImageFile);
	}

	@Override
	public void onImageCompressAsyncTaskCancelled(String strErrMsg) {
		U.toast(strErrMsg, this);
	}

	/*
	 * onClickSendMenu
	 */
	private void onClickSendMenu() {
		// With confirmation on, the dialog's onClickConfirmExecute calls postBuildData; otherwise
		// it is called directly.
		if (bolPostConfirm == true ) {
			DialogFragment fragment = new PostConfirmDialogFragment();
			fragment.show(getFragmentManager(), PostConfirmDialogFragment.class.getSimpleName());
		} else {
			postBuildData();
		}
	}

	/*
	 * onClickConfirmExecute
	 */
	@Override
	public void onClickConfirmExecute() {
		postBuildData();
	}

	/*
	 * postBuildData
	 */
	private void postBuildData() {
		// A second send while a task runs is refused with a toast.
		if (bolPostAsyncTaskExecute == true) {
			U.toast(" 送信中です ", this);
		} else {
			// 送信要データ構築
			mPostData.strPostComment = mEditTextComment.getText().toString();
			// Fields are copied from the widgets on each send, so mPostData always reflects the
			// form at the moment of sending.
			mPostData.bolAttachNot = (mPostData.strPostAttachUri.length() == 0);
			mPostData.strPostName = mEditTextName.getText().toString();
			mPostData.strPostEmail = mEditTextEmail.getText().toString();
			mPostData.strPostSubject = mEditTextSubject.getText().toString();
			mPostData.strPostDeleteKey = mEditTextDeleteKey.getText().toString();

			// 送信前チェック
			if (mPostData.strPostComment.replaceAll("　|\\s|\\n", "").length() == 0
				&& mPostData.strPostAttachUri.length() == 0) {
				// The comment counts as blank after full-width spaces, whitespace and newlines are
				// removed, but an attachment alone is enough to send; a missing delete key stops
				// the send.
				U.toast("コメントが空白です", this);

			} else if (mPostData.strPostDeleteKey.length() == 0) {
				U.toast("削除キーを入力して下さい", this);

			} else {
				// An attached file that now reads as length 0 stops the send before any widget or
				// flag changes.
				if (mPostData.strPostAttachUri.length() > 0) {
					// 添付ファイルがない場合の保護
					DocumentFile fileAttach = DocumentFile.fromSingleUri(mContext, Uri.parse(mPostData.strPostAttachUri));
					if (fileAttach.length() == 0) {
						U.toast("添付ファイルが見つかりません", this);
						return;
					}
				}

				// Widgets are disabled and the flag set before the task starts; every finish and
				// cancel callback reverses both.
				setWidgetEable(false);
				mActionBar.setTitle("送信中･･･");
				bolPostAsyncTaskExecute = true;

				// 添付の有無で送信方法を変える
				if (mPostData.strPostAttachUri.length() == 0 || mPostData.bolAttachNot == true) {
					// Without an attachment the plain post task is used; with one, the attachment
					// task is used, and the two report back through different callbacks.
					PostBuildAsyncTask postBuildAsyncTask = new PostBuildAsyncTask();
					postBuildAsyncTask.setArgument(this, this, mBoardData, mPostData);
					postBuildAsyncTask.execute();
				} else {
					PostBuildAttachAsyncTask task = new PostBuildAttachAsyncTask();
					task.setArgument(this, this, mBoardData, mPostData);
					task.execute();
				}
			}
		}
	}

	/*
	 * finishBackActivityAtPosted
	 */
	private void finishBackActivityAtPosted() {
		// スレ建て成功時の処理
		SharedPreferences.Editor editor = mPreference.edit();
		// The delete key is saved synchronously so initWidget prefills it next time.
		editor.putString("commonPostDeleteKey", mPostData.strPostDeleteKey);
		editor.commit();

		// Returns the thread-built result code to the calling activity before closing.
		setResult(D.VAL.INTENT.RESULT_CODE.CATALOG_BUILD_THREAD_COMPLETE);
		finish();
	}


	@Override
	public void onTaskFinished(String strErrMsg) {
		// An empty error string means success; any other string is shown in a dialog and in the
		// system message view.
		bolPostAsyncTaskExecute = false;
		setWidgetEable(true);
		mActionBar.setTitle("スレ建て");

		// Restriction status is reported to CookieManager only for the board matched by
		// isNijiuraMay, with the Wi-Fi state and success flag, and with the error text on failure.
		if (strErrMsg.length() == 0) {
			// 規制状況を更新する
			if (isNijiuraMay() == true) {
				CookieManager.getInstance().updateRestrictStatus(bolWifiConnection, true, "");
			}
			finishBackActivityAtPosted();
		} else {
			// 規制状況を更新する
			if (isNijiuraMay() == true) {
				CookieManager.getInstance().updateRestrictStatus(bolWifiConnection, false, strErrMsg);
			}

			// スレ建て失敗時の処理
			U.createSimpleDialog(getFragmentManager(), "ふたばちゃんねる", strErrMsg);

			bolPostAsyncTaskExecute = false;
			setWidgetEable(true);
			mActionBar.setTitle("送信失敗");

			// Shows the error below the form, replaced by a fixed hint when the message matches a
			// known case.
			updateSystemMessage(strErrMsg);
		}

	}

	/*
	 * onTaskCancelled
	 */
	@Override
	public void onTaskCancelled(String strErrMsg) {
		// Restores the form after a cancelled task without showing any message.
		bolPostAsyncTaskExecute = false;
		setWidgetEable(true);
		mActionBar.setTitle("スレ建て");
	}

	/*
	 * onPostBuildAttachFinished
	 */
	@Override
	public void onPostBuildAttachFinished(String strSysMsg, boolean bolStatus) {
		// bolStatus true means the attachment post succeeded; the failure path mirrors
		// onTaskFinished, showing the dialog, re-enabling the form and showing the system message.
		if (bolStatus) {
			// 規制状況を更新する
			if (isNijiuraMay() == true) {
				CookieManager.getInstance().updateRestrictStatus(bolWifiConnection, true, "");
			}
			finishBackActivityAtPosted();
		} else {
			// 規制状況を更新する
			if (isNijiuraMay() == true) {
				CookieManager.getInstance().updateRestrictStatus(bolWifiConnection, false, strSysMsg);
			}

			U.createSimpleDialog(getFragmentManager(), "ふたばちゃんねる", strSysMsg);

			mActionBar.setTitle("送信失敗");
			bolPostAsyncTaskExecute = false;
			setWidgetEable(true);

			updateSystemMessage(strSysMsg);
		}
	}

	/*
	 * onClickResetMenu
	 */
	private void onClickResetMenu() {
		// Clears comment, name, email, subject and attachment; the delete key is left as it is.
		mEditTextComment.setText("");
		mEditTextName.setText("");
		mEditTextEmail.setText("");
		mEditTextSubject.setText("");
		clearAttachImage();
	}

	/*
	 * createDiscardConfirmDialog
	 */
	private void createDiscardConfirmDialog() {
		// The discard dialog calls onClickDiscardExecute, which closes the screen without saving
		// anything.
		DialogFragment fragment = new PostDiscardDialogFragment();
		fragment.show(getFragmentManager(), PostDiscardDialogFragment.class.getSimpleName());
	}

	@Override
	public void onClickDiscardExecute() {
		finish();
	}

	/*
	 * createAppSettingIntent
	 */
	public void createAppSettingIntent() {
		// Opens settings with the caller's class name; onActivityResult has no branch for this
		// request code.
		Intent intent = new Intent(this, AppSettingActivity.class);
		intent.putExtra("fromActivity", this.getClass().getSimpleName());
		startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_POST);
	}

	/*
	 * createPostToolbarIntent
	 */
	public void createPostToolbarIntent() {
		// Started without a result; the changed toolbar is picked up by the rebuild in onResume.
		Intent intent = new Intent(this, PostToolbarActivity.class);
		startActivity(intent);
	}

	/*
	 * createHelpIntent
	 */
	public void createHelpIntent() {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	/*
	 * onChangeWifiConnection
	 */
	@Override
	public void onChangeWifiConnection(boolean bolConnect) {
		// Called by the receiver and by the network info callback; the stored value is passed to
		// CookieManager after each send.
		bolWifiConnection = bolConnect;
	}

	/*
	 * updateSystemMessage
	 */
	private void updateSystemMessage(String strErrMsg) {
		TextView textView = (TextView) findViewById(R.id.idPostSystemMessage);
		textView.setVisibility(View.VISIBLE);
		String strMessage = "";
		// The two checks run in order, so if both texts appear the second hint wins; with no match
		// the raw error text is shown.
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

	/*
	 * isNijiuraMay
	 */
	private boolean isNijiuraMay() {
		// True only when the board URL is set and contains the tested address; it gates the
		// CookieManager restriction updates.
		return (mBoardData.strUrl != null && mBoardData.strUrl.indexOf("http://may.2chan.net/b/") != -1);
	}

	/*
	 * ダイアログ
	 */
	private WaitingDialogFragment mWaitingDialog = null;
	public void createWaitingDialog() {
		// Not cancelable, so it stays until closeWaitingDialog runs; the field keeps it so it can
		// be dismissed later.
		mWaitingDialog = new WaitingDialogFragment();
		mWaitingDialog.setCancelable(false);
		mWaitingDialog.show(getFragmentManager(), WaitingDialogFragment.class.getSimpleName());
	}
	public void closeWaitingDialog() {
		// Dismissal allows state loss so it works after the activity state is saved, and the field
		// is cleared so a repeated call does nothing.
		if (mWaitingDialog != null) {
			mWaitingDialog.dismissAllowingStateLoss();
			mWaitingDialog = null;
		}
	}
	public void createRequireDownloadSettingDialog() {
		// Offers the settings screen when no save folder is set; the negative button only closes
		// the dialog.
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("確認")
				.setMessage("保存先を設定してください")
				.setPositiveButton("設定する", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				createAppSettingIntent();
			}
		}).setNegativeButton("キャンセル", null).create();
		dialog.show();
	}
}
