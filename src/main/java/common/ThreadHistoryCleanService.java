/*
 * Background IntentService that trims thread history. Each handled intent loads the whole list
 * from getThreadHistoryAllList. Only when the list holds more than LOG_LIMIT_NUM entries does it
 * pass the URL of the entry at index LOG_DEL_NUM to deleteThreadHistoryDataForOlderByUrl.
 */
package common;

import android.app.IntentService;
import android.content.Intent;

import database.DatabaseQuery;

import java.util.ArrayList;

import thread.ThreadData;

import utility.D;
import utility.U;

public class ThreadHistoryCleanService extends IntentService
{

	private DatabaseQuery dbQuery;

    private boolean bolDebug = false;
    private String strClassName = ThreadHistoryCleanService.class.getSimpleName();

	public ThreadHistoryCleanService(){
		super(ThreadHistoryCleanService.class.getSimpleName());
	}
	
	public ThreadHistoryCleanService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

        U.log(strClassName, "onHandleIntent()", bolDebug);

		// A new DatabaseQuery is built for each intent; clearHistory reads this field, so it can
		// only run after this assignment.
		dbQuery = new DatabaseQuery(getApplicationContext());

		ArrayList<ThreadData> arrtThreadHistoryList = dbQuery.getThreadHistoryAllList();
		
		if(arrtThreadHistoryList.size() > D.SYS.THREAD_HISTORY.LOG_LIMIT_NUM) {
			clearHistory(arrtThreadHistoryList.get(D.SYS.THREAD_HISTORY.LOG_DEL_NUM).strUrl);
		}
	}

	private void clearHistory(String strThreadUrl) {
		dbQuery.deleteThreadHistoryDataForOlderByUrl(strThreadUrl);
	}
}
