/*
 * An about screen that shows the version label followed by the app's version name, and closes with
 * a slide-back animation.
 */
package cn.cymevik.mt.set;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.cymevik.mt.R;
import cn.cymevik.mt.util.CommonFunction;

/**
 * 关于界面
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView version = (TextView) findViewById(R.id.textView2);
		// A failure while getting the version name is only printed, and the text view keeps
		// whatever it showed before.
		try {
			version.setText(getString(R.string.version)
					+ CommonFunction.getVersionName(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
		findViewById(R.id.btn_about_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The transition is set right after finish so that the closing uses the
						// left-to-right slide.
						finish();
						overridePendingTransition(R.anim.in_from_left,
								R.anim.out_to_right);
					}
				});
	}
}
