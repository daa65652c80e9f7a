package com.talderia.core.event

/** Posted when a web page asks to go back to the activity list; the list refreshes in full. */
class RefreshFullEvent
