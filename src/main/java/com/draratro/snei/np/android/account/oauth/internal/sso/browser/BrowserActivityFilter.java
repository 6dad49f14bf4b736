/*
 * Supplies ActivityResolver with a fixed list of the two browser activities, BrowserActivity and
 * BrowserRedirectReceiverActivity, together with the given BrowserCapability.
 */
package com.draratro.snei.np.android.account.oauth.internal.sso.browser;

import android.app.Activity;

import com.draratro.snei.np.android.account.oauth.BrowserActivity;
import com.draratro.snei.np.android.account.oauth.BrowserRedirectReceiverActivity;
import com.draratro.snei.np.android.account.oauth.internal.sso.ActivityResolver;
import com.draratro.snei.np.android.account.oauth.internal.util.BrowserCapability;

import java.util.ArrayList;
import java.util.List;

public class BrowserActivityFilter extends ActivityResolver {
  /**
   * Filled once by the static block and shared by every instance; the class order matches the add
   * calls.
   */
  private static final List<Class<? extends Activity>> ACTIVITIES = new ArrayList<Class<? extends Activity>>();
  static {
    ACTIVITIES.add(BrowserActivity.class);
    ACTIVITIES.add(BrowserRedirectReceiverActivity.class);
  }

  public BrowserActivityFilter(BrowserCapability runtime) {
    super(runtime, ACTIVITIES);
  }
}
