package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import jp.zallatro.futabaviewer.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import board.BoardData;
import common.AppInitialize;

@RunWith(AppTestRunner.class)
public class DatabaseQueryTest {

    private DatabaseQuery dbQuery;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new AppInitialize(context).run());
        dbQuery = new DatabaseQuery(context);
    }

    @After
    public void tearDown() {
        dbQuery.close();
    }

    private ArrayList<String> names() {
        ArrayList<String> arrNames = new ArrayList<>();
        for (BoardData boardData : dbQuery.getBoardList()) arrNames.add(boardData.strName);
        return arrNames;
    }

    @Test
    public void boardsAreAddedRenamedReorderedAndDeletedWithTheirWords() {
        dbQuery.insertBoardData("二次元裏", "http://may.2chan.net/b/");
        dbQuery.insertBoradDataByAsync("二次元裏again", "http://may.2chan.net/b/");
        dbQuery.insertBoradDataByAsync("写真", "http://jun.2chan.net/jun/");
        assertEquals(2, dbQuery.getBoardList().size());

        BoardData may = dbQuery.getBoardDataByUrl("http://may.2chan.net/b/");
        may.strName = "may";
        dbQuery.updateBoardDataName(may);
        BoardData jun = dbQuery.getBoardDataByUrl("http://jun.2chan.net/jun/");

        ArrayList<String> arrOrder = new ArrayList<>();
        arrOrder.add(jun.strKey);
        arrOrder.add(may.strKey);
        dbQuery.updateBoradListOrder(arrOrder);
        assertEquals("[写真, may]", names().toString());

        dbQuery.insertCatalogExtractData(may.strKey, "word");
        dbQuery.deleteBoardData(may.strKey);
        assertEquals("[写真]", names().toString());
        assertEquals(0, dbQuery.getCatalogExtractListByBoardKey(may.strKey).size());
        assertNull(dbQuery.getBoardDataByKey(may.strKey).strName);
    }
}
