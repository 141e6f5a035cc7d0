package events

/** A tool's analytics event name; isApply marks an applied edit. */
data class AnalyticsEvent(val name: String, val isApply: Boolean)
