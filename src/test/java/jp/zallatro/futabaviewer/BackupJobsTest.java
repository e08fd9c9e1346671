/*
 * Robolectric tests for the settings screen's backup rows. They export settings or keywords
 * through a folder picker and restore them through a file picker, and a restore fails as a whole
 * when a key is missing. Each test stores known values, exports, changes the stored state,
 * restores and compares. run drives one row from the tap to the closing message dialog. toolbars
 * and reorder read and scramble the four toolbar tables, so that a restore's effect on them can be
 * seen.
 */
package jp.zallatro.futabaviewer;

import static jp.zallatro.futabaviewer.Jobs.prefs;
import static jp.zallatro.futabaviewer.SettingsJobsTest.BOARD;
import static jp.zallatro.futabaviewer.SettingsJobsTest.hub;
import static jp.zallatro.futabaviewer.SettingsJobsTest.launch;
import static jp.zallatro.futabaviewer.SettingsJobsTest.settings;
import static jp.zallatro.futabaviewer.SettingsJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import catalog.CatalogToolbarData;
import common.SimpleDialogFragment;
import database.DatabaseQuery;
import post.PostToolbarData;
import thread.ThreadToolbarData;
import viewer.ViewerToolbarData;

@RunWith(AppTestRunner.class)
public class BackupJobsTest {

    /**
     * A second board, so a restore can be seen bringing back a board deleted after the export.
     */
    static final String BOARD2 = "http://img.2chan.net/b/";

    @Test
    public void settingsRoundTripRestoresSettingsBoardsAndTheFourToolbars() throws Exception {
        Jobs.standIns();
        Jobs.appBoard("虹裏", BOARD);
        String strKey2 = Jobs.appBoard("虹裏img", BOARD2);
        SharedPreferences prefs = prefs();
        // Values other than the defaults, so a restore that fell back to defaults would be caught.
        prefs.edit().putInt("catalogSort", 6).putString("designTheme", "pink").commit();
        // The four toolbar tables as text, taken before the export and compared after the restore.
        String strToolbars = toolbars();
        AppSettingActivity hub = hub(launch());
        File folder = Files.createTempDirectory("backup").toFile();
        assertEquals(getString(R.string.preference_backup_setting_export_finish),
                run(hub, "設定をバックアップ", Intent.ACTION_OPEN_DOCUMENT_TREE, Uri.fromFile(folder)));
        File cfg = new File(folder, "setting.cfg");
        // The file is Base64 over JSON; finding the post toolbar key after decoding shows the
        // toolbar lists were written.
        assertTrue(new String(Base64.decode(Files.readAllBytes(cfg.toPath()), Base64.DEFAULT)).contains("\"arrPostToolbarList\""));

        // Every exported part is changed before restoring: preferences reset, the second board
        // deleted, and each toolbar reversed with its first item toggled.
        prefs.edit().putInt("catalogSort", 0).putString("designTheme", "default").commit();
        DatabaseQuery db = new DatabaseQuery(hub);
        db.deleteBoardData(strKey2);
        reorder(db);
        db.close();
        assertEquals(getString(R.string.preference_backup_setting_import_finish),
                run(hub, "設定を復元", Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(cfg)));
        assertEquals(6, prefs.getInt("catalogSort", 0));
        assertEquals("pink", prefs.getString("designTheme", ""));
        assertEquals(strToolbars, toolbars());
        db = new DatabaseQuery(hub);
        // The deleted board returns with its name.
        assertEquals("虹裏img", db.getBoardDataByUrl(BOARD2).strName);
        db.close();
        // The import row's summary shows the stored import date.
        assertEquals(prefs.getString("backupSettingImportDate", "?"), settings(hub).findPreference("dummyBackupSettingImport").getSummary());
    }

