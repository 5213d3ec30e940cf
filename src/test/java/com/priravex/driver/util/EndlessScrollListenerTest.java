package com.priravex.driver.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EndlessScrollListenerTest {

    @Test
    public void asksEachNextPageOnceWhenTheGrownListNearsItsEnd() {
        final List<Integer> pages = new ArrayList<Integer>();
        final boolean[] more = {true};
        EndlessScrollListener listener = new EndlessScrollListener(0) {
            @Override protected void loadMoreData(int page) {
                pages.add(page);
            }

            @Override protected boolean hasMoreDataToLoad() {
                return more[0];
            }
        };
        listener.onScroll(null, 0, 0, 0);
        listener.onScroll(null, 0, 6, 10);
        listener.onScroll(null, 2, 6, 10);
        listener.onScroll(null, 0, 6, 20);
        listener.onScroll(null, 10, 6, 20);
        more[0] = false;
        listener.onScroll(null, 20, 6, 30);
        more[0] = true;
        listener.onScroll(null, 20, 6, 30);
        assertEquals(Arrays.asList(1, 2, 3), pages);
    }
}
