/*
 * Shows the friend_buy layout, registers itself with the shared application object on creation,
 * and turns Back into a two-press exit. A first press only starts a 2-second window and shows a
 * toast; a second press inside that window asks the application to exit.
 */
package com.jd.pub;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.jd.mmfriend.R;

public class FriendBuyActivity extends AppCompatActivity {
	private MyApplication application;
    private long lastBackPressTime = 0;
    
    public void handleBackPress()
    {
    	// The field starts at 0, so the first press always shows the toast. Example: a press at
    	// 10500 ms after one at 9000 ms is within 2000 ms and exits.
    	if (System.currentTimeMillis() - this.lastBackPressTime > 2000) {
            this.lastBackPressTime = System.currentTimeMillis();
            
            Toast.makeText(this, "再点击一次退出应用程序", Toast.LENGTH_SHORT).show();
        } else {
            application.exit();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_buy);
		if(application == null)
			application = MyApplication.getInstance();
		application.addActivity(this);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		handleBackPress();
    	}
    	// Back is handled here; every other key gets the default handling.
    	return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
