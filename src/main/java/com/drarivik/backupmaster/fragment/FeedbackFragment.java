/*
 * Shows the feedback form and, on the send button, passes the trimmed text and contact to
 * FeedbackReport, then closes the activity. The fragment is its own click listener, and
 * onCreateView must run first so the two fields are bound before any click.
 */
package com.drarivik.backupmaster.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.drarivik.backupmaster.BmKInfoc.FeedbackReport;
import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.c.TitleHolder;

/**
 * The feedback page: the user's text and an optional contact, sent as one bm_feedback record.
 */
public class FeedbackFragment extends Fragment implements TitleHolder, View.OnClickListener {
    private EditText contentEdit;
    private EditText contactEdit;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public int getTitleResId() {
        return R.string.feedback_tab_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        contentEdit = (EditText) view.findViewById(R.id.edit_feedback_content);
        contactEdit = (EditText) view.findViewById(R.id.edit_feedback_contact);
        view.findViewById(R.id.button_feedback_send).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        String content = contentEdit.getText().toString().trim();
        // Text of only whitespace counts as empty: the user gets a toast and the page stays open.
        if (content.length() == 0) {
            Toast.makeText(getActivity(), R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        FeedbackReport report = FeedbackReport.getInstance();
        // The contact is optional and goes in as an empty string when left blank.
        report.setFeedback(content, contactEdit.getText().toString().trim());
        report.reportFeedback();
        Toast.makeText(getActivity(), R.string.feedback_sent, Toast.LENGTH_SHORT).show();
        // finish closes the whole host activity, not just this fragment.
        getActivity().finish();
    }
}
