/*
 * Holds a partial CPU wake lock, a dim screen wake lock and a keyguard lock, all created once from
 * the given context. wakeScreenForPlan first resets the screen lock and keyguard, then turns the
 * screen on and disables the keyguard only where needed; restoreDeviceLock undoes both. The CPU
 * lock is separate: releaseCpuLock nulls the field, so acquireCpuLock does nothing after a
 * release.
 */
package com.jd.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public class WakeLockManager {
	private Context context;
	PowerManager powerManager=null;
	KeyguardManager keyguardManager=null;
	PowerManager.WakeLock cpuWakeLock;
    private KeyguardManager.KeyguardLock keyguardLock;  
    PowerManager.WakeLock screenWakeLock=null;  

	public WakeLockManager(Context ctx) 
	{
		context=ctx;
		powerManager=(PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        keyguardManager=(KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
		cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "com.jd.friend");

		keyguardLock=keyguardManager.newKeyguardLock("com.jd.friend");
		screenWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK 
                							| PowerManager.ACQUIRE_CAUSES_WAKEUP 
                							| PowerManager.ON_AFTER_RELEASE, "com.jd.friend"); 

	}
	
	public void acquireCpuLock() {
		if (cpuWakeLock != null)
			cpuWakeLock.acquire();
	}

	public void releaseCpuLock() {
		if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
			cpuWakeLock.release();
			cpuWakeLock = null;
		}
	}

	public void wakeScreenForPlan(){
		// Releasing and re-enabling first means the screen lock is held at most once across
		// repeated plans.
		if(screenWakeLock!=null && screenWakeLock.isHeld()){
			screenWakeLock.release();
		}
		if(keyguardLock!=null)
			keyguardLock.reenableKeyguard();
		
		// Taken only while the screen is off; ACQUIRE_CAUSES_WAKEUP then turns it on.
		if(!powerManager.isScreenOn()){
			screenWakeLock.acquire();
		}
		
		if(keyguardManager.isKeyguardLocked()){
			keyguardLock.disableKeyguard();
		}
	}
	
	public void restoreDeviceLock(){
		if(keyguardLock!=null)
			keyguardLock.reenableKeyguard();

		if(screenWakeLock!=null && screenWakeLock.isHeld()){
			screenWakeLock.release();
		}
	}
}
