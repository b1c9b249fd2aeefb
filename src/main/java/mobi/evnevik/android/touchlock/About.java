/*
 * Shows the about screen. It picks Chinese or English images for the close, share and rate buttons
 * from the default locale's language, and gives each button its own click listener. For Chinese
 * the agreement link and the disclaimer are shown; for any other language they are made invisible
 * but still take up their layout space.
 */
package mobi.evnevik.android.touchlock;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;

public class About extends Activity {
	private TextView disclaimerText;
	private TextView agreementText;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.about);
    	
    	Boolean isChinese = false;
    	String language = Locale.getDefault().getLanguage();
    	// Only the bare language code is compared, so every Chinese region or script takes the
    	// Chinese branch.
    	if(language.equals("zh")){
    		isChinese = true;
    	}
    	
    	ImageButton closeButton=(ImageButton)findViewById(R.id.close);
    	ImageButton shareButton=(ImageButton)findViewById(R.id.share);
    	ImageButton rateButton=(ImageButton)findViewById(R.id.rate);
    	disclaimerText=(TextView)findViewById(R.id.disclaimer);
    	agreementText = (TextView)findViewById(R.id.agreement);
    	// The link is set for every locale even though it is only visible for Chinese;
    	// LinkMovementMethod makes the anchor tappable.
    	agreementText.setText(Html.fromHtml("<a href=\"http://cn.app-vendor.example/eula\">用户协议</a>"));
    	agreementText.setMovementMethod(LinkMovementMethod.getInstance());
    	if(isChinese){
	    	closeButton.setImageResource(R.drawable.done_button);
	    	shareButton.setImageResource(R.drawable.share_button);
	    	rateButton.setImageResource(R.drawable.rate_button);
	    	agreementText.setVisibility(View.VISIBLE);
	    	disclaimerText.setVisibility(View.VISIBLE);
    	}else{
    		closeButton.setImageResource(R.drawable.done_button_en);
    		shareButton.setImageResource(R.drawable.share_button_en);
    		rateButton.setImageResource(R.drawable.rate_button_en);
    		agreementText.setVisibility(View.INVISIBLE);
    		disclaimerText.setVisibility(View.INVISIBLE);
    	}
        
    	// Each listener receives this activity so it can act on the screen.
    	closeButton.setOnClickListener(new CloseClickListener(this));
    	shareButton.setOnClickListener(new ShareClickListener(this));
    	rateButton.setOnClickListener(new RateClickListener(this));
    }
    
}
