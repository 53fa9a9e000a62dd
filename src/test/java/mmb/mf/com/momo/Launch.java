/*
 * Runs MainActivity under Robolectric with intent extras taken from system properties, then prints
 * the visible text views of the opened page. This lets a page be inspected from the command line.
 */
package mmb.mf.com.momo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start under Robolectric, not a test: mvn test -Dtest=Launch [-Dpage=data|info|feedback]
 * [-Duser=JSON] [-Dreal=JSON] [-Dgender=true] [-Dapp.server=http://127.0.0.1:PORT].
 * Opens MainActivity with those extras and prints what the page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        Intent intent = new Intent().putExtra("page", System.getProperty("page")).putExtra("user", System.getProperty("user"))
                .putExtra("real", System.getProperty("real")).putExtra("gender", Boolean.getBoolean("gender"));
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // Hidden views are skipped. A view with an id is printed as its resource entry name
        // followed by its text.
        if (view instanceof TextView && view.isShown())
            System.out.println((view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ")
                    + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
