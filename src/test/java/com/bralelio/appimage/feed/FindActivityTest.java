/*
 * Searches users and hashtags in FindActivity through its view pager, one tab per fragment type.
 * Its user name and hashtag embed System.nanoTime, so results from other tests on the same server
 * add no rows to the counts. The list helper finds the ListView of the fragment of a given class
 * once its view exists, and firstRow reads a field from row 0. The test deletes its publish at the
 * end.
 */
package com.bralelio.appimage.feed;

import static com.bralelio.appimage.profile.SocialFixture.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.profile.SocialFixture;
import com.bralelio.appimage.utils.HttpApiRequest;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job: search users and tags in FindActivity. */
@RunWith(RobolectricTestRunner.class)
public class FindActivityTest {

    /**
     * Returns null until a fragment of that class is created and has a view, which is why callers
     * call it inside waitFor.
     */
    private static ListView list(Activity a, Class<? extends Fragment> type) {
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return f.getView().findViewById(R.id.list);
            }
        }
        return null;
    }

    /**
     * Builds row 0's view straight from the adapter with no convertView, so the list need not be
     * laid out; the list must hold at least one row.
     */
    private static String firstRow(ListView list, int id) {
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Signs out after each test so the signed-in account does not carry into the next test.
     */
    @After
    public void signOut() {
        SocialFixture.signOutApp();
    }

    @Test
    public void findsUsersByNameAndTagsByPrefix() throws Exception {
        StandInBackend.start();
        // For example "Zq" followed by nanoTime digits gives a name whose first 10 characters,
        // "Zq" plus 8 digits, are typed below as the search prefix.
        String unique = "Zq" + System.nanoTime();
        String[] zed = SocialFixture.user(unique);
        // The hashtag is the lowercase name, which is why the tag row is compared in lowercase.
        JSONObject publish = SocialFixture.publish(zed, "my #" + unique.toLowerCase() + " drawing");
        // The search runs as a different user, so the match is not the signed-in account itself.
        SocialFixture.signInApp(SocialFixture.user("Alice"));

        Activity a = Robolectric.buildActivity(FindActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.find_text)).setText(unique.substring(0, 10));
        // The row count excludes footers, so exactly one matching user must be listed.
        waitFor(() -> list(a, UserListFragment.class) != null
                && list(a, UserListFragment.class).getCount() - list(a, UserListFragment.class).getFooterViewsCount() == 1);
        assertEquals(unique, firstRow(list(a, UserListFragment.class), R.id.user_name));

        ((ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(1);
        waitFor(() -> list(a, TagListFragment.class) != null
                && list(a, TagListFragment.class).getCount() - list(a, TagListFragment.class).getFooterViewsCount() == 1);
        // The displayed tag carries a "#", which is removed before comparing.
        assertEquals(unique.toLowerCase(), firstRow(list(a, TagListFragment.class), R.id.name).replace("#", ""));
        // the stand-in serves every test: its top hashtags are feed tabs elsewhere
        SocialFixture.call(zed, HttpApiRequest.Method.DELETE, "users/" + zed[1] + "/publishes/" + publish.getString("publish_id"));
    }
}
