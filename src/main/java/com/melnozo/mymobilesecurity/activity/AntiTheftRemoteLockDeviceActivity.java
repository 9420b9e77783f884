/*
 * Demonstrates the remote lock. A button shows an info dialog, and confirming it locks the device
 * and then unlocks it automatically when a countdown ends. The countdown timer is kept in a field,
 * so each confirm cancels any running timer before starting a new one. The timer's finish callback
 * clears that field and calls the controller's unlock. The activity receives both dialog button
 * callbacks.
 */
package com.melnozo.mymobilesecurity.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;

import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.controller.AntiTheftController;
import com.melnozo.mymobilesecurity.controller.LogController;
import com.melnozo.mymobilesecurity.fragment.AntiTheftLockInfoDialogFragment;

public class AntiTheftRemoteLockDeviceActivity extends BaseSideMenuActivity implements AntiTheftLockInfoDialogFragment.Callback {

    private AntiTheftController antiTheftController;
    private AntiTheftLockInfoDialogFragment infoDialogFragment;

    /**
     * 11000 ms counted down in 1000 ms steps keeps the demo lock on for about eleven seconds
     * before onFinish unlocks.
     */
    private final long LOCK_MODE_LENGTH_MILLIS = 11000;
    private LockCountDownTimer countDownTimer;

    private Button lockButton;

    /* Lifecycle */
    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMainView(R.layout.activity_anti_theft_remote_device_lock);

        antiTheftController = AntiTheftController.getInstance(this);

        lockButton = findViewById(R.id.btn_lock_demo);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog();
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The dashboard menu item is switched to the white icon each time the menu is prepared.
        final MenuItem menuItem = menu.findItem(R.id.action_open_dashboard);
        menuItem.setIcon(R.drawable.menu_white);
        return super.onPrepareOptionsMenu(menu);
    }

    private void showInfoDialog() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // A new dialog is created on each click and stored, so the cancel callback can dismiss the
        // one currently shown.
        infoDialogFragment = new AntiTheftLockInfoDialogFragment();
        infoDialogFragment.show(fragmentManager, null);
    }


    private void startLockCountdown() {
        // Cancelling any previous timer keeps only one countdown alive, so a second confirm
        // restarts the full eleven seconds instead of letting the first timer unlock early.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        countDownTimer = new LockCountDownTimer(LOCK_MODE_LENGTH_MILLIS, 1000);
        countDownTimer.start();
    }

    class LockCountDownTimer extends CountDownTimer {
        public LockCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            try {
                // Integer division floors the value, so 9400 ms remaining is logged as 9.
                int secondsRemaining = (int) (millisUntilFinished / 1000);
                LogController.log("[LockDemo] secondsRemaining: " + secondsRemaining);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onFinish() {
            try {
                // This refers to the outer field, so after finishing, a later startLockCountdown
                // finds it null.
                countDownTimer.cancel();
                countDownTimer = null;
                antiTheftController.unlock();
                LogController.log("[LockDemo] unlockDeviceDemo");
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onInfoDialogCancelButtonClick() {
        if (infoDialogFragment != null) {
            infoDialogFragment.dismiss();
        }
    }

    @Override
    public void onInfoDialogOKButtonClick() {
        LogController.log("[LockDemo] lockDeviceWithoutResult");

        // The lock is applied before the countdown starts, so the timer measures the time the
        // device spends locked.
        antiTheftController.lockDeviceWithoutResult(false);

        startLockCountdown();
    }
}
