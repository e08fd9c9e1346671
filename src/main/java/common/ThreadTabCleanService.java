/*
 * Background IntentService that trims the thread tab list. Each handled intent loads every row
 * from getThreadTabAllList. Only when there are more than LOG_LIMIT_NUM rows does it hand the URL
 * at index LOG_DEL_NUM to deleteThreadTabDataForOlderByUrl.
 */
package common;

import android.app.IntentService;
import android.content.Intent;

import database.DatabaseQuery;

import java.util.ArrayList;

import thread.ThreadData;

import utility.D;
import utility.U;

public class ThreadTabCleanService extends IntentService
{

	private DatabaseQuery dbQuery;

    private boolean bolDebug = false;
    private String strClassName = ThreadTabCleanService.class.getSimpleName();

	public ThreadTabCleanService(){
		super(ThreadTabCleanService.class.getSimpleName());
	}
	
	public ThreadTabCleanService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

        U.log(strClassName, "onHandleIntent()", bolDebug);

		// A new DatabaseQuery is built for each intent and stored in the field, which clearTab
		// then uses, so clearTab depends on this step running first.
		dbQuery = new DatabaseQuery(getApplicationContext());

		ArrayList<ThreadData> arrtThreadTabList = dbQuery.getThreadTabAllList();

		if(arrtThreadTabList.size() > D.SYS.THREAD_TAB.LOG_LIMIT_NUM) {
			clearTab(arrtThreadTabList.get(D.SYS.THREAD_TAB.LOG_DEL_NUM).strUrl);
		}
	}

	private void clearTab(String strThreadUrl) {
		dbQuery.deleteThreadTabDataForOlderByUrl(strThreadUrl);
	}
}
