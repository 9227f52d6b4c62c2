/*
 * Starts MainActivity with the launch intent the package manager resolves for the app and runs it
 * up to resumed. It then prints the title, the launched class name and the text of each shown
 * TextView, with disabled views marked.
 */
package com.elteren.huamingce;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: `mvn test -Dtest=Start` launches the app in its host (Robolectric) as a launcher
 * does, and prints the texts of the first screen. Not a test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.elteren.huamingce");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("==== " + a.getTitle() + " · " + launch.getComponent().getClassName());
        for (View v : Screens.all(a)) {
            // isShown skips views hidden by themselves or by an ancestor, so only what is on
            // screen is printed.
            if (v instanceof TextView && v.isShown()) System.out.println((v.isEnabled() ? "" : "[未启用] ") + ((TextView) v).getText());
        }
    }
}
