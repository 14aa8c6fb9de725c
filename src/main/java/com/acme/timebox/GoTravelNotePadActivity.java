/*
 * Lets the user edit a trip note as plain text. The caller passes the current text in the
 * "notepad" extra. Save returns the edited text under the same key with RESULT_OK, and Back
 * returns RESULT_CANCELED with no data.
 */
package com.acme.timebox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

public class GoTravelNotePadActivity extends ActionBarActivity implements View.OnClickListener {

    private EditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_travel_notepad);
        mEditText = (EditText) findViewById(R.id.note_pad);
        findViewById(R.id.action_save).setOnClickListener(this);
        findViewById(R.id.action_back).setOnClickListener(this);

        String text = getIntent().getStringExtra("notepad");
        mEditText.setText(text);
        // Puts the cursor after the last character; a null or empty extra gives position 0, so
        // length() is never called on null.
        mEditText.setSelection(TextUtils.isEmpty(text)? 0 : text.length());
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.action_back:
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.action_save:
                onSaveClick();
                break;
        }
    }

    private void onSaveClick() {
        Intent it = new Intent();
        it.putExtra("notepad", mEditText.getText().toString());
        setResult(RESULT_OK, it);
        finish();
    }
}
