/*
 * Runs a JavaFX desktop application that shows an intro scene, loads the saved shops on a
 * background thread, and swaps in the main frame once loading succeeds. While that thread runs,
 * start picks a data folder for the operating system, creates the ShopShaper folder with an image
 * cache and a log file, and redirects System.out and System.err into the log. The shops field
 * passes data between the two threads: getData fills it off the JavaFX thread, and showMainStage
 * hands it to the main frame controller after the task reports SUCCEEDED. The static folder, file
 * and connector fields are shared with the rest of the program.
 */
package obvavel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Vector;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

import obvavel.connect.EtsyConnect;
import obvavel.connect.WooConnect;
import obvavel.data_types.Shop;
import obvavel.data_types.etsy.EtsyShop;
import obvavel.data_types.woo.WooShop;
import obvavel.views.MainFrameController;

public class Main extends Application {
    PrintStream printOut;
    /**
     * Set in start from the data folder chosen for the operating system, and null until start
     * reaches that step.
     */
    public static File shopshaper_folder;
    public static File image_cache;
    public static File log_file;
    public static String OS = System.getProperty("os.name").toLowerCase();

    /**
     * Written by getData on the task thread and read by showMainStage on the JavaFX thread, but
     * only after the task has succeeded.
     */
    Vector<Shop> shops;

    /**
     * One connector shared by the whole program; getData calls setEtsyConstants on it before any
     * shop is loaded.
     */
    public static EtsyConnect etsy_connect = new EtsyConnect();
    public static WooConnect woo_connect = new WooConnect();

    public static final String etsy_api_key = "YOUR_ETSY_API_KEY";

    public void init() throws Exception {
    }

    @Override
    public void start(Stage stage) throws Exception {

    Task<Vector<Shop>>  gettingDataTask = new Task<Vector<Shop>>() {
        @Override
        protected Vector<Shop> call() throws InterruptedException {
           // getData catches its own exceptions, so this call returns normally and the task
           // reaches SUCCEEDED even when only some of the shops loaded.
           getData();
           return shops;
        }
    };
        // This is the intro scene that is shown while the
        // stuff gets loaded in the background
        Parent root = FXMLLoader.load(Main.class.getResource("views/IntroScene.fxml"));
        stage.getIcons().add(new Image("/resources/shopshaper_icon.png"));
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.show();
        
        // tell the task to begin and once that has finished
        // show the main stage which has the menu
        new Thread(gettingDataTask).start();
        // Only SUCCEEDED is handled, so a task that fails or is cancelled leaves the intro scene
        // showing.
        gettingDataTask.stateProperty().addListener((observableValue, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED){
                showMainStage(stage);
            }
        });

