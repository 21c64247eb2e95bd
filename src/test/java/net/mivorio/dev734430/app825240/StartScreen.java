package net.mivorio.dev734430.app825240;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): opens a screen by class name from its launcher intent under
 * Robolectric, runs the actions that -Dactions lists, prints what the screen shows after each
 * and saves a PNG of it in target/. Actions, separated by ';': "tap N" (a row), "long N" (print
 * the row's context menu), "context N GROUP" (choose a context item), "click ID" (a control),
 * "menu ID" (an options item), "seek MS", "wait MS", "rotate", "cancel" (the open dialog, as the
 * back key does), "leave" (the screen stops), "back" (it restarts).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenDriver.startSystem();
        String name = System.getProperty("screen", "Audio436051");
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, type);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
        ScreenDriver.idleUntil(1500, () -> false);
        System.out.println(ScreenDriver.describe(controller.get(), true));
        for (String action : System.getProperty("actions", "").split(";")) {
            String[] words = action.trim().split("\\s+");
            if (words[0].isEmpty())
                continue;
            Activity activity = controller.get();
            switch (words[0]) {
                case "tap":
                    ScreenDriver.tapRow(activity, Integer.parseInt(words[1]));
                    break;
                case "long":
                    Menu menu = ScreenDriver.contextMenu(activity, Integer.parseInt(words[1]));
                    for (int i = 0; i < menu.size(); i++)
                        System.out.println("Context " + menu.getItem(i).getGroupId() + ": " + menu.getItem(i).getTitle());
                    break;
                case "context":
                    ScreenDriver.selectContextItem(activity, Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                    break;
                case "click":
                    activity.findViewById(activity.getResources().getIdentifier(words[1], "id", activity.getPackageName())).performClick();
                    break;
                case "menu":
                    ScreenDriver.selectOption(activity, activity.getResources().getIdentifier(words[1], "id", activity.getPackageName()));
                    break;
                case "seek":
                    ScreenDriver.dragSeekBar(activity, Integer.parseInt(words[1]));
                    break;
                case "cancel":
                    ShadowDialog.getLatestDialog().cancel();
                    break;
                case "wait":
                    break;
                case "rotate":
                    controller = ScreenDriver.rotate(controller);
                    break;
                case "leave":
                    controller.pause().stop();
                    break;
                case "back":
                    controller.restart().resume();
                    break;
                default:
                    throw new IllegalArgumentException("unknown action " + action);
            }
            ScreenDriver.idleUntil(words[0].equals("wait") ? Long.parseLong(words[1]) : 500, () -> false);
            System.out.println("> " + action.trim() + "\n" + ScreenDriver.describe(controller.get(), words[0].equals("menu")));
        }
        File png = new File("target", name + ".png");
        ScreenDriver.savePng(controller.get(), png);
        System.out.println("Saved " + png);
    }
}
