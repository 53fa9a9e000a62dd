/*
 * Base for pages with a title bar: setupView keeps root for subclasses and sets the title text,
 * and the host activity calls onBackPressed before its own back handling.
 */
package mmb.mf.com.ui.fragment;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import mmb.mf.com.momo.R;

/**
 * 功能：带标题栏的页面
 */
public abstract class BaseTitleFragment extends Fragment implements View.OnClickListener {

    protected View root;

    protected void setupView(View root, String title) {
        this.root = root;
        ((TextView) root.findViewById(R.id.tv_title)).setText(title);
    }

    /** The host asks the page first; true means the page handled the back key. **/
    public boolean onBackPressed() {
        return false;
    }
}
