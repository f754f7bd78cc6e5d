/*
 * Kiosk setup screen. On creation it asks the user to activate the app's device admin receiver,
 * and on each resume it checks whether the app is both device owner and an active admin. If so, it
 * blocks safe boot, factory reset, adding users and mounting physical media, keeps the keyguard
 * enabled, allows this package into lock task mode, pins the task and opens MainActivity.
 * Otherwise it leaves lock task mode.
 */
package raldavik.de.cotrislauncher;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserManager;

import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.security.CustomDeviceAdminReceiver;

public class LauncherActivity extends StandardActivity {
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adminComponentName = CustomDeviceAdminReceiver.getComponentName(this);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin prompt opens on every creation, even when admin is already active; the owner
        // check itself happens in onResume.
        initAndStartIntent();
    }

    private void initAndStartIntent(){
        Intent allowAppControlIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        allowAppControlIntent.putExtra(
                DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                new ComponentName(this, CustomDeviceAdminReceiver.class));
        startActivityForResult(allowAppControlIntent, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the admin prompt. The policy calls below
        // need device or profile owner rights and throw SecurityException without them, so they
        // only run once the app is device owner and active admin.
        checkAppDeviceOwnerStatus();
    }

    private void initKioskMode(){
        setUserRestriction(UserManager.DISALLOW_SAFE_BOOT);
        setUserRestriction(UserManager.DISALLOW_FACTORY_RESET);
        setUserRestriction(UserManager.DISALLOW_ADD_USER);
        setUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
        setKeyGuardEnabled();
    }

    private void setUserRestriction(String restriction){
        devicePolicyManager.addUserRestriction(adminComponentName, restriction);
    }

    private void setKeyGuardEnabled(){
        // Passing false re-enables the keyguard, so the lock screen stays in use.
        devicePolicyManager.setKeyguardDisabled(adminComponentName, false);
        setLockTask();
    }

    private void setLockTask(){
        // startLockTask enters full lock task mode only for allowed packages, so the allow-list is
        // set first.
        devicePolicyManager.setLockTaskPackages(adminComponentName, new String[]{this.getPackageName()});
        startLockTask();
        Intent mainIntent = new Intent(this, MainActivity.class);
        // onResume reaches this point each time, so MainActivity is started again on every resume
        // while the app is device owner.
        startActivity(mainIntent);
    }

    private void checkAppDeviceOwnerStatus(){
        if (isAppDeviceOwner() && isAppDeviceActiveAdmin()){
            initKioskMode();
        } else{
            // Without both owner and admin rights, any pinning is lifted.
            stopLockTask();
        }
    }

    private boolean isAppDeviceOwner(){
        return devicePolicyManager.isDeviceOwnerApp(this.getPackageName());
    }

    private boolean isAppDeviceActiveAdmin(){
        return devicePolicyManager.isAdminActive(adminComponentName);
    }
}
