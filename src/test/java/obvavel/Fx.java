/*
 * Runs test code on the JavaFX application thread and drives windows from test threads. start
 * boots the platform on its first call only, and turns off implicit exit so that closing a window
 * does not end the platform. call and run go through start, queue the work with Platform.runLater
 * and block the caller until the work finishes. mainFrame, fire and window all go through call, so
 * their scene-graph access happens on the FX thread.
 */
package obvavel;

import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import obvavel.data_types.Shop;
import obvavel.views.MainFrameController;

/**
 * Test helper: starts the JavaFX platform once, runs code on its thread and drives windows.
 */
public class Fx {
    /**
     * Read and set only inside the synchronized start, so test classes that call it together start
     * the platform once; Platform.startup throws if it is called a second time.
     */
    private static boolean started = false;

    public static synchronized void start() {
        if (!started) {
            Platform.startup(() -> { });
            // Without this, a test that closes its last window could shut the platform down and
            // leave later tests with no FX thread to run on.
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    public static <T> T call(Callable<T> c) throws Exception {
        start();
        FutureTask<T> task = new FutureTask<>(c);
        Platform.runLater(task);
        // Waits at most 30 seconds. A task that throws reaches the test as an ExecutionException,
        // and one that runs too long as a TimeoutException.
        return task.get(30, TimeUnit.SECONDS);
    }

    public static void run(Runnable r) throws Exception {
        // Wraps the Runnable as a Callable that returns null, so it gets the same waiting and
        // exception handling as call.
        call(() -> {
            r.run();
            return null;
        });
    }

    /**
     * The main frame, shown as the program shows it, with these shops.
     */
    public static Parent mainFrame(Vector<Shop> shops) throws Exception {
        return call(() -> {
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("views/MainFrame.fxml"));
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            ((MainFrameController) loader.getController()).setData(shops, stage);
            stage.show();
            return root;
        });
    }

    public static void fire(Parent root, String button_id) throws Exception {
        // lookup takes a CSS selector, so button_id needs its leading '#', as in "#bt_connect". A
        // missing node throws inside the FX task and is reported through call.
        run(() -> ((Button) root.lookup(button_id)).fire());
    }

    /**
     * The root of the showing window whose title starts with this text, or null.
     */
    public static Parent window(String title) throws Exception {
        return call(() -> {
            for (Window w : Window.getWindows()) {
                // Matching is by prefix and stops at the first match in Window.getWindows order;
                // stages without a title are skipped.
                if (w instanceof Stage && ((Stage) w).getTitle() != null && ((Stage) w).getTitle().startsWith(title)) {
                    return w.getScene().getRoot();
                }
            }
            return null;
        });
    }
}
