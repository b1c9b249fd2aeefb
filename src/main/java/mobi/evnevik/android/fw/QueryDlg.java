/*
 * Dialog-style activity asking whether to cancel or resume an app download. onCreate reads the
 * from, app_name, dn_task_id and curr_lang extras and builds an icon, a header, a divider, a
 * message and two buttons in a RelativeLayout. It then hands this activity to ResumeClickListener
 * and CancelClickListener. Text is English when curr_lang is "en" and Chinese otherwise, including
 * when the extra is missing.
 */
package mobi.evnevik.android.fw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class QueryDlg extends Activity {

	private RelativeLayout root;
	/**
	 * Static and set in each onCreate, so dpToPx uses the density read by the most recently
	 * created instance.
	 */
	public static float density;
	private int screenWidth;
	/**
	 * Package-private, so other classes in this package can read the sender and task id; taskId is
	 * -1 when the extra is absent.
	 */
	String from;
	int taskId;
	private String appName;
	private boolean english;

	/**
	 * Rounds to the nearest pixel; for example, 5dp at density 1.5 gives 7.5 + 0.5 = 8.
	 */
	private static int dpToPx(float dp) {
		return (int) (dp * density + 0.5f);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// not to show the title to save space
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature comes first because window features must be requested before any
		// content is set.
		super.onCreate(savedInstanceState);

		root = new RelativeLayout(this);
		setContentView(root);

		final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;

		density = getResources().getDisplayMetrics().density;

		Intent intent = getIntent();
		from = intent.getStringExtra("from");
		appName = intent.getStringExtra("app_name");
		// A missing name becomes empty, so the message never shows the word null.
		if (appName == null) {
			appName = "";
		}
		taskId = intent.getIntExtra("dn_task_id", -1);
		String currentLang = intent.getStringExtra("curr_lang");
		if (currentLang != null && currentLang.equals("en")) {
			english = true;
		} else {
			english = false;
		}

		// the icon
		ImageView icon = new ImageView(this);
		icon.setBackgroundResource(android.R.drawable.ic_dialog_info);
		icon.setPadding(dpToPx(5f), dpToPx(5f), dpToPx(5f), 0);
		// Ids 1 to 6 name the views so that RelativeLayout rules such as RIGHT_OF and BELOW can
		// refer to them.
		icon.setId(1);

		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
		        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		iconParams.topMargin = dpToPx(10f);
		iconParams.addRule(RelativeLayout.RIGHT_OF);
		iconParams.leftMargin = dpToPx(5f);

		// add the header text
		TextView headerTv = new TextView(this);
		if(english) headerTv.setText("Cancel Download");
		else headerTv.setText("取消");
		headerTv.setId(2);
		headerTv.setMaxLines(1);
		headerTv.setTextSize(25f);
		headerTv.setPadding(dpToPx(5f), 0, dpToPx(5f), 0);

		RelativeLayout.LayoutParams headerTvParams = new RelativeLayout.LayoutParams(
		        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The header lines up with the icon's top, shifted up by 2dp, and sits to the icon's
		// right.
		headerTvParams.addRule(RelativeLayout.ALIGN_TOP, 1);
		headerTvParams.topMargin = dpToPx(-2f);
		headerTvParams.addRule(RelativeLayout.RIGHT_OF, 1);

		// add the divide line
		ImageView divideLine = new ImageView(this);
		divideLine.setBackgroundColor(Color.WHITE);
		divideLine.setId(3);
		divideLine.setPadding(0, dpToPx(15f), 0, dpToPx(5f));
		divideLine.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams lineLp = new RelativeLayout.LayoutParams(screenWidth, 1);
		lineLp.addRule(RelativeLayout.BELOW);
		lineLp.topMargin = dpToPx(52f);

		// add the main text
		TextView mainTv = new TextView(this);
		if(english) mainTv.setText("Cancel downloading app " + appName + "?");
		else mainTv.setText(appName + "正在下载是否取消？");
		mainTv.setMaxLines(8);
		mainTv.setTextSize(20f);
		mainTv.setPadding(dpToPx(10f), dpToPx(15f), dpToPx(10f), dpToPx(30f));
		mainTv.setId(4);

		RelativeLayout.LayoutParams mainTvLp = new RelativeLayout.LayoutParams(
		        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mainTvLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mainTvLp.addRule(RelativeLayout.BELOW, 2);

		// add the cancel download button
		Button cancelBtn = new Button(this);
		if(english) cancelBtn.setText("Cancel");
		else cancelBtn.setText("取消下载");
		cancelBtn.setId(5);

		// Each button takes 45% of the screen width; for example, a 720px screen gives 324px per
		// button, leaving 72px unused.
		RelativeLayout.LayoutParams cancelBtnLp = new RelativeLayout.LayoutParams(
		        (int) (screenWidth * 0.45), LayoutParams.WRAP_CONTENT);

		cancelBtnLp.addRule(RelativeLayout.BELOW, mainTv.getId());
		cancelBtnLp.topMargin = dpToPx(2f);

		// add the resume download button
		Button resumeBtn = new Button(this);
		if(english) resumeBtn.setText("Resume");
		else resumeBtn.setText("继续下载");
		resumeBtn.setId(6);

		RelativeLayout.LayoutParams resumeBtnLp = new RelativeLayout.LayoutParams(
		        (int) (screenWidth * 0.45), LayoutParams.WRAP_CONTENT);
		resumeBtnLp.addRule(RelativeLayout.BELOW, mainTv.getId());
		// Resume sits to the right of Cancel, and both sit under the message.
		resumeBtnLp.addRule(RelativeLayout.RIGHT_OF, cancelBtn.getId());
		resumeBtnLp.topMargin = dpToPx(2f);

		root.addView(icon, iconParams);
		root.addView(headerTv, headerTvParams);
		root.addView(divideLine, lineLp);
		root.addView(mainTv, mainTvLp);
		root.addView(cancelBtn, cancelBtnLp);
		root.addView(resumeBtn, resumeBtnLp);
		
		resumeBtn.setOnClickListener(new ResumeClickListener(this));
		cancelBtn.setOnClickListener(new CancelClickListener(this));
	}

}
