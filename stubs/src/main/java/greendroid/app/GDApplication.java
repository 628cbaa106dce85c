/*
 * Stand-in for GreenDroid's greendroid.app.GDApplication, written from the app's callers: the app
 * only extends it (BluelionReadingApplication) and uses nothing of its own.
 */
package greendroid.app;

import android.app.Application;

public class GDApplication extends Application {
}
