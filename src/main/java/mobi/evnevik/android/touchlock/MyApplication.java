/*
 * Holds one WindowManager.LayoutParams object for the whole process. TopFloatService takes it and
 * changes it in place, so its values last across service restarts in the same process.
 */
package mobi.evnevik.android.touchlock;

import android.app.Application;
import android.view.WindowManager;

public class MyApplication extends Application {
	//声明WindowManager的LayoutParams成员： layoutParams
	    private WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    
	    //get方法
	    public final WindowManager.LayoutParams getLayoutParams() {
	        return layoutParams;
	    }
}