    @Test
    public void aSettingsFileLackingAKeyShowsTheFailureAndChangesNothing() throws Exception {
        Jobs.standIns();
        String strKey2 = Jobs.appBoard("虹裏img", BOARD2);
        SharedPreferences prefs = prefs();
        AppSettingActivity hub = hub(launch());
        File folder = Files.createTempDirectory("backup").toFile();
        run(hub, "設定をバックアップ", Intent.ACTION_OPEN_DOCUMENT_TREE, Uri.fromFile(folder));
        File cfg = new File(folder, "setting.cfg");
        String strJson = new String(Base64.decode(Files.readAllBytes(cfg.toPath()), Base64.DEFAULT));
        // Drops the threadNg entry from the decoded JSON and re-encodes it, leaving a file that is
        // whole but for one key. The pattern includes the exported spacing and newline, so it
        // depends on that formatting.
        Files.write(cfg.toPath(), Base64.encode(strJson.replaceFirst("\"threadNg\" : \"true\",\n", "").getBytes(), Base64.DEFAULT));

        // The state now differs from the file in preferences, boards and toolbars, so any part
        // applied by the failed restore would show.
        prefs.edit().putInt("catalogSort", 3).putString("designTheme", "blue").commit();
        DatabaseQuery db = new DatabaseQuery(hub);
        db.deleteBoardData(strKey2);
        reorder(db);
        db.close();
        String strToolbars = toolbars();
        // The failure message comes first; the checks after it show that nothing was changed.
        assertEquals("復元に失敗しました", run(hub, "設定を復元", Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(cfg)));
        assertEquals(3, prefs.getInt("catalogSort", 0));
        assertEquals("blue", prefs.getString("designTheme", ""));
        assertEquals(strToolbars, toolbars());
        db = new DatabaseQuery(hub);
        // The board is still absent: the lookup returns an object whose strKey is null.
        assertEquals(null, db.getBoardDataByUrl(BOARD2).strKey);
        db.close();
        // No import date was recorded.
        assertEquals("", prefs.getString("backupSettingImportDate", ""));
    }

    @Test
    public void keywordsRoundTripSkipsDuplicatesAndShowsTheCounts() throws Exception {
        Jobs.standIns();
        String strKey = Jobs.appBoard("虹裏", BOARD);
        DatabaseQuery db = new DatabaseQuery(RuntimeEnvironment.getApplication());
        db.insertCatalogExtractData(strKey, "猫");
        db.insertCatalogExtractData(strKey, "犬");
        db.insertCatalogIgnoreData(strKey, "宣伝");
        db.insertThreadRefuseData("ID:xx");
        db.insertThreadIgnoreData("荒らし");
        db.close();
        AppSettingActivity hub = hub(launch());
        File folder = Files.createTempDirectory("keywords").toFile();
        // One line per keyword table, in this order, follows the finish message on both export and
        // import.
        String strCounts = "カタログ 監視ワード 2件\nカタログ ＮＧワード 1件\nスレッド ＮＧヘッダー 1件\nスレッド ＮＧワード 1件";
        assertEquals(getString(R.string.preference_backup_keyword_export_finish) + "\n" + strCounts,
                run(hub, "キーワードをバックアップ", Intent.ACTION_OPEN_DOCUMENT_TREE, Uri.fromFile(folder)));

        db = new DatabaseQuery(hub);
        // Only two tables are cleared. The other two keep their rows, yet the import message shows
        // the file's full counts.
        db.clearCatalogExtractData();
        db.clearThreadIgnoreData();
        db.close();
        assertEquals(getString(R.string.preference_backup_keyword_import_finish) + "\n" + strCounts,
                run(hub, "キーワードを復元", Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(new File(folder, "keyword.cfg"))));
        db = new DatabaseQuery(hub);
        assertEquals(2, db.getCatalogExtractListByBoardKey(strKey).size());
        // Rows already present were not added twice.
        assertEquals(1, db.getCatalogIgnoreListByBoardKey(strKey).size());
        assertEquals(1, db.getThreadRefuseList().size());
        assertEquals("荒らし", db.getThreadIgnoreList().get(0).strWord);
        db.close();
    }

