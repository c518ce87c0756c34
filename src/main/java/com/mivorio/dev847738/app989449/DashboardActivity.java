package com.mivorio.dev847738.app989449;

/**
 * Base of the home screen, the dashboard that lists the app's sections.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
