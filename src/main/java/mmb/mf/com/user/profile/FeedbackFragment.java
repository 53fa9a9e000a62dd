/*
 * Shows the feedback screen: onCreateView inflates the layout and passes it to setupView, which
 * keeps the input field and makes this fragment the submit button's listener. Tapping submit shows
 * a success toast and pops the fragment off the back stack.
 */
package mmb.mf.com.user.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import mmb.mf.com.ui.fragment.BaseTitleFragment;
import mmb.mf.com.momo.R;

/**
 * 功能：用户吐槽
 */
public class FeedbackFragment extends BaseTitleFragment {

    private EditText feedbackInput;

    @Override
    protected void setupView(View root, String title) {
        super.setupView(root, title);

        feedbackInput = (EditText) root.findViewById(R.id.et_feedback);
        // The listener is the fragment itself, so this button's id has to stay handled in onClick.
        root.findViewById(R.id.tv_feedback_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_feedback_submit:
                Toast.makeText(getActivity(), "提交成功", Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack();
                break;

            default: break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_user_feedback, null);
        setupView(root, "吐槽");
        return root;
    }
}
