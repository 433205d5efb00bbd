package app.shop.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import app.util.LogUtil;

import kh.com.sabay.wallet.fragments.CreateAccountFragment;
import kh.com.sabay.wallet.fragments.LoginFragment;
import kh.com.sabay.wallet.fragments.LoginUserPassFragment;

/**
 * Three fixed login pages: phone, username and password, and account creation by phone. All
 * receive the same loginFrom value.
 */
public class LoginPagerAdapter extends FragmentStatePagerAdapter {

    public Fragment currentFragment;
    public String loginFrom;

    public LoginPagerAdapter(FragmentManager fm, String loginFrom) {
        super(fm);
        this.loginFrom = loginFrom;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int pos) {

        // Only positions 0 to 2 are ever requested, since getCount is 3. The null default is
        // never reached.
        switch (pos) {
            case 0:
                return LoginFragment.newInstance(loginFrom);
            case 1:
                LogUtil.logDebug("Login From", loginFrom);
                return LoginUserPassFragment.newInstance(loginFrom);
            case 2:
                return CreateAccountFragment.newInstance(loginFrom);
            default:
                return null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object instanceof Fragment) {
            currentFragment = ((Fragment) object);
        }
    }
}
