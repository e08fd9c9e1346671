/*
 * Starts an ACTION_VIEW intent for a fixed web address, leaving it to whichever app handles that
 * link, then finishes at once so this activity does not stay open.
 */
package jp.zallatro.futabaviewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import utility.U;

public class TwitterActivity extends ActionBarActivity {

    // デバッグフラグ
    private boolean bolDebug = false;
    // クラス名出力用
    private String strClassName = TwitterActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        U.log(strClassName, "onCreate()", bolDebug);

        super.onCreate(savedInstanceState);

        Uri uri = Uri.parse("https://twitter.com/sampledev");
        Intent i = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(i);

        finish();

    }

}
