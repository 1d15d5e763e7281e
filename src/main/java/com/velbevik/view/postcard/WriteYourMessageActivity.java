/*
 * Message editor screen: it shows an input prefilled from the "previous_message_key" extra and can
 * replace the title with the "title_key" extra. Its send button uses SendMessageClickListener,
 * which returns the text to the caller.
 */
package com.velbevik.view.postcard;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

/*
 * Postcard message editor.
 * In here a user can set or update a custom message for his postcard.
 * */
public class WriteYourMessageActivity extends BaseMtripActivity {

	@Override
	public final void exitFlow() {
		finish();
	}

	@Override
	public final void initGeneratedState(Bundle savedInstanceState) {
		super.initGeneratedState(savedInstanceState);
		setContentView(R.layout.write_your_message_activity);
		EditText input=(EditText) findViewById(R.id.messageET);
		Intent intent=getIntent();
		String previousEntry=intent.getStringExtra("previous_message_key");
		String titleKey = intent.getStringExtra("title_key");
		// A blank or absent title extra leaves the layout's own title.
		if(!TextUtils2.isBlank(titleKey)){
			((TextView)findViewById(R.id.titleGuidePoiRateActivity)).setText(titleKey);
		}
			// Without a previous message, the input keeps its layout default.
			if (previousEntry != null) {
				 input.setText(previousEntry);
		}
		     findViewById(R.id.sendBtn).setOnClickListener(new SendMessageClickListener(this, input));
		
	}

}
