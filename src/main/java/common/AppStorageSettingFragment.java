/*
 * Builds the storage settings screen from a preference XML file backed by the shared preferences
 * file "preferences". It keeps the summaries in step with the stored values and the measured
 * storage use. onActivityCreated starts three size tasks, and their callbacks fill in the usage
 * summaries of the three clear items. Tapping a clear item shows a waiting dialog and starts a
 * matching clean task, whose finish callback closes the dialog and resets that summary to zero.
 * The download folder item opens a menu dialog whose choices are passed on to the host activity,
 * which must be an AppStorageSettingActivity.
 */
package common;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.provider.DocumentFile;

import jp.zallatro.futabaviewer.AppStorageSettingActivity;
import jp.zallatro.futabaviewer.R;

import utility.U;

/**
 * ------------------------------------------------------------------------*
 * class  ：AppStorageSettingFragment
 * Extends：android.preference.PreferenceFragment
 */

public class AppStorageSettingFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        AppSettingImageCacheSizeAsyncTask.AppSettingImageCacheSizeAsyncTaskListener,
        AppSettingThreadCacheSizeAsyncTask.AppSettingThreadCacheSizeAsyncTaskListener,
        AppSettingAttachFileSizeAsyncTask.AppSettingAttachFileSizeAsyncTaskListener,
        AppStorageSettingDownloadMenuDialogFragment.AppStorageSettingDownloadMenuDialogClickListener,
        ImageCacheCleanAsyncTask.ImageCacheCleanAsyncTaskListener,
        ThreadCacheCleanAsyncTask.ThreadCacheCleanAsyncTaskListener,
        AttachFileCleanAsyncTask.AttachFileCleanAsyncTaskListener {

    private boolean bolDebug = false;
    private String strClassName = AppStorageSettingFragment.class.getSimpleName();
    /**
     * Holds the waiting dialog that is currently shown; createWaitingDialog sets it, and
     * closeWaitingDialog dismisses it and clears it.
     */
    private WaitingDialogFragment mDialogFragment;

    /**
     * コンストラクタ.
     */
    public AppStorageSettingFragment() {
        // Only logs; all setup waits until onCreate.
        U.log(strClassName, "constructor()", bolDebug);
    }


    /**
     * オーバーライドメソッド.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The preference file name must be set before addPreferencesFromResource, so that the
        // loaded items read and write "preferences" and not the default file.
        super.onCreate(savedInstanceState);

        //操作対象のpreferenceを指定
        getPreferenceManager().setSharedPreferencesName("preferences");

        //設定画面をセット
        addPreferencesFromResource(R.xml.preference_storage);

        //ダイアログ表示用のリスナーを設定
        setupOnClickListener();

        // 設定View表示
        setSummary();

    }

    /* Activity画面の作成が完了。*/
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The size tasks are started here, not in onCreate, because each one is given
        // getActivity() as its context.
        super.onActivityCreated(savedInstanceState);

        /* キャッシュの容量（M）を取得する */

        //非同期で画像キャッシュサイズを取得
        AppSettingImageCacheSizeAsyncTask taskImageCacheSize = new AppSettingImageCacheSizeAsyncTask();
        // This fragment is passed as the listener, so each task reports back through one of the
        // callbackXxxSize methods below.
        taskImageCacheSize.setArgument(this, getActivity());
        taskImageCacheSize.execute();

        //非同期でスレッドキャッシュサイズを取得
        AppSettingThreadCacheSizeAsyncTask taskThreadCacheSize = new AppSettingThreadCacheSizeAsyncTask();
        taskThreadCacheSize.setArgument(this, getActivity());
        taskThreadCacheSize.execute();

        //非同期で添付ファイルサイズを取得
        AppSettingAttachFileSizeAsyncTask taskAttachFileSize = new AppSettingAttachFileSizeAsyncTask();
        taskAttachFileSize.setArgument(this, getActivity());
        taskAttachFileSize.execute();

    }

    /**
     * setSummary runs again on resume so that changes made while the screen was hidden, such as a
     * newly picked download folder, are shown.
     */
    @Override
    public void onResume() {
        // The change listener is active only between onResume and onPause, so edits made while
        // paused are picked up by the setSummary call here.
        super.onResume();

        // 設定View表示
        setSummary();

        //リスナーをセット
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    /**
     * The listener is removed here to match the registration in onResume, so no callbacks reach a
     * paused fragment.
     */
    @Override
    public void onPause() {
        super.onPause();

        //リスナーを解除
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }
    // 値変更リスナー
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

        // 設定View表示
        setSummary();

    }

    /**
     *  設定Viewのテキスト表示.
     */
    private void setSummary() {

        // This reads the same "preferences" file that onCreate chose for the preference manager.
        SharedPreferences mPreference = getActivity().getSharedPreferences("preferences", android.content.Context.MODE_PRIVATE);

        //共通画像保存Uri
        Preference pefDownloadDirUri = getPreferenceScreen().findPreference("dummyDownloadDir");
        // The empty default means no folder has been chosen yet, and the summary stays an empty
        // string.
        String strDownloadDirUriSummary = mPreference.getString("commonDownLoadDirUri", "");

        //既定の画像保存ディレクトリ
        pefDownloadDirUri.setSummary(strDownloadDirUriSummary);

        // Only a saved value is turned into a display name; the raw URI string shown above is
        // replaced in both branches below.
        if (strDownloadDirUriSummary.length() != 0) {

            // The stored string is treated as a document tree URI, which is the form
            // DocumentFile.fromTreeUri expects.
            Uri uriDownloadDir = Uri.parse(strDownloadDirUriSummary);

            //documentFile
            DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), uriDownloadDir);
            // If no name can be resolved, a full-width space is shown in place of the raw URI.
            if (documentFile.getName() != null){
                pefDownloadDirUri.setSummary(documentFile.getName());
            } else {
                //名前が取得できない場合は空白を表示
                pefDownloadDirUri.setSummary("　");
            }

        }

        //画像キャッシュサイズ(MB)
        ListPreference lstPrefImageCacheSize = (ListPreference) getPreferenceScreen().findPreference("commonImageCache");
        // The ListPreference value becomes the summary with "MB" added, so a stored "100" shows as
        // "100MB", and a null value gives an empty summary.
        String strImageCacheSizeMB = "";
        // getValue is null until a value has been saved or a default applies, so it is checked
        // before the string is joined.
        if (lstPrefImageCacheSize.getValue() != null){
            strImageCacheSizeMB = lstPrefImageCacheSize.getValue() + "MB";
        }
        lstPrefImageCacheSize.setSummary(strImageCacheSizeMB);

        //画像キャッシュクリア
        Preference dummyImageCacheClear = getPreferenceScreen().findPreference("dummyImageCacheClear");
        // This listener is reattached on every setSummary call; each call replaces the previous
        // one, so only one listener is active.
        dummyImageCacheClear.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener(){
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        //ダイアログ表示
                        createWaitingDialog();
                        //非同期でキャッシュ削除
                        ImageCacheCleanAsyncTask task = new ImageCacheCleanAsyncTask();
                        task.setArgument(AppStorageSettingFragment.this, getActivity());
                        task.execute();
                        // Returning false leaves normal preference click handling in place.
                        return false;
                    }

                }
        );

        //スレッドキャッシュサイズ(MB)
        ListPreference lstPrefThreadCacheSize = (ListPreference) getPreferenceScreen().findPreference("commonThreadCache");
        // Same value-to-"MB" formatting as the image cache summary.
        String strThreadCacheSizeMB = "";
        if (lstPrefThreadCacheSize.getValue() != null) {
            strThreadCacheSizeMB = lstPrefThreadCacheSize.getValue() + "MB";
        }
        lstPrefThreadCacheSize.setSummary(strThreadCacheSizeMB);

        //スレッドキャッシュクリア
        Preference dummyThreadCacheClear = getPreferenceScreen().findPreference("dummyThreadCacheClear");
        // Same flow as the image cache clear, using ThreadCacheCleanAsyncTask and its finish
        // callback.
        dummyThreadCacheClear.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        //ダイアログ表示
                        createWaitingDialog();
                        //非同期でキャッシュ削除
                        ThreadCacheCleanAsyncTask task = new ThreadCacheCleanAsyncTask();
                        task.setArgument(AppStorageSettingFragment.this, getActivity());
                        task.execute();
                        return false;
                    }

                }
        );

        //添付ファイルキャッシュクリア
        Preference dummyAttachFileClear = getPreferenceScreen().findPreference("dummyAttachFileClear");
        // Same flow as the other clear items, using AttachFileCleanAsyncTask; there is no size
        // ListPreference for attached files.
        dummyAttachFileClear.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        //ダイアログ表示
                        createWaitingDialog();
                        //非同期でキャッシュ削除
                        AttachFileCleanAsyncTask task = new AttachFileCleanAsyncTask();
                        task.setArgument(AppStorageSettingFragment.this, getActivity());
                        task.execute();
                        return false;
                    }

                });

    }

    //Viewの強制更新
    public void updateSummary() {

        // 設定View表示
        setSummary();

    }

    /**
     * リスナーを設定する.
     */
    private void setupOnClickListener() {

        //保存フォルダ選択メニュー
        Preference pefDownloadDir = findPreference("dummyDownloadDir");
        // Attached once in onCreate, unlike the clear listeners, which are reattached in
        // setSummary.
        pefDownloadDir.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // A new menu dialog is created on every tap and shown with the class's
                        // simple name as its tag.
                        DialogFragment dialogFragment = new AppStorageSettingDownloadMenuDialogFragment();

                        //コールバックのためこのFragmentをセット
                        dialogFragment.setTargetFragment(AppStorageSettingFragment.this, 0);

                        //ダイアログ表示
                        dialogFragment.show(getFragmentManager(), AppStorageSettingDownloadMenuDialogFragment.class.getSimpleName());

                        // Returning true marks the click as handled.
                        return true;
                    }

                });

    }

    /**
     * 待機ダイアログを生成.
     */
    private void createWaitingDialog() {
        // A new waiting dialog replaces the reference each time, so closeWaitingDialog dismisses
        // only the one created most recently.
        mDialogFragment = new WaitingDialogFragment();
        // Being non-cancelable, it stays on screen until a finish callback calls
        // closeWaitingDialog.
        mDialogFragment.setCancelable(false);
        // The target fragment is set to this fragment, in the same way as the download menu
        // dialog.
        mDialogFragment.setTargetFragment(this, 0);
        // Uses this fragment's class name as the tag, not the dialog's class name.
        mDialogFragment.show(getFragmentManager(), AppStorageSettingFragment.class.getSimpleName());
    }


    /**
     * 待機ダイアログを閉じる.
     */
    private void closeWaitingDialog() {
        // Called by each of the three finish callbacks; the null check makes a second close, with
        // no dialog showing, do nothing.
        if (mDialogFragment != null) {
            // dismissAllowingStateLoss lets the dismissal go through even if it happens after the
            // activity has saved its state, as a task callback can.
            mDialogFragment.dismissAllowingStateLoss();
            mDialogFragment = null;
        }
    }
    /**
     * 画像キャッシュサイズのコールバック.
     *
     * @param strSize キャッシュサイズ
     */
    @Override
    public void callbackImageCacheSize(String strSize) {

        // The formatted size from the image size task is shown as the summary of the clear item,
        // with the usage label in front.
        final Preference pef = getPreferenceScreen().findPreference("dummyImageCacheClear");
        pef.setSummary("現在の使用量:" + strSize);

    }

    /**
     * スレッドキャッシュサイズのコールバック.
     *
     * @param strSize キャッシュサイズ
     */
    @Override
    public void callbackThreadCacheSize(String strSize) {

        // Fills in the thread cache usage in the same way, on the thread clear item.
        final Preference pef = getPreferenceScreen().findPreference("dummyThreadCacheClear");
        pef.setSummary("現在の使用量:" + strSize);

    }

    /**
     * 添付ファイルサイズのコールバック.
     *
     * @param strSize キャッシュサイズ
     */
    @Override
    public void callbackAttachFileSize(String strSize) {

        // Fills in the attached file usage in the same way, on the attached file clear item.
        final Preference pef = getPreferenceScreen().findPreference("dummyAttachFileClear");
        pef.setSummary("現在の使用量:" + strSize);

    }

    /**
     * 画像キャッシュ削除完了のコールバック.
     */
    @Override
    public void onFinishImageCacheCleanAsyncTask() {

        //ダイアログ消去
        closeWaitingDialog();

        //使用量リセット
        getPreferenceScreen().findPreference("dummyImageCacheClear")
                .setSummary("現在の使用量:0.00MB");

    }

    /**
     * スレッドキャッシュ削除完了のコールバック.
     */
    @Override
    public void onFinishThreadCacheCleanAsyncTask() {

        //ダイアログ消去
        closeWaitingDialog();

        //使用量リセット
        getPreferenceScreen().findPreference("dummyThreadCacheClear")
                .setSummary("現在の使用量:0.00MB");

    }

    /**
     * 添付ファイルキャッシュ削除完了のコールバック.
     */
    @Override
    public void onFinishAttachFileCleanAsyncTask() {

        //ダイアログ消去
        closeWaitingDialog();

        //使用量リセット
        getPreferenceScreen().findPreference("dummyAttachFileClear")
                .setSummary("現在の使用量:0.00MB");

    }

    /**
     * 保存メニュー選択のコールバック.
     */
    @Override
    public void onClickDownloadMenuSelect() {

        // The cast needs the host activity to be an AppStorageSettingActivity; any other host
        // would throw ClassCastException here.
        AppStorageSettingActivity fa = (AppStorageSettingActivity) getActivity();
        fa.startDownloadActionOpen();

    }

    /**
     * 保存メニューリセットのコールバック.
     */
    @Override
    public void onClickDownloadMenuReset() {

        // Uses the same activity cast; the reset itself is done by the activity.
        AppStorageSettingActivity fa = (AppStorageSettingActivity) getActivity();
        fa.startDownloadReset();

    }
}
