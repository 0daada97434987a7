/*
 * Feedback form that counts the remaining characters as the user types and posts the trimmed text,
 * with the app name and version, on a background thread. The reply is shown on the UI thread as a
 * success or failure toast.
 */
package cn.cymevik.mt.set;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.cymevik.mt.R;
import cn.cymevik.mt.util.CommonFunction;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends Activity implements View.OnClickListener,TextWatcher{
	private EditText contentEditText;
	private TextView countTextView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feedback);
		initUI();
	}
	
	public void initUI(){
		ImageButton btnBackButton = (ImageButton) findViewById(R.id.btn_feedback_back);
		btnBackButton.setOnClickListener(this);
		
		Button btnConfire = (Button) findViewById(R.id.btn_confire);
		btnConfire.setOnClickListener(this);
		
		contentEditText = (EditText) findViewById(R.id.et_content);
		contentEditText.addTextChangedListener(this);
		countTextView = (TextView) findViewById(R.id.tv_content);
	}
	
	/**
	 * Whitespace-only input counts as empty and only shows a prompt; nothing is sent.
	 */
	public void confireContent(){
		String content = contentEditText.getText().toString().trim();
		if(content.length()==0){
			Toast.makeText(this,"请输入反馈意见",Toast.LENGTH_SHORT).show();
		}else{
			final Map<String,String> map = new HashMap<String,String>();
			map.put("appname", "我叫mt手游通新闻");
			
			// If the version name cannot be read, "appver" is left out of the map and the text is
			// still sent.
			try {
				map.put("appver", CommonFunction.getVersionName(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
			map.put("content", content);
			
			// The network call runs off the main thread; `map` is final so the thread can capture
			// it.
			new Thread(){
				public void run() {
					final String returnString = CommonFunction.postComment(map);
					
					// Toasts must be shown from the UI thread. Any reply other than exactly
					// "success", including null, counts as a failure.
					runOnUiThread(new Runnable() {
						public void run() {
							if("success".equals(returnString)){
								Toast.makeText(FeedbackActivity.this,"反馈成功",Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(FeedbackActivity.this,"反馈失败",Toast.LENGTH_SHORT).show();
							}
						}
					});
				};
			}.start();
			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_feedback_back:
			finish();
			break;
		case R.id.btn_confire:
			confireContent();
			break;
		default:
			break;
		}
	}



	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The remaining count is 150 minus the current length; for example, 20 characters shows
		// 130.
		countTextView.setText("还可以输入"+(150-s.length())+"字");
	}
}
