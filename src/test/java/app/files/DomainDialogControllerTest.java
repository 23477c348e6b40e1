package app.files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelrivo.app.FxTestSupport;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

/*
 * Editing a domain's value list in the domain dialog. The dialog's FXML is named by a hidden string,
 * so its two controls are injected the way FXMLLoader injects them, and initialize is called as
 * FXMLLoader calls it.
 */
class DomainDialogControllerTest {

	@BeforeAll
	static void startToolkit() {
		FxTestSupport.startFx();
	}

	private static AttributeDomainValue value(int id, String text) {
		AttributeDomainValue value = new AttributeDomainValue();
		value.setId(id);
		value.setStrValue(text);
		return value;
	}

	private static ListView<AttributeDomainValue> open(DomainDialogController controller) throws Exception {
		ListView<AttributeDomainValue> listView = new ListView<>();
		inject(controller, "listView", listView);
		inject(controller, "nameTextField", new TextField());
		Method initialize = DomainDialogController.class.getDeclaredMethod("initialize");
		initialize.setAccessible(true);
		initialize.invoke(controller);
		return listView;
	}

	private static void inject(Object controller, String name, Object control) throws Exception {
		Field field = DomainDialogController.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(controller, control);
	}

	@Test
	void addReorderAndDeleteValues() throws Exception {
		AttributeDomain domain = new AttributeDomain();
		domain.setName("Status");
		domain.setValues(new AttributeDomainValue[] { value(1, "open"), value(2, "done") });
		DomainDialogController controller = new DomainDialogController(domain);
		ListView<AttributeDomainValue> listView = open(controller);
		assertEquals("[open, done]", controller.values.toString());

		listView.getSelectionModel().select(0);
		controller.addButtonAction(null);
		assertEquals(2, listView.getSelectionModel().getSelectedIndex(), "the new value is selected");
		assertEquals(2, listView.getEditingIndex(), "and the new value, not the old selection, is put in edit mode");

		listView.getItems().set(2, value(0, "waiting"));
		listView.getSelectionModel().select(2);
		controller.upButtonAction(null);
		assertEquals("[open, waiting, done]", controller.values.toString());
		assertEquals(1, listView.getSelectionModel().getSelectedIndex(), "the moved value stays selected");
		controller.upButtonAction(null);
		controller.upButtonAction(null);
		assertEquals("[waiting, open, done]", controller.values.toString(), "the first value cannot move up");

		listView.getSelectionModel().select(2);
		controller.downButtonAction(null);
		assertEquals("[waiting, open, done]", controller.values.toString(), "the last value cannot move down");

		listView.getSelectionModel().select(1);
		controller.deleteButtonAction(null);
		assertEquals("[waiting, done]", controller.values.toString());
	}
}
