/*
 * Manages the saved account file acc.data that BaseActivity.saveAccount writes through FileSdcard.
 */
package org.cocos2dx.lua.account;

import android.app.Activity;

public class AccountFileService {
    private final static String ACCOUNT_FILE = "acc.data";

    private Activity activity;

    public AccountFileService(Activity activity) {
        this.activity = activity;
    }

    public void deleteOldAccount() {
        FileSdcard.getFile(ACCOUNT_FILE).delete();
    }
}
