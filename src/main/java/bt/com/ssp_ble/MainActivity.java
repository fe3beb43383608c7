/*
 * The general serial terminal: RGBActivity's screen with its terminal page (view1: connect, send,
 * hex in and out, counters, auto-send, clear) in the pager instead of the colour page.
 */
package bt.com.ssp_ble;

public class MainActivity extends RGBActivity {

    @Override
    void initialViews() {
        super.initialViews();
        // 终端页替换调色页
        viewList.set(0, view1);
        viewPager.setAdapter(new MyViewPagerAdapter(viewList));
    }
}
