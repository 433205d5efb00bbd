/*
 * Declares the values an update or rate dialog reads: its texts and button labels, icon, links,
 * reminder interval, tag handler and version data. Setters exist for most of them, but
 * getCurrentVersionCode and getIgnoreVersionCode have none.
 */
package kh.com.sabay.wallet.alertMsg;

import android.graphics.drawable.Drawable;

/**
 * Settings of the update and rate dialogs.
 */
public interface UpdateAndAskForRateModel {

    String getVersionContentUrl();

    String getVersionOnStore();

    String getCurrentVersionCode();

    /**
     * The ignored version is an int while the current and store versions are strings, so comparing
     * them needs a conversion.
     */
    int getIgnoreVersionCode();

    boolean getIsRequireUpdate();

    Drawable getIcon();

    String getMessage();

    int getReminderTimer();

    String getTitle();

    String getUpdateUrl();

    CustomHandler getCustomTagHandler();

    String getUpdateNowLabel();

    String getRemindMeLaterLabel();

    String getIgnoreThisVersionLabel();

    void setVersionOnStore(String newVersionCode);

    void setVersionContentUrl(String versionContentUrl);

    void setIsRequireUpdate(boolean flag);

    void setIcon(Drawable icon);

    void setMessage(String msg);

    void setReminderTimer(int timeInMinute);

    void setTitle(String msg);

    void setUpdateUrl(String url);

    void setCustomTagHandler(CustomHandler handler);

    void setUpdateNowLabel(String msg);

    void setRemindMeLaterLabel(String msg);

    void setIgnoreThisVersionLabel(String msg);
}