        // create file system and log file system
        try {
            String home = System.getProperty("user.home");
            String data;
            // os.name was lower-cased when the class loaded, so a name such as "Windows 10"
            // matches "win" and the data root becomes the APPDATA folder.
            if (OS.contains("win")) {
                data = System.getenv("APPDATA");
            } else if (OS.contains("mac")) {
                data = Paths.get(home,"Library","Application Support").toString();
            } else if (OS.contains("nux")) {
                // On Linux the folder goes straight under the home folder, so it becomes
                // ~/ShopShaper.
                data = home;
            } else {
                data = System.getProperty("user.dir");
            }
            shopshaper_folder = new File(Paths.get(data,"ShopShaper").toString());
        	if (!shopshaper_folder.exists()) {
                // mkdir creates only this last level, so the data root chosen above must already
                // exist.
                shopshaper_folder.mkdir();
            }
            final String TEMP_IMAGES_PATH = "shopshaper_images";
            image_cache = new File(Paths.get(data,"ShopShaper",TEMP_IMAGES_PATH).toString());
            if (!image_cache.exists()) {
                image_cache.mkdir();
            }
            log_file = new File(Paths.get(data,"ShopShaper","shopshaper_log.txt").toString());
            OutputStream output;
            if(log_file.exists()) {
                // check length of file - if >0.5meg truncate
                if (log_file.length() > 500000) {
                    // Opening without append empties the file, so a 600000-byte log starts again
                    // from zero, while a 200000-byte log is appended to.
                    output = new FileOutputStream(log_file,false);
                }
                else {
                    output = new FileOutputStream(log_file,true);
                }
            }
            else {
                // not there yet
                log_file.createNewFile();
                output = new FileOutputStream(log_file,true);
            }
        	// From here on, println output and stack traces in the program go to the log file,
        	// while anything printed before this point went to the original streams.
        	printOut = new PrintStream(output);
            System.setOut(printOut);
            System.setErr(printOut);
            System.out.println("data file path: " + shopshaper_folder.getAbsolutePath());
            System.out.println("date " + new Date().toString());
        }
        catch (Exception e) {
            // A failure before the redirect keeps the original console streams, so this message
            // and later output go there instead of the log.
            System.out.println("Exception in Main:start: " + e);
        }
    }

    private void showMainStage(Stage stage) {
        try {
            // An FXMLLoader instance is used instead of the static load so that its controller can
            // be fetched and given the shops and the stage.
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("views/MainFrame.fxml"));
            Parent root = loader.load();
            MainFrameController mf = loader.getController();
            mf.setData(shops,stage);
            Scene scene = new Scene(root);
            stage.setScene(scene);
            Rectangle2D bounds = Screen.getPrimary().getBounds();
            // The left edge is placed at half the screen width minus 445; on a 1920-pixel screen
            // with minX 0 that is 960 - 445 = 515, and the window sits at the top of the screen.
            stage.setX(bounds.getMinX()+((bounds.getWidth()/2d)-445d));
            stage.setY(0);
            stage.show();
        }
        catch (Exception ex) {
            System.out.println("Exception in Main:showMainStage: " + ex);
        }
    }

    public static void main(String[] args) {
        // launch creates an instance and calls init and then start on the JavaFX application
        // thread.
        launch(Main.class,args);
    }

    /**
     * Rebuilds shops from the children of the /shopster user-preferences node, one child per saved
     * shop, and reads any missing key as an empty string. A child whose type is exactly "Etsy"
     * becomes an EtsyShop; any other type, including an empty one, becomes a WooShop. An exception
     * stops the loop, but the shops added before it stay in the list.
     */
    public void getData() {
        shops = new Vector<Shop>();
        try {
            // load the saved shops from the preferences
            Preferences prefs = Preferences.userRoot().node("/shopster");
            String[] shop_names = prefs.childrenNames();

            etsy_connect.setEtsyConstants();

            for (String shop_name: shop_names) {
                Preferences p = prefs.node(shop_name);
                if (p.get("type","").equals("Etsy")) {
                    // grab the values from the node
                    EtsyShop s = new EtsyShop();
                    s.setAccessToken(p.get("access_token", ""));
                    s.setRefreshToken(p.get("refresh_token", ""));
                    s.setTokenExpiresOn(p.get("expires_on", ""));
                    s.shop_name = p.get("shop_name", "");
                    s.type = p.get("type", "");
                    s.user_id = p.get("user_id", "");
                    s.shop_id = p.get("shop_id", "");
                    s.currency_code = p.get("currency_code","");
                    s.activation_key = p.get("activation_key", "");

                    // no refresh token stored: migrate, otherwise refresh an expired token
                    if (s.getRefreshToken().equals("")) {
                        etsy_connect.migrate(s, p);
                    } else {
                        if (s.hasTokenExpired()) {
                            etsy_connect.refreshTokenForShop(s, p);
                        }
                    }

                    // Runs for every Etsy shop after the token step, so it sees whatever tokens
                    // migrate or refreshTokenForShop left on s.
                    etsy_connect.getShopsBasicInfo(s);

                    shops.add(s);
                } else {    // this is a WooShop
                    WooShop w = new WooShop();
                    w.setKey(p.get("key",""));
                    w.setSecret(p.get("secret",""));
                    w.shop_name = p.get("shop_name", "");
                    w.type = p.get("type", "");
                    w.user_id = p.get("user_id", "");
                    w.shop_id = p.get("shop_id", "");
                    w.currency_code = p.get("currency_code","");
                    w.activation_key = p.get("activation_key", "");

                    shops.add(w);
                }
            }
        } catch (Exception e) {
            System.out.println("Exception::Main:getData: " + e);
        }
    }
}
