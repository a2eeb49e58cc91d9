package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import evrelio.LocationEngine;
import stubserver.StubServerRule;
import wherami.oceanterminal.R;

/**
 * The start command (see README): starts the stub site server, then runs a program from its
 * launcher entry (-Dstart.activity=CLASS, the app's RedirectActivity by default) under Robolectric
 * as a user starting it would, agreeing to the statement on the first run, printing each screen it
 * reaches, and writes a PNG of the screen it ends on (target/start-screen.png, or
 * -Dstart.png=FILE). Its name matches no test pattern, so
 * `mvn test` leaves it out; `-Dtest=StartRun` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void run() throws Exception {
        StartFlow.newProcess();
        String start = System.getProperty("start.activity", RedirectActivity.class.getName());
        if (start.equals(brabenia.wherami.demo.NewInitAndUpdateActivityDemo.class.getName())) {
            // the demo's location engine reads the site under its own key
            StartFlow.serveSiteAs(stub, LocationEngine.siteName);
        }
        Activity screen = StartFlow.open(StartFlow.launcher(start));
        System.out.println("screen: " + screen.getClass().getSimpleName());
        Intent next;
        while (!(screen instanceof NewMenuActivity || screen instanceof brabenia.wherami.demo.MainActivity
                || screen instanceof brabenia.wherami.demo.fusion.MainActivity) && (next = StartFlow.nextStarted(60000)) != null) {
            screen = StartFlow.open(next);
            System.out.println("screen: " + screen.getClass().getSimpleName());
            if (screen instanceof NewInfoActivity) {
                StartFlow.idleFor(1000);
                System.out.println("  tap Agree");
                screen.findViewById(R.id.agree_btn).performClick();
            }
        }
        StartFlow.idleFor(2000);
        View decor = screen.getWindow().getDecorView();
        for (int pass = 0; pass < 2; pass++) {
            // a second pass for views that size their children while measuring (MyTable)
            forceLayout(decor);
            decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start-screen.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("ended on " + screen.getClass().getSimpleName() + ", picture: " + png.getAbsolutePath());
    }

    private static void forceLayout(View view) {
        view.forceLayout();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                forceLayout(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
