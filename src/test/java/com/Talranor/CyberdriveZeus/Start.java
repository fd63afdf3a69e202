package com.Talranor.CyberdriveZeus;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The start example: launches MainActivity under Robolectric, the app's host here, with the
 * stand-ins it needs (BASS, the YouTube Data API server on loopback), and prints what the screen
 * shows. Run it with the README's start command.
 */
@RunWith(AppTestRunner.class)
public class Start {
    @Test
    public void start() {
        AppHost host = new AppHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        host.run();
        System.out.println("Screen of " + main.getClass().getSimpleName() + ", titled \"" + main.getTitle() + "\":");
        print(main.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