    /** Taps a backup row, answers its picker with the Uri and returns the message shown at the end. */
    static String run(AppSettingActivity hub, String strTitle, String strAction, Uri uri) throws Exception {
        tap(settings(hub), strTitle);
        // The row starts a picker for a result, and its action tells which picker was asked for.
        Intent picker = shadowOf(hub).getNextStartedActivityForResult().intent;
        assertEquals(strAction, picker.getAction());
        // Returns the picker's answer as if the user had chosen uri.
        shadowOf(hub).receiveResult(picker, AppSettingActivity.RESULT_OK, new Intent().setData(uri));
        // The work ends asynchronously, so this waits until the message dialog exists.
        Jobs.waitUntil(() -> hub.getFragmentManager().findFragmentByTag(SimpleDialogFragment.class.getSimpleName()) != null);
        DialogFragment dialog = (DialogFragment) hub.getFragmentManager().findFragmentByTag(SimpleDialogFragment.class.getSimpleName());
        String strMessage = shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to go, so the next call does not find this one.
        Jobs.waitUntil(() -> hub.getFragmentManager().findFragmentByTag(SimpleDialogFragment.class.getSimpleName()) == null);
        return strMessage;
    }

    static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Every toolbar row as key:active:order. */
    static String toolbars() {
        DatabaseQuery db = new DatabaseQuery(RuntimeEnvironment.getApplication());
        StringBuilder text = new StringBuilder();
        // Rows in the order each list query returns, so a changed order or active flag changes the
        // string.
        for (CatalogToolbarData row : db.getCatalogToolbarList()) text.append(row.strKey).append(':').append(row.intActive).append(':').append(row.intOrder).append(' ');
        for (ThreadToolbarData row : db.getThreadToolbarList()) text.append(row.strKey).append(':').append(row.intActive).append(':').append(row.intOrder).append(' ');
        for (ViewerToolbarData row : db.getViewerToolbarList()) text.append(row.strKey).append(':').append(row.intActive).append(':').append(row.intOrder).append(' ');
        for (PostToolbarData row : db.getPostToolbarList()) text.append(row.strKey).append(':').append(row.intActive).append(':').append(row.intOrder).append(' ');
        db.close();
        return text.toString();
    }

    /** Reverses each toolbar and switches its first item on or off, as its toolbar screen does. */
    static void reorder(DatabaseQuery db) {
        ArrayList<String> keys = new ArrayList<>();
        for (CatalogToolbarData row : db.getCatalogToolbarList()) keys.add(row.strKey);
        Collections.reverse(keys);
        db.updateCatalogToolbarListOrder(keys);
        // keys.get(0) is the new first key, and the list read after the reorder is expected to
        // start with it, so the flag flipped is that row's own.
        db.updateCatalogToolbarActive(keys.get(0), db.getCatalogToolbarList().get(0).intActive == 0);
        keys.clear();
        for (ThreadToolbarData row : db.getThreadToolbarList()) keys.add(row.strKey);
        Collections.reverse(keys);
        db.updateThreadToolbarListOrder(keys);
        db.updateThreadToolbarActive(keys.get(0), db.getThreadToolbarList().get(0).intActive == 0);
        keys.clear();
        for (ViewerToolbarData row : db.getViewerToolbarList()) keys.add(row.strKey);
        Collections.reverse(keys);
        db.updateViewerToolbarListOrder(keys);
        db.updateViewerToolbarActive(keys.get(0), db.getViewerToolbarList().get(0).intActive == 0);
        keys.clear();
        for (PostToolbarData row : db.getPostToolbarList()) keys.add(row.strKey);
        Collections.reverse(keys);
        db.updatePostToolbarListOrder(keys);
        db.updatePostToolbarActive(keys.get(0), db.getPostToolbarList().get(0).intActive == 0);
    }
}
