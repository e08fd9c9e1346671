// Stand-in for appcompat-v7's SearchView: the framework SearchView under the support name, with its
// magnifier icon given the app's search_mag_icon id, as the support library's layout names it.
package android.support.v7.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

public class SearchView extends android.widget.SearchView {

    public SearchView(Context context) {
        super(context);
        View magIcon = findViewById(Resources.getSystem().getIdentifier("search_mag_icon", "id", "android"));
        int intAppId = context.getResources().getIdentifier("search_mag_icon", "id", context.getPackageName());
        if (magIcon != null && intAppId != 0) magIcon.setId(intAppId);
    }
}
