/*
 * Robolectric tests of three list adapters used by the login UI. Each test inflates rows with no
 * convert view into a FrameLayout inside a fully set-up MainActivity and finds their views by
 * resource name. The tests check the text, icon, divider, selection arrow and click callbacks of
 * login icon rows, quick login rows and small account rows.
 */
package com.galmera.gameplus.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galmera.gameplus.impl.object.QuickLoginModel;
import com.galmera.gameplus.impl.object.SmallAccountModel;
import com.galmera.gameplus.login.model.LoginIconModel;
import com.galmera.gameplus.utils.ResourceFinder;
import com.mellelia.lovelive.allstars.MainActivity;
import com.mellelia.lovelive.allstars.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountListAdaptersTest {
    private Activity activity;
    private FrameLayout parent;
    /**
     * Every test's callback appends to this list, so each assertion sees only the clicks of that
     * test.
     */
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its theme and resources
        // are ready for inflating rows.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        parent = new FrameLayout(activity);
    }

    @Test
    public void loginIconRowsShowTheirTextAndIconAndReportClicks() {
        ArrayList<LoginIconModel> icons = new ArrayList<>(List.of(new LoginIconModel("ic_share_xl", "微博"), new LoginIconModel("ic_share_qq", "QQ")));
        LoginIconAdapter adapter = new LoginIconAdapter(activity, icons, clicks::add);
        View first = adapter.getView(0, null, parent);
        View second = adapter.getView(1, null, parent);
        TextView weibo = first.findViewById(id("tv_login_name"));
        assertEquals("微博", weibo.getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable, so the icon sits above the label
        // and comes from the named drawable.
        assertEquals(R.drawable.ic_share_xl, shadowOf(weibo.getCompoundDrawables()[1]).getCreatedFromResId());
        // Only the first row hides its divider; later rows show it.
        assertEquals(View.GONE, first.findViewById(id("view_login_mode_divider")).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(id("view_login_mode_divider")).getVisibility());
        // Clicking the second row reports its label, so the list holds "QQ" alone.
        second.findViewById(id("tv_login_name")).performClick();
        assertEquals(List.of("QQ"), clicks);
    }

    @Test
    public void quickLoginRowsShowPhoneOrGuestStyleTheSelectedOneAndReportTheArrow() {
        // A row with only the first value shows a fixed prefix and that value's last four
        // characters, so "ab123456" gives "... 3456"; a row with the second value shows that value
        // unchanged.
        QuickLoginModel model = new QuickLoginModel(List.of(new QuickLoginModel.QuickArray("ab123456", ""), new QuickLoginModel.QuickArray("", "138****1111")));
        QuickLoginAdapter adapter = new QuickLoginAdapter(activity, model, position -> clicks.add("arrow " + position));
        TextView guest = adapter.getView(0, null, parent).findViewById(id("tv_quick_login_phone_number"));
        View phoneRow = adapter.getView(1, null, parent);
        TextView phone = phoneRow.findViewById(id("tv_quick_login_phone_number"));
        assertEquals("游客 3456", guest.getText().toString());
        assertEquals("138****1111", phone.getText().toString());
        // The two kinds of row are told apart by text colour.
        assertNotEquals(guest.getCurrentTextColor(), phone.getCurrentTextColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        phoneRow.findViewById(id("iv_quick_login_select_arrow")).performClick();
        // The arrow callback gets the row position, 1 here.
        assertEquals(List.of("arrow 1"), clicks);
    }

    @Test
    public void smallAccountRowsShowTheMasterThenEachDescriptionOrNameWithTheSelectedArrow() {
        SmallAccountModel model = new SmallAccountModel(new SmallAccountModel.MasterAcc("player"),
                List.of(new SmallAccountModel.ExtendAccs("acc2", ""), new SmallAccountModel.ExtendAccs("acc3", "小号三")));
        SmallAccountAdapter adapter = new SmallAccountAdapter(activity, model);
        // One master row plus two extended accounts gives 3.
        assertEquals(3, adapter.getCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View row = adapter.getView(i, null, parent);
            // Builds the row text and adds " >" when the selection arrow is visible.
            rows.add(((TextView) row.findViewById(id("tv_small_account"))).getText() + (row.findViewById(id("iv_select_arrow")).getVisibility() == View.VISIBLE ? " >" : ""));
        }
        // The master row starts selected; an extended account shows its second value when it has
        // one ("小号三") and its first value when the second is empty ("acc2").
        assertEquals(List.of("player >", "acc2", "小号三"), rows);
        adapter.setSelectPosition(2);
        // setSelectPosition moves the arrow to the chosen row.
        assertEquals(View.VISIBLE, adapter.getView(2, null, parent).findViewById(id("iv_select_arrow")).getVisibility());
    }

    /**
     * Ids are looked up by name through ResourceFinder instead of R.id.
     */
    private int id(String name) {
        return ResourceFinder.getId(activity, name);
    }
}
