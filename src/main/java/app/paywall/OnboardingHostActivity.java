package app.paywall;

/** An activity that hosts the onboarding, paywall and subscription screens. */
public interface OnboardingHostActivity {
    /** The last onboarding page was passed. */
    void onOnboardingFinished();

    /** The paywall is done: true when it ends with a purchase (or nothing left to buy). */
    void finishPaywall(boolean purchased);

    /** Shows or closes the manage-subscription page; hosts that never show it ignore this. */
    default void setSubscriptionVisible(boolean visible) {
    }
}
