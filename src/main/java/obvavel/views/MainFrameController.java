package obvavel.views;

import java.util.Vector;

import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import obvavel.data_types.Shop;

/**
 * FXML Controller class of the main frame: the saved shops, each by name and type.
 */
public class MainFrameController {

    @FXML
    ListView<String> lv_shops;

    Vector<Shop> shops = new Vector<>();
    Stage stage = null;

    public void setData(Vector<Shop> shops, Stage stage) {
        this.shops = shops;
        this.stage = stage;
        for (Shop s : shops) {
            lv_shops.getItems().add(s.shop_name + " (" + s.type + ")");
        }
    }
}
