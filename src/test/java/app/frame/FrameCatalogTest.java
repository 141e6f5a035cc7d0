package app.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.resources3.ResourceManager;

/** The frame list: 87 fixed and 90 listed frames, every 5th premium, reordered from the remote order string. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameCatalogTest {

    @Test
    public void listsFramesEveryFifthPremiumInGivenOrder() {
        Context context = RuntimeEnvironment.getApplication();
        ResourceManager.initialize(context);

        FrameCatalog catalog = new FrameCatalog(context, new String[] {"9", " 100167"});

        assertEquals(177, catalog.getSize());
        assertEquals(9, catalog.getFrameSource(0).getIndex());
        assertEquals(100167, catalog.getFrameSource(1).getIndex());
        assertFalse(catalog.getFrameSource(0).isVisible());
        assertFalse(catalog.getFrameSource(4).isVisible());
        assertTrue(catalog.getFrameSource(5).isVisible());
        assertTrue(catalog.getFrameSource(175).isVisible());
        assertFalse(catalog.getFrameSource(176).isVisible());
        assertEquals(130001, catalog.getFrameSource(87).getIndex());
        assertNull(catalog.getFrameSource(177));
        assertTrue(catalog.getFrameSource(3).loadDrawable() != null);
    }
}
