package app.imageeditor;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * State shared by the splash screen and its ad fragment: the toggle that starts onboarding, a
 * launch parked until the activity resumes, and the ad timeout to use once (-1 when unset).
 */
public class OverlayViewModel extends ViewModel {
    private final MutableLiveData<Boolean> toggleState = new MutableLiveData<>();
    private boolean active = false;
    private int delay = -1;

    public MutableLiveData<Boolean> getToggleState() {
        return toggleState;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
