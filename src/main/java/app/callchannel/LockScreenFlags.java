package app.callchannel;

import com.example.na_svyazi_mobile.MainActivity;

public abstract class LockScreenFlags {
    public static void showOverLockScreen(MainActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(MainActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
